/*
 * Drives the policy import page through the host's scripted actions and checks what it shows, logs
 * and stores. Each run uploads a template and imports it in the background. The import then either
 * stores policies and rules at once, or, when a scene or admin-org number is unknown, opens a
 * correction page where each one is picked from a list before storing. Every test first calls
 * load, which fills the host store and starts the page. After that, act sends one action and
 * returns only the output lines it produced, so assertions see one step at a time, while rows
 * written to the store carry over between steps of a test.
 */
package kd.hr.brm.formplugin.web.imt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 策略导入：上传、导入为临时数据、直接转正、矫正后转正，经由首个提交的导入页面插件
 */
class PolicyImportTest {

    /** 场景 SC01 与行政组织 ORG02 是否在系统中（否则待矫正） */
    private static void load(boolean matched, String policies) {
        // With matched false, the store holds SC02 and ORG09 instead of SC01 and ORG02, the
        // numbers the template uses, so those two cells are left for correction. ORG01 exists
        // either way, as the parent of the second org by structnumber. The policies text goes in
        // as the brm_policy rows unchanged, so "[]" means none, and a row numbered P001 makes the
        // imported policy a duplicate.
        Host.load(JSON.parseObject("{\"user\": 1, \"store\": {\"bos_devportal_bizapp\": [{\"id\": \"A1\", \"number\": \"APP01\"}],"
                + "\"brm_scene\": [{\"id\": 11, \"number\": \"" + (matched ? "SC01" : "SC02") + "\"}],"
                + "\"haos_adminorghr\": [{\"id\": 21, \"number\": \"ORG01\", \"structnumber\": \"01\", \"boid\": 21, \"iscurrentversion\": true},"
                + "{\"id\": 22, \"number\": \"" + (matched ? "ORG02" : "ORG09") + "\", \"structnumber\": \"01!09\", \"boid\": 22, \"iscurrentversion\": true}],"
                + "\"brm_policy\": " + policies + "}}"));
        Host.start("brm_policy_import", null, Map.of("BillFormId", "brm_policy", "ListName", "策略"));
        // The start-up output is taken and dropped, so the first act returns only its own lines.
        Host.takeOutput();
    }

    private static List<String> act(String action) throws Exception {
        Start.perform(JSON.parseObject(action));
        return Host.takeOutput();
    }

    private static List<String> upload(String file) throws Exception {
        return act("{\"do\": \"upload\", \"key\": \"btnupload\", \"file\": \"example/" + file + "\"}");
    }

    /**
     * Only the output of the wait step is returned, since that is the step after which the
     * background import's result pages appear in the tests.
     */
    private static List<String> runImport(boolean matched, String policies) throws Exception {
        load(matched, policies);
        upload("policy_import.xlsx");
        act("{\"do\": \"click\", \"key\": \"btnok\"}");
        return act("{\"do\": \"wait\"}");
    }

    /** 点矫正行的字段打开列表并选中一行，返回打开时的列表过滤 */
    private static List<QFilter> pick(int row, int pk) throws Exception {
        act("{\"do\": \"click\", \"key\": \"correctfield\", \"entry\": \"correctlist\", \"row\": " + row + "}");
        // The filters are read before the return action, while the opened list is still the top
        // view.
        List<QFilter> filters = ((ListShowParameter) Host.top().getFormShowParameter()).getListFilterParameter().getQFilters();
        // Returning pk selects that row as the value of the clicked correction cell.
        act("{\"do\": \"return\", \"pks\": [" + pk + "]}");
        return filters;
    }

    private static String lastLog() {
        List<DynamicObject> logs = Host.rows("bos_appsynlog");
        // Gives the description of the last bos_appsynlog row in the store, which the upload tests
        // read as the newest log.
        return logs.get(logs.size() - 1).getString("description");
    }

    private static int count(String entity) {
        return Host.rows(entity).size();
    }

    @Test
    void uploadChecksTheTemplateAndShowsTheFile() throws Exception {
        load(true, "[]");
        List<String> out = upload("policy_import.xlsx");
        // A valid upload swaps the upload panel for the file panel.
        assertTrue(out.containsAll(List.of("[brm_policy_import] show filepanel", "[brm_policy_import] hide uploadpanel")));
        assertEquals("policy_import.xlsx", Host.top().getModel().getValue("filename"));
        assertEquals("上传文件policy_import.xlsx成功", lastLog());
    }

    @Test
    void uploadRefusesWrongHeadEmptyOrBrokenFile() throws Exception {
        load(true, "[]");
        assertEquals(List.of("[brm_policy_import] error: 格式错误，请上传正确格式的数据模板。"), upload("policy_import_badhead.xlsx"));
        assertEquals("上传文件policy_import_badhead.xlsx失败", lastLog());
        // An empty sheet gives a message rather than an error, and no log line is checked for it.
        assertEquals(List.of("[brm_policy_import] message: 未解析到有效数据。 / 请录入数据后再试。"), upload("policy_import_empty.xlsx"));
        assertEquals(List.of("[brm_policy_import] message: 格式错误，请上传正确格式的数据模板。 / 详情请查日志分析。"), upload("policy_import.json"));
        assertEquals("上传文件policy_import.json失败", lastLog());
        // A refused upload leaves no file path on the page.
        assertEquals("", Host.top().getModel().getValue("filepath"));
    }

    @Test
    void importKeepsRowsAsTempDataAndUnmatchedBaseDataForCorrection() throws Exception {
        List<String> out = runImport(false, "[]");
        // successCount 3 counts one policy row and two rule rows. Only SC01 and ORG02 are listed
        // because ORG01 and the app number APP01 are found in the store.
        assertTrue(out.contains("[brm_importing] open brm_import_correct (InCurrentForm) {\"correctDataSet\":["
                + "{\"adminOrg\":false,\"entityNum\":\"brm_scene\",\"importName\":\"加班场景\",\"importNumber\":\"SC01\"},"
                + "{\"adminOrg\":true,\"entityNum\":\"haos_adminorghr\",\"importName\":\"分部\",\"importNumber\":\"ORG02\"}],"
                + "\"logId\":\"" + Host.rows("bos_importlog").get(0).getPkValue() + "\",\"successCount\":3}"));
        DynamicObject policy = Host.rows("brm_policyimptmp").get(0);
        assertEquals("P001 SC01 APP01 true", policy.getString("number") + " " + policy.getString("scene") + " "
                + policy.getString("bizappid") + " " + policy.getBoolean("enableminfirst"));
        DynamicObject rule = Host.rows("brm_ruleimptmp").get(1);
        // Temp rows keep the imported numbers as text, so the second rule's orgs stay
        // "ORG01,ORG02" until they are stored.
        assertEquals("P001 R002 2 ORG01,ORG02", rule.getString("policy") + " " + rule.getString("rulenumber") + " "
                + rule.getInt("ruleorder") + " " + rule.getString("adminorg"));
        assertEquals(0, count("brm_policy"));
    }

    @Test
    void importWithAllBaseDataMatchedStoresPoliciesAndRules() throws Exception {
        List<String> out = runImport(true, "[]");
        assertTrue(out.contains("[brm_importsuccess] label success: 已成功导入3条数据, 可到“快速测试”页面验证规则是否完整。"));
        DynamicObject policy = Host.rows("brm_policy").get(0);
        // Stored rows hold pks instead: scene 11, app A1 for APP01, and creator 1 from the user
        // given to load.
        assertEquals("P001 11 A1 1 1", policy.getString("number") + " " + policy.getString("scene.id") + " "
                + policy.getString("bizappid.id") + " " + policy.getString("enable") + " " + policy.getString("creator.id"));
        DynamicObject rules = Host.rows("brm_rulelist").get(0);
        assertEquals(policy.getPkValue(), rules.get("policy_id"));
        DynamicObject rule = rules.getDynamicObjectCollection("entryrulelist").get(1);
        // The org text becomes the pks of both orgs, 21 and 22.
        assertEquals("R002 2 11 [21, 22]", rule.getString("rulenumber") + " " + rule.getInt("ruleorder") + " "
                + rule.getString("rulescene.id") + " " + Host.toMap(rule).get("adminorg"));
        // A direct store leaves no temp rows behind.
        assertEquals(0, count("brm_policyimptmp") + count("brm_ruleimptmp"));
    }

    @Test
    void correctionPicksFromFilteredListsAndStoresCorrectedPolicies() throws Exception {
        runImport(false, "[]");
        // Row 1 is the admin-org entry, and picking pk 22 returns the filters its list opened
        // with. The checks below show that these filters pass only an org that is both current and
        // enabled.
        List<QFilter> filters = pick(1, 22);
        DynamicObject org = new DynamicObject(Host.type("haos_adminorghr"));
        org.set("iscurrentversion", true);
        org.set("enable", "1");
        assertTrue(filters.stream().allMatch(f -> f.match(org)));
        org.set("enable", "0");
        assertFalse(filters.stream().allMatch(f -> f.match(org)));
        org.set("enable", "1");
        org.set("iscurrentversion", false);
        assertFalse(filters.stream().allMatch(f -> f.match(org)));
        // The scene list for row 0 opens without filters.
        assertTrue(pick(0, 11).isEmpty());
        List<String> out = act("{\"do\": \"operation\", \"key\": \"confirmandimport\"}");
        assertTrue(out.contains("[brm_importsuccess] label success: 已成功导入3条数据, 可到“快速测试”页面验证规则是否完整。"));
        assertEquals("11", Host.rows("brm_policy").get(0).getString("scene.id"));
        DynamicObject rule = Host.rows("brm_rulelist").get(0).getDynamicObjectCollection("entryrulelist").get(1);
        // The picked pk 22 replaces ORG02 in the stored rule, next to ORG01's 21.
        assertEquals("[21, 22]", String.valueOf(Host.toMap(rule).get("adminorg")));
    }

    @Test
    void unreadableRowsFailWithTheirReason() throws Exception {
        // With P001 already stored, the policy row fails. The rule rows then fail too because
        // their policy is not among those imported, so none of the 3 rows succeeds.
        List<String> out = runImport(true, "[{\"id\": 1, \"number\": \"P001\"}]");
        assertTrue(out.containsAll(List.of("[brm_importing] label success: 0", "[brm_importing] label failed: 3")));
        String log = Host.rows("bos_importlog").get(0).getString("data");
        // The log text keys each reason by row number, as for rows 2 and 3.
        assertTrue(log.contains("策略编码P001已存在。") && log.contains("{2:\"策略P001不在本次导入的策略中。\",3:"), log);
        assertTrue(act("{\"do\": \"click\", \"key\": \"btndetails\"}").stream().anyMatch(l -> l.contains("download: errors/")));
    }

    @Test
    void correctionIsRefusedUntilEveryRowIsPickedOrWhenThePolicyNowExists() throws Exception {
        runImport(false, "[]");
        // Confirming while any cell is still unpicked only shows a tip.
        assertTrue(act("{\"do\": \"operation\", \"key\": \"confirmandimport\"}").contains("[brm_import_correct] tip: 请矫正所有匹配失败的基础资料数据。"));
        pick(0, 11);
        pick(1, 22);
        DynamicObject other = new DynamicObject(Host.type("brm_policy"));
        other.set("number", "P001");
        // A P001 saved after the import passed its own check must still block the store at confirm
        // time.
        Host.save(other);
        assertEquals(List.of("[brm_import_correct] error: 策略编码P001已存在。"), act("{\"do\": \"operation\", \"key\": \"confirmandimport\"}"));
        // Only the directly saved policy exists and no rule list was written, so a refused confirm
        // stores nothing.
        assertEquals(1, count("brm_policy"));
        assertEquals(0, count("brm_rulelist"));
    }

    @Test
    void closingTheCorrectionAsksAndYesClearsTheTempData() throws Exception {
        runImport(false, "[]");
        // Closing first asks for confirmation, and the temp rows stay until the answer comes.
        assertTrue(act("{\"do\": \"close\"}").stream().anyMatch(l -> l.contains("确认取消此次导入操作？")));
        assertEquals(3, count("brm_policyimptmp") + count("brm_ruleimptmp"));
        assertTrue(act("{\"do\": \"confirm\", \"answer\": \"Yes\"}").stream().anyMatch(l -> l.startsWith("[brm_import_correct] close")));
        // Answering Yes closes the page and deletes all 3 temp rows.
        assertEquals(0, count("brm_policyimptmp") + count("brm_ruleimptmp"));
    }
}
