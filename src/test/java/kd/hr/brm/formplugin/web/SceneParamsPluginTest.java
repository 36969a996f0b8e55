/*
 * Opens the scene input and output parameter forms as child pages with a parameter map, replays
 * actions, and checks either the returned data or the refusal. open() loads a small store of
 * policies, a decision table and a rule list, lays the test's params over the defaults, and drains
 * the output. run() performs actions and returns their output. returned() extracts the JSON a page
 * hands back to its parent on save. The tests cover layout and locks by type, save checks and
 * their order, field import for business-object params, F7 lists, and refusals for parameters used
 * by policies of a saved scene.
 */
package kd.hr.brm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Start;

/**
 * 场景参数编辑：打开、保存校验、导入字段、引用校验、F7
 */
class SceneParamsPluginTest {

    /**
     * Form key used by most tests; the output tests open brm_sceneoutput instead.
     */
    private static final String IN = "brm_sceneinput";
    /**
     * Param fragment for a business-object parameter bound to haos_adminorghr; tests append
     * further keys to it.
     */
    private static final String DYN = "number: 'org', name: '组织', paramstype: 'dynamicObject', paramsobject: 'haos_adminorghr'";

    /** 载入数据并由父页面传参打开参数页面（数值参数如 1L 为 Long） */
    private static List<String> open(String form, String params) {
        // P1 is a rule policy in scene 1 whose rule R1 uses age in its condition and level in its
        // result. P2's decision table head and default result both use grade. P3 uses level but
        // belongs to scene 2.
        Host.load(JSON.parseObject("{user: 1, store: {brm_policy: [{id: 1, name: 'P1', policytype: 'rule', scene: 1}, {id: 2, name: 'P2', policytype: 'decision_table', scene: 1,"
                + " defaultresult: '[{param: \"grade\"}]'}, {id: 3, name: 'P3', policytype: 'rule', scene: 2, defaultresult: '[{param: \"level\"}]'}],"
                + " brm_decision_tables: [{id: 21, policyid: 2, tablehead: '{resultParams: [{number: \"grade\"}]}'}],"
                + " brm_rulelist: [{id: 11, policy: 1, entryrulelist: [{rulename: 'R1', filtercondition: '{conditionList: [{param: \"age\"}]}',"
                + " filterresult: '[{param: \"level\"}]'}]}]}}"));
        // Defaults tell the page that an input param age/年龄 already exists, for the duplicate
        // checks. A HashMap is used so that putAll can override entries and store null values, as
        // entryName: null does.
        Map<String, Object> map = new HashMap<>(Map.of("isEdit", false, "entryName", "sceneinputparams", "entityNumber", form, "allInputParamNumber", "['age']", "allInputParamName", "['年龄']"));
        // Params are written without braces and wrapped here; putAll replaces any default with the
        // same key.
        map.putAll(JSON.parseObject("{" + params + "}"));
        // No pk is given, so the page starts from the passed parameters alone.
        Host.start(form, null, map);
        return Host.takeOutput();
    }

    private static List<String> run(String... actions) throws Exception {
        for (String action : actions) {
            Start.perform(JSON.parseObject(action));
        }
        return Host.takeOutput();
    }

    private static IDataModel model() {
        return Host.top().getModel();
    }

    private static JSONObject returned(List<String> out) {
        // Takes the first return line from either form; orElseThrow fails the test when the save
        // was cancelled and nothing was returned.
        String line = out.stream().filter(l -> l.matches("\\[brm_scene(in|out)put] return to parent: .*")).findFirst().orElseThrow();
        // The payload starts after the first ": ", which follows "return to parent".
        return JSON.parseObject(line.substring(line.indexOf(": ") + 2));
    }

    @Test
    void openFollowsTypeAndLocksPreset() {
        // 未传字段时由业务对象元数据生成
        assertTrue(open(IN, DYN + ", isSys: 'true'").containsAll(List.of("[brm_sceneinput] show propertyap", "[brm_sceneinput] lock number", "[brm_sceneinput] lock paramstype")));
        // The metadata of haos_adminorghr yields six field rows.
        assertEquals(6, model().getEntryEntity("entryentity").size());
        assertTrue(model().getEntryEntity("entryentity").stream().anyMatch(r -> "结构编码".equals(r.getString("fieldname"))));
    }

    @Test
    void saveReturnsOnlyTheChosenTypeAndMarksChangedPreset() throws Exception {
        open(IN, "number: 'sex', name: '性别', paramstype: 'enum', combofield: '[{name: \"男\", value: \"1\"}]'");
        // dateformat belongs to another type, so saving an enum param returns it empty while
        // combofield is kept.
        JSONObject data = returned(run("{do: 'change', field: 'dateformat', value: 'yyyy'}", "{do: 'operation', key: 'save'}"));
        assertEquals("[{\"name\":\"男\",\"value\":\"1\"}]", data.getString("combofield"));
        assertEquals("", data.getString("dateformat"));

        open(IN, DYN + ", isSys: 'true', dynprop: '[{Name: \"number\", fName: \"编码\"}, {Name: \"name\", fName: \"名称\"}]'");
        run("{do: 'operation', key: 'importfield'}");
        // The import returns only number out of the two preset fields; a preset param with changed
        // fields is saved with presetisedit true.
        data = returned(run("{do: 'return', data: '{refProps: [{Name: \"number\"}]}'}", "{do: 'operation', key: 'save'}"));
        assertEquals(true, data.getBoolean("presetisedit"));
        assertEquals("number", JSON.parseArray(data.getString("dynprop")).getJSONObject(0).getString("Name"));
    }

    @Test
    void newParameterStartsAsStringAndEnumItemsAreAddedAndDeleted() throws Exception {
        open(IN, "entryName: null, openType: 'ADD'");
        // A new param given only a number is saved with type string.
        assertEquals("string", returned(run("{do: 'change', field: 'number', value: 'grade'}", "{do: 'operation', key: 'save'}")).getString("paramstype"));

        open("brm_sceneoutput", "entryName: null, openType: 'ADD'");
        run("{do: 'change', field: 'number', value: 'sex'}", "{do: 'change', field: 'paramstype', value: 'enum'}");
        // Each pass adds a row and fills row index row, giving T0/0, T1/1 and T2/2.
        for (int row = 0; row < 3; row++) {
            run("{do: 'operation', key: 'newentry'}", "{do: 'change', field: 'combotitle', value: 'T" + row + "', row: " + row + "}",
                    "{do: 'change', field: 'combovalue', value: '" + row + "', row: " + row + "}");
        }
        // Deleting selected row 1 removes T1, so the saved combofield skips from T0 to T2.
        run("{do: 'select', entry: 'entryentity1', rows: [1]}", "{do: 'operation', key: 'deleteentry'}");
        assertEquals("[{\"name\":\"T0\",\"value\":\"0\"},{\"name\":\"T2\",\"value\":\"2\"}]",
                returned(run("{do: 'operation', key: 'save'}")).getString("combofield"));
    }

    @Test
    void saveChecksInOrder() throws Exception {
        // Each case passes every check before its own, which shows their order. 1a is also listed
        // as existing, so the format check runs before the duplicate check. TRUE passes the
        // keyword check that rejects true and stops only at the duplicate name 年龄. dept stops at
        // basedata before its duplicate name is checked.
        String[][] cases = {
            {"number: '1a', allInputParamNumber: '[\"1a\"]'", "参数标识不合法，请使用字母、数字、下划线组成，且不能以数字开头。"},
            {"number: 'true'", "参数标识不允许包含特殊关键字：true。"},
            {"number: 'age', paramstype: 'basedata'", "参数标识已存在，请修改。"},
            {"number: 'org', paramstype: 'dynamicObject', dynprop: '[]'", "请按要求填写业务对象。"},
            {DYN + ", dynprop: '[]'", "请导入业务对象字段。"},
            {"number: 'dept', paramstype: 'basedata', name: '年龄'", "请按要求填写基础资料。"},
            {"number: 'sex', paramstype: 'enum', name: '年龄', combofield: '[{name: \"男\", value: \"\"}]'", "请按要求填写下拉项。"},
            {"number: 'sex', paramstype: 'enum', name: '年龄', combofield: '[{name: \"男\", value: \"1\"}, {name: \"男\", value: \"2\"}]'", "下拉标题重复。"},
            {"number: 'TRUE', paramstype: 'date', name: '年龄'", "参数名称已存在，请修改。"},
        };
        for (String[] c : cases) {
            open(IN, c[0]);
            // A failing check yields exactly two lines: the tip and the cancelled save.
            assertEquals(List.of("[brm_sceneinput] tip: " + c[1], "[brm_sceneinput] operation save cancelled"),
                    run("{do: 'operation', key: 'save'}"), c[0]);
        }
    }

    @Test
    void importFieldsKeepEditedNamesAndObjectChangeClearsRows() throws Exception {
        open(IN, DYN + ", treelv: '1', dynprop: '[{Name: \"number\", fName: \"编码\"}]'");
        // Renames row 0 before import to show that the edited name survives.
        run("{do: 'change', field: 'fieldname', value: '组织编码', row: 0}");
        // The import dialog receives the current rows, carrying the edited fName, along with the
        // tree level.
        assertTrue(run("{do: 'operation', key: 'importfield'}").get(0).endsWith("\"showTreeLv\":true,\"treelv\":\"1\",\"value\":[{\"Name\":\"number\",\"fDName\":\"{}\",\"fName\":\"组织编码\"}]}"));
        // The returned treelv replaces 1 with 2; number keeps its edited name, and the newly added
        // name row takes its fName.
        run("{do: 'return', data: '{treelv: \"2\", refProps: [{Name: \"number\", fName: \"编码\"}, {Name: \"name\", fName: \"名称\"}]}'}");
        assertEquals("2", model().getValue("treelv"));
        assertEquals(List.of("组织编码", "名称"), model().getEntryEntity("entryentity").stream().map(r -> r.getString("fieldname")).toList());

        // Clearing the object removes every field row; the name is cleared first so that choosing
        // the object again fills it.
        run("{do: 'change', field: 'name', value: ''}", "{do: 'change', field: 'paramsobject', value: null}");
        assertEquals(0, model().getEntryEntity("entryentity").size());
        run("{do: 'change', field: 'paramsobject', value: 'haos_adminorghr'}");
        // The empty name is filled with the chosen object's name.
        assertEquals("行政组织", ((ILocaleString) model().getValue("name")).getLocaleValue());
    }

    @Test
    void changesInUseAreRefused() throws Exception {
        // Editing input age of saved scene 1 is refused because R1's condition uses it; an empty
        // allInputParamNumber keeps the duplicate check from firing first.
        open(IN, "number: 'age', name: '年龄', paramstype: 'string', isEdit: true, ioType: 'input', sceneid: 1L, allInputParamNumber: '[]'");
        assertEquals("[brm_sceneinput] tip: 修改失败：\r\n策略“P1”的规则“R1”引用了参数“age”。", run("{do: 'operation', key: 'save'}").get(0));
        // 未保存的场景不校验
        open(IN, "number: 'age', name: '年龄', paramstype: 'string', isEdit: true, ioType: 'input', sceneid: 0, allInputParamNumber: '[]', allInputParamName: '[]'");
        assertEquals("age", returned(run("{do: 'operation', key: 'save'}")).getString("number"));
        // 预置输出参数不可删减字段
        open("brm_sceneoutput", DYN + ", entryName: 'sceneoutputparams', isSys: 'true', isEdit: true, ioType: 'output', sceneid: 1L,"
                + " dynprop: '[{Name: \"number\"}, {Name: \"name\"}]'");
        run("{do: 'operation', key: 'importfield'}", "{do: 'return', data: '{refProps: [{Name: \"number\"}]}'}");
        assertEquals("[brm_sceneoutput] tip: 预置数据不允许删除。", run("{do: 'operation', key: 'save'}").get(0));
    }

    @Test
    void outputChangesAreRefusedWhereResultsOfTheSceneUseThem() throws Exception {
        String output = "name: '等级', paramstype: 'string', entryName: 'sceneoutputparams', isEdit: true, ioType: 'output', sceneid: 1L, ";
        // grade is used by P2's decision table head and by its default result; both references are
        // listed in one tip, separated by \r\n.
        open("brm_sceneoutput", output + "number: 'grade'");
        assertEquals("[brm_sceneoutput] tip: 修改失败：\r\n策略“P2”的决策表引用了参数“grade”。\r\n策略“P2”的默认结果引用了参数“grade”。",
                run("{do: 'operation', key: 'save'}").get(0));
        // 规则结果引用；其他场景策略的默认结果不算
        open("brm_sceneoutput", output + "number: 'level'");
        assertEquals("[brm_sceneoutput] tip: 修改失败：\r\n策略“P1”的规则“R1”引用了参数“level”。", run("{do: 'operation', key: 'save'}").get(0));
        // 只在条件中使用的参数不是输出参数的引用
        open("brm_sceneoutput", output + "number: 'age'");
        assertEquals("age", returned(run("{do: 'operation', key: 'save'}")).getString("number"));
    }

    @Test
    void f7ListsOpenWithCloudId() throws Exception {
        open(IN, "paramstype: 'basedata'");
        // Both F7 fields open bos_listf7 in a new main tab with the same extCloudId parameter;
        // each list is closed again before the next field.
        for (String field : new String[]{"paramsobject", "basedatafield"}) {
            assertEquals("[brm_sceneinput] open bos_listf7 (MainNewTabPage) {\"extCloudId\":\"83bfebc800000bac,0QLCSO6KKZC9\"}",
                    run("{do: 'f7', field: '" + field + "'}", "{do: 'close'}").get(0));
        }
    }
}
