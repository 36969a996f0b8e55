/*
 * Drives forms through the Host test harness and checks both the message shown and the row written
 * to bos_operatelog. The first case saves a fresh brm_sceneinput form and then runs importfield.
 * The second opens the rule list from example/rule_list.json, submits a new rule, and tries to
 * save the policy while a rule page is open.
 */
package kd.hr.brm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Start;

/**
 * 操作提示并写操作日志：经由调用它的插件打开表单执行操作
 */
class OperateLogUtilTest {

    /**
     * Takes the last row Host.rows returns for bos_operatelog, so each check reads the log of the
     * operation just run.
     */
    private static DynamicObject lastLog() {
        List<DynamicObject> logs = Host.rows("bos_operatelog");
        return logs.get(logs.size() - 1);
    }

    @Test
    void tipAndLogCarryTheOperationName() throws Exception {
        // A minimal scenario with only a user id.
        Host.load(JSON.parseObject("{\"user\": 7}"));
        Host.start("brm_sceneinput", null, Map.of("isEdit", false, "entityNumber", "brm_sceneinput"));
        Start.perform(JSON.parseObject("{\"do\": \"operation\", \"key\": \"save\"}"));
        assertTrue(Host.takeOutput().contains("[brm_sceneinput] tip: 请按要求填写参数标识。"));
        assertEquals("保存", lastLog().getString("name"));
        assertEquals("save", lastLog().getString("operation"));
        assertEquals("1IMTC4ANI0KA", lastLog().getString("app"));

        Start.perform(JSON.parseObject("{\"do\": \"operation\", \"key\": \"importfield\"}"));
        assertEquals("导入字段", lastLog().getString("name"));
        // The tip shown for importfield is stored as the log description.
        assertEquals("请先选择业务对象。", lastLog().getString("description"));
    }

    @Test
    void ruleDesignSubmitAndRefusedPolicySaveAreLoggedByName() throws Exception {
        Host.load(JSON.parseObject(Files.readString(Path.of("example/rule_list.json"))));
        Host.start("brm_rulelist", 1L, Map.of("policyId", 11L));
        Start.perform(JSON.parseObject("{\"do\": \"operation\", \"key\": \"newrule\"}"));
        Start.perform(JSON.parseObject("{\"do\": \"operation\", \"key\": \"submit\"}"));
        assertEquals("提交", lastLog().getString("name"));
        assertEquals("请填写行政组织。", lastLog().getString("description"));

        Start.perform(JSON.parseObject("{\"do\": \"operation\", \"key\": \"savepolicy\", \"form\": \"brm_rulelist\"}"));
        // A refused save is still logged, under the list form's entity.
        assertTrue(Host.takeOutput().contains("[brm_rulelist] error: 请先保存或关闭所有规则配置页面。"));
        assertEquals("保存策略", lastLog().getString("name"));
        assertEquals("brm_rulelist", lastLog().getString("entity"));
    }
}
