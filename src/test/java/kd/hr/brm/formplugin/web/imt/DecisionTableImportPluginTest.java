/*
 * Tests decision table import across the table page, the import dialog, the template page and the
 * progress page. book() builds xlsx files in a temp dir, which are uploaded in the dialog and
 * imported with btnok. The wait action lets the import finish before results are read from the
 * table model, the newest bos_importlog row and RuleImportCacheService. The cache entries are
 * keyed by log id: a successful fill-back clears the body, and a run with failed rows leaves no
 * head cached.
 */
package kd.hr.brm.formplugin.web.imt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.hr.brm.business.service.impt.RuleImportCacheService;

/**
 * 决策表导入：上传校验、配置模板、导入回填，以及读行规则（经由决策表页面和导入页面）
 */
class DecisionTableImportPluginTest {

    /**
     * Header of table 20: each condition is a name followed by its operator caption in 【】, * marks
     * a required column, and the last column is the result.
     */
    private static final String HEAD = "*行政组织【等于或下级】|职级【在列表中】|入职日期【大于等于】|系数";

    @TempDir
    Path dir;

    @BeforeEach
    void load() throws Exception {
        // A fresh store for each test, so logs and cache keys from earlier tests do not mix in.
        Host.load(JSON.parseObject(Files.readString(Path.of("example/decision_import.json"))));
    }

    /** 写一个工作簿：第0行标题，其后每个参数为一行，单元格以“|”分隔 */
    private String book(String... rows) throws Exception {
        // Created inside the JUnit temp dir, which is removed after the test.
        Path file = Files.createTempFile(dir, "t", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            // Row 0 holds the title, so the first argument becomes row 1 (the header) and the rest
            // become data rows.
            book.createSheet("data").createRow(0).createCell(0).setCellValue("决策表导入模板");
            for (int i = 0; i < rows.length; i++) {
                Row row = book.getSheet("data").createRow(i + 1);
                // Limit -1 keeps trailing empty cells, so "|||" gives four empty cells, not none.
                String[] cells = rows[i].split("\\|", -1);
                for (int j = 0; j < cells.length; j++) {
                    row.createCell(j).setCellValue(cells[j]);
                }
            }
            book.write(out);
        }
        return file.toString();
    }

    /**
     * keyValues alternates key and value, so its length must be even; keys must be strings.
     */
    private static List<String> act(String what, Object... keyValues) throws Exception {
        JSONObject action = new JSONObject().fluentPut("do", what);
        for (int i = 0; i < keyValues.length; i += 2) {
            action.put((String) keyValues[i], keyValues[i + 1]);
        }
        Start.perform(action);
        return Host.takeOutput();
    }

    private static void openImport() throws Exception {
        // Opens table 20 in edit mode, then fires the table control's import event to open the
        // import dialog.
        Host.start("brm_decision_tables", 20L, Map.of("pageState", "EDIT", "sceneid", "1", "parentPageStatus", "edit"));
        act("event", "key", "decisiontableap", "name", "import");
    }

    private static String lastLogId() {
        // The newest log row belongs to the latest import; its pk is the cache key.
        List<DynamicObject> logs = Host.rows("bos_importlog");
        return String.valueOf(logs.get(logs.size() - 1).getPkValue());
    }

    @Test
    void uploadChecksTheHeadAndTheDataRows() throws Exception {
        openImport();
        // An operator caption that differs from the page head (等于 instead of 等于或下级) rejects the
        // file.
        assertTrue(act("upload", "key", "btnupload", "file", book("*行政组织【等于】|职级【在列表中】|入职日期【大于等于】|系数", "ORG01|||1"))
            .contains("[brm_decisiontab_import] error: 页面未配置表头或数据模板与页面表头不一致，请上传正确格式的数据模板。"));
        // A correct header whose only data row is empty yields no valid data.
        assertTrue(act("upload", "key", "btnupload", "file", book(HEAD, "|||"))
            .contains("[brm_decisiontab_import] message: 未解析到有效数据。 / 请录入数据后再试。"));
        // A file that is not a workbook gives the format error.
        assertTrue(act("upload", "key", "btnupload", "file", "example/decision_import.json")
            .contains("[brm_decisiontab_import] message: 格式错误，请上传正确格式的数据模板。 / 详情请查日志分析。"));
        // 名称可为显示名称，“*”可省略
        assertEquals(List.of("[brm_decisiontab_import] show filepanel", "[brm_decisiontab_import] hide uploadpanel"),
            act("upload", "key", "btnupload", "file", book("行政组织【等于或下级】|职级【在列表中】|入职日期【大于等于】|奖金系数", "ORG01|||1")));
        assertTrue(Host.top().getModel().getValue("filepath").toString().endsWith(".xlsx"));
        // Resetting clears the uploaded file, so OK asks for an upload again.
        act("click", "key", "btnresetfile");
        assertEquals(List.of("[brm_decisiontab_import] tip: 请上传导入文件。"), act("click", "key", "btnok"));
    }

    @Test
    void configuredTemplateHeadReplacesTheTable() throws Exception {
        openImport();
        // configtemplate opens brm_decision_param; the value action sets a single string result
        // param, grade.
        act("operation", "key", "configtemplate");
        act("value", "key", "resultparam", "value", "[{index:0,name:'档位',number:'grade',type:'string'}]");
        assertTrue(act("operation", "key", "download").get(0).startsWith("[brm_decision_param] download: "));
        // Closing the template page also closes the dialog; the table head then shows the new
        // result and the body is emptied.
        assertEquals(List.of("[brm_decision_param] close", "[brm_decisiontab_import] close"), act("close"));
        DecisionTable table = Host.top().getControl("decisiontableap");
        assertTrue(table.getTableHead().contains("档位") && !table.getTableHead().contains("系数"));
        assertEquals("", Host.top().getModel().getValue("tablebody"));
    }

    @Test
    void importFillsTheTableFromTheCache() throws Exception {
        openImport();
        // The level cell lists two entries separated by a full-width comma, one given by name and
        // one by value; the date has unpadded month and day.
        act("upload", "key", "btnupload", "file", book(HEAD, "ORG01|初级，P3|2024-1-5|1.2"));
        List<String> out = new ArrayList<>(act("click", "key", "btnok"));
        // The progress page is started with this plugin class as its import plugin.
        assertTrue(out.get(0).contains("\"ImportPlugin\":\"kd.hr.brm.formplugin.web.imt.DecisionTableImportPlugin\""));
        // wait runs the import to its end, including the fill-back into the table page.
        out.addAll(act("wait"));
        // 行数只数数据行
        assertTrue(out.contains("[brm_importing] label rowcount: 1") && out.contains("[brm_importing] label successall: 1")
            && out.contains("[brm_importing] close"));
        assertEquals("[brm_decision_tables] message: 决策表导入成功，请在页面保存。", out.get(out.size() - 1));
        List<DecisionTableBodyInfo> body = JSON.parseArray((String) Host.top().getModel().getValue("tablebody"), DecisionTableBodyInfo.class);
        Map<String, Map<String, String>> conditions = body.get(0).getConditionValue();
        // ORG01 的旧版本存于当前版本之前，取当前版本
        assertEquals(List.of("301", "总部", "ORG01", "isOrIsSub"), List.of(conditions.get("0").get("value"),
            conditions.get("0").get("displayValue"), conditions.get("0").get("objectNumber"), conditions.get("0").get("opt")));
        // Both entries are stored as values P1,P3 with display names 初级,高级, so an entry matches by
        // either name or value.
        assertEquals(List.of("P1,P3", "初级,高级"), List.of(conditions.get("1").get("value"), conditions.get("1").get("displayValue")));
        // The date is padded to the yyyy-MM-dd format stored with it.
        assertEquals(List.of("2024-01-05", "yyyy-MM-dd"), List.of(conditions.get("2").get("value"), conditions.get("2").get("dateFormat")));
        assertEquals("1.2", body.get(0).getResultValue().get("0").get("value"));
        // The body cache entry is removed after the table is filled.
        assertNull(RuleImportCacheService.getDecisionTabDataInfo(lastLogId()));
    }

    @Test
    void rowsThatCannotBeReadFailWithTheirReasonAndNothingIsCached() throws Exception {
        openImport();
        // Only the first row is valid; the others lack org, name an unknown org, put two orgs in a
        // single-value cell, name an unknown option, or use a date in the wrong format.
        act("upload", "key", "btnupload", "file", book(HEAD, "ORG01|高级||1", "|初级||1", "ORG99|初级||1",
            "ORG01,ORG02|初级||1", "ORG01|中级||1", "ORG01|初级|2024/01/05|1"));
        act("click", "key", "btnok");
        List<String> out = act("wait");
        // The rows produce one success and five failures, one per bad row.
        assertTrue(out.contains("[brm_importing] label success: 1") && out.contains("[brm_importing] label failed: 5"));
        assertTrue(act("click", "key", "btndetails").get(0).startsWith("[brm_importing] client download: errors/"));
        // The log's info.data.errors holds one message per failed row, in row order.
        JSONObject logger = JSON.parseObject(Host.find("bos_importlog", lastLogId()).getString("data"))
            .getJSONObject("info").getJSONObject("data");
        assertEquals(List.of("行政组织：必填。", "行政组织：编码为“ORG99”的数据不存在。", "行政组织：编码为“ORG01,ORG02”的数据不存在。",
            "职级：下拉项“中级”不存在。", "入职日期：日期“2024/01/05”不符合格式yyyy-MM-dd。"),
            new ArrayList<>(logger.getJSONObject("errors").values()));
        // Because rows failed, no head entry stays cached for this log.
        assertNull(RuleImportCacheService.getDecisionTabHeadInfo(lastLogId()));
    }

    @Test
    void listOperatorsAndMultipleParamsSplitValuesAndIsNullTakesNone() throws Exception {
        // The org column uses the list operator in, the tag column is multiple, and the remark
        // column uses isNull.
        String head = "{conditionParams:[{index:0,name:'组织',type:'basedata',data:'haos_adminorghr',opt:{value:'in',name:'在列表中'}},"
            + "{index:1,name:'标签',type:'string',multiple:true,opt:{value:'==',name:'等于'}},"
            + "{index:2,name:'备注',type:'string',opt:{value:'isNull',name:'为空'}}],resultParams:[{index:0,name:'系数',type:'string'}]}";
        Map<String, Object> params = new HashMap<>(Map.of("isDecisionTableImport", true, "sceneId", 1L, "tableHead", head,
            "ImportPlugin", DecisionTableImportPlugin.class.getName()));
        // Spaces around the half-width comma are trimmed, the full-width comma in "a，b" also
        // splits, and x is ignored under isNull.
        try (InputStream in = Files.newInputStream(Path.of(book("组织【在列表中】|标签【等于】|备注【为空】|系数", "ORG01 , ORG02|a，b|x|1")))) {
            // The file is uploaded directly and its Url passed to the progress page, which is
            // started without the dialog or table page.
            params.put("Url", FileServiceFactory.getAttachmentFileService().upload(new FileItem("t.xlsx", "t/t.xlsx", in)));
        }
        Host.start("brm_importing", null, params);
        act("wait");
        Map<String, Map<String, String>> conditions = JSON.parseArray(RuleImportCacheService.getDecisionTabDataInfo(lastLogId()),
            DecisionTableBodyInfo.class).get(0).getConditionValue();
        assertEquals(List.of("301,302", "ORG01,ORG02", "a,b", ""), List.of(conditions.get("0").get("value"),
            conditions.get("0").get("objectNumber"), conditions.get("1").get("value"), conditions.get("2").get("value")));
        // With no table page to fill back, both the head and the body stay cached under the log
        // id.
        assertEquals(head, RuleImportCacheService.getDecisionTabHeadInfo(lastLogId()));
    }
}
