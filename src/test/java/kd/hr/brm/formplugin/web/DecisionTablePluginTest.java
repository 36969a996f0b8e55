/*
 * Exercises the decision-table page and its parameter page against the example/decision_table.json
 * scenario. It covers opening and locking, saving, parameter configuration, template download and
 * upload, export, conversion to a rule set, and control tips. Each test reloads the scenario
 * through open, which starts brm_decision_tables for record 20 with scene 1. The tests then drive
 * actions through Start.perform and read back the output lines. Output lines carry the form id in
 * brackets, which TABLE matches for the main page.
 */
package kd.hr.brm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DecisionTableParam;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Image;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;

/**
 * 决策表页面及其参数页面：打开、保存、参数配置、模板、导出、转换规则集、控件提示（示例场景的数据）
 */
class DecisionTablePluginTest {

    private static final String TABLE = "[brm_decision_tables] ";

    private static FormView open(boolean granted, String pageState) throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example/decision_table.json")));
        if (!granted) {
            // Dropping grants lets a test check the no-permission path.
            scenario.remove("grants");
        }
        Host.load(scenario);
        // pageState picks EDIT or VIEW, and the other entries go along as page parameters.
        return Host.start("brm_decision_tables", 20L, Map.of("pageState", pageState, "sceneid", "1", "parentPageStatus", "edit"));
    }

    private static List<String> perform(String action) throws Exception {
        Start.perform(JSON.parseObject(action));
        return Host.takeOutput();
    }

    private static List<String> op(String key) throws Exception {
        return perform("{\"do\": \"operation\", \"key\": \"" + key + "\"}");
    }

    private static List<String> event(String name) throws Exception {
        return perform("{\"do\": \"event\", \"key\": \"decisiontableap\", \"name\": \"" + name + "\"}");
    }

    private static DecisionTable table(FormView view) {
        return view.getControl("decisiontableap");
    }

    private static DecisionTableHeadInfo head(FormView view) {
        return JSON.parseObject(table(view).getTableHead(), DecisionTableHeadInfo.class);
    }

    private static List<Map<Integer, String>> downloaded(List<String> output) throws Exception {
        // Takes the first line carrying "download: " and opens the file at the URL after that
        // marker.
        String line = output.stream().filter(l -> l.contains("download: ")).findFirst().orElseThrow();
        return read(line.split("download: ")[1]);
    }

    /** 工作簿各行（只含有值的单元格） */
    private static List<Map<Integer, String>> read(String url) throws Exception {
        List<Map<Integer, String>> rows = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    rows.add(row.getData());
                }
            });
        }
        return rows;
    }

    @Test
    void openPutsAdminOrgFirstLocksAndReleases() throws Exception {
        FormView view = open(true, "EDIT");
        assertTrue(Host.takeOutput().containsAll(List.of(TABLE + "label policynamelabel: 加班政策", TABLE + "label modelabel: 首次匹配",
            TABLE + "label createlabel: 创建人：张三", TABLE + "status EDIT")));
        // The admin organization condition is moved to the first position.
        assertEquals("org", head(view).getConditionParams().get(0).getNumber());
        List<DecisionTableBodyInfo> body = JSON.parseArray(table(view).getTableBody(), DecisionTableBodyInfo.class);
        // Row 1's first condition combines the param name and the operator title.
        assertEquals("员工组织【等于或下级】", body.get(1).getConditionValue().get("0").get("displayCondition"));
        // The root page's cache records that this policy's page is open.
        assertEquals("true", Host.view("root").getPageCache().get("brm_decision_tables10"));

        // 另一页面打开同一政策：得不到锁，只读；关闭时清除打开标识，持锁页面关闭才释放锁
        FormView other = Host.start("brm_decision_tables", 20L, Map.of("pageState", "EDIT", "sceneid", "1"));
        // The second page finds the lock held by the first and falls back to VIEW with the toolbar
        // hidden.
        assertTrue(Host.takeOutput().containsAll(List.of(TABLE + "status VIEW", TABLE + "hide toolbarap1")));
        other.close();
        assertNull(Host.view("root").getPageCache().get("brm_decision_tables10"));
        // The lock row survives the non-owner's close and goes only when the owning page closes.
        assertEquals(1, Host.rows("brm_mutex").size());
        view.close();
        assertTrue(Host.rows("brm_mutex").isEmpty());

        // 非编辑状态：隐藏转换按钮，表头只有管理组织
        view = open(true, "VIEW");
        assertTrue(Host.takeOutput().contains(TABLE + "hide btn_transferrule"));
        assertEquals(1, head(view).getConditionParams().size());
        assertNull(table(view).getTableBody());
    }

    @Test
    void saveWritesControlAndClosePageMarksOnlyChangedBody() throws Exception {
        open(true, "EDIT");
        // A page with no changes closes plainly.
        assertTrue(op("closepage").contains(TABLE + "close"));

        FormView view = open(true, "EDIT");
        String head = table(view).getTableHead();
        // Replaces the control value with the same head and an empty body.
        perform("{\"do\": \"value\", \"key\": \"decisiontableap\", \"value\": {\"tableHeadString\": " + JSON.toJSONString(head)
            + ", \"tableBodyString\": \"[]\"}}");
        op("save");
        // Saving writes the control's head and body to record 20.
        assertEquals(head, Host.find("brm_decision_tables", 20).getString("tablehead"));
        assertEquals("[]", Host.find("brm_decision_tables", 20).getString("tablebody"));
        view.getModel().setDataChanged(false);
        // Even with the model's changed flag cleared, closing reports changed data.
        assertTrue(op("closepage").contains(TABLE + "close (data changed)"));
    }

    @Test
    void paramConfigValidatesHeadAndReturnsIt() throws Exception {
        FormView view = open(true, "EDIT");
        event("paramconfig");
        // Host.top() is the parameter page just opened; its condition control carries the scene id
        // and the two condition params.
        DecisionTableParam conditions = Host.top().getControl("conditionparam");
        assertEquals("1", conditions.getScene());
        assertEquals(2, JSON.parseArray(conditions.getValue()).size());
        // 已打开时不再打开
        assertTrue(perform("{\"do\": \"event\", \"form\": \"brm_decision_tables\", \"key\": \"decisiontableap\", \"name\": \"paramconfig\"}").isEmpty());

        conditions.setValue("");
        // An empty condition list cancels the save with an error, and that refusal is logged.
        assertEquals(List.of("[brm_decision_param] error: [请配置条件参数。]", "[brm_decision_param] operation save cancelled"), op("save"));
        assertEquals("决策表参数校验失败。", Host.rows("bos_operatelog").get(0).getString("description"));

        // One condition with an operator. After saving, the table head shows the operator title,
        // and the model's tablehead field matches the control.
        conditions.setValue("[{\"index\": 1, \"name\": \"年龄\", \"number\": \"age\", \"opt\": {\"value\": \"<\", \"name\": \"小于\"}}]");
        op("save");
        assertEquals("小于", head(view).getConditionParams().get(0).getOpt().get("name"));
        assertEquals(table(view).getTableHead(), view.getModel().getValue("tablehead"));
        // Once saved, paramconfig opens the parameter page again.
        assertTrue(event("paramconfig").get(0).contains("open brm_decision_param"));
    }

    @Test
    void templateHeadIsAcceptedByImportHeadCheck() throws Exception {
        open(true, "EDIT");
        event("import");
        List<String> output = op("downloadtemplate");
        // Row 1 is the header row: the asterisk marks the required admin organization column, and
        // each condition name is followed by its operator title.
        assertEquals(Map.of(0, "*员工组织【等于或下级】", 1, "年龄【大于】", 2, "等级"), downloaded(output).get(1));
        // 表头校验通过后才判断有无数据行
        ((Image) Host.top().getControl("btnupload")).upload(output.get(0).split("download: ")[1]);
        // The template has no data rows, so the import page reports that nothing was parsed
        // instead of a header error.
        assertEquals(List.of("[brm_decisiontab_import] message: 未解析到有效数据。 / 请录入数据后再试。"), Host.takeOutput());

        // 参数页面（导入模式）下载模板；没有结果参数时拒绝
        op("configtemplate");
        // In import mode the parameter page's template has the same three header columns.
        assertEquals(3, downloaded(op("download")).get(1).size());
        ((DecisionTableParam) Host.top().getControl("resultparam")).setValue("");
        assertEquals(List.of("[brm_decision_param] tip: 请配置模板参数。", "[brm_decision_param] operation download cancelled"), op("download"));
    }

    @Test
    void exportWritesHeadAndEveryRow() throws Exception {
        FormView view = open(true, "EDIT");
        List<String> output = event("export");
        assertTrue(output.contains(TABLE + "job 决策表导出任务"));
        // Rows 2 and 3 are data rows, and column 0 is absent because those cells are empty.
        assertEquals(List.of(Map.of(1, "30", 2, "A"), Map.of(1, "20", 2, "B")), downloaded(output).subList(2, 4));
        // The export leaves two operate-log rows.
        assertEquals(2, Host.rows("bos_operatelog").size());

        // 没有结果参数时拒绝导出
        table(view).setTableHeadAndUpdateControl("{\"conditionParams\": []}");
        assertEquals(List.of(TABLE + "tip: 请先在页面配置决策表数据。"), event("export"));
    }

    @Test
    void transferChecksGrantThenChangesPolicyType() throws Exception {
        open(false, "EDIT");
        op("transferrule");
        // Without grants, the confirm yields a permission error and policy 10 keeps its type.
        assertEquals(List.of(TABLE + "error: 无操作权限！"), perform("{\"do\": \"confirm\", \"answer\": \"Yes\"}"));
        assertEquals("decision_table", Host.find("brm_policy", 10).getString("policytype"));

        open(true, "EDIT");
        op("transferrule");
        assertTrue(perform("{\"do\": \"confirm\", \"answer\": \"Yes\"}").contains(TABLE + "close"));
        // With grants, the page closes, the policy becomes decision_set, and the transferRule
        // operation is logged.
        assertEquals("decision_set", Host.find("brm_policy", 10).getString("policytype"));
        assertEquals("transferRule", Host.rows("bos_operatelog").get(0).getString("operation"));
    }

    @Test
    void controlTipsOnBothPages() throws Exception {
        open(true, "EDIT");
        Host.takeOutput();
        List<String> output = new ArrayList<>();
        // Each event name maps to one message in order; noParam is reported as an error rather
        // than a tip.
        for (String name : new String[]{"selectOne", "onlyOne", "noMoveUp", "noMoveDown", "noParam"}) {
            output.addAll(event(name));
        }
        assertEquals(List.of(TABLE + "tip: 请选中一行再进行操作。", TABLE + "tip: 只能对选中的一行进行该操作。", TABLE + "tip: 选中行包含首行，无法上移。",
            TABLE + "tip: 选中行包含末行，无法下移。", TABLE + "error: 请先配置参数"), output);
        // 参数页面按事件参数提示
        event("paramconfig");
        // The parameter page reacts to the event's args rather than its name.
        assertEquals(List.of("[brm_decision_param] tip: 首行必须是行政组织，无法上移。"),
            perform("{\"do\": \"event\", \"key\": \"conditionparam\", \"args\": \"noMoveUpToMinOrgFirst\"}"));
    }
}
