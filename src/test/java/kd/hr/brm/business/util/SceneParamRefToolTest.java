package kd.hr.brm.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.hr.brm.business.web.PolicyServiceHelper;

/**
 * 场景参数引用检查：输入参数查条件，输出参数查结果与默认结果，只查本场景的策略
 */
class SceneParamRefToolTest {

    private DynamicObject[] policies;
    private DynamicObject[] tabs;

    @BeforeEach
    void load() {
        Host.load(JSON.parseObject("{store: {brm_policy: [{id: 1, name: '规则策略', policytype: 'rule', scene: 1},"
                + " {id: 2, name: '决策表策略', policytype: 'decision_table', scene: 1, defaultresult: '[{param: \"grade\"}]'},"
                + " {id: 3, name: '他场景', policytype: 'rule', scene: 2, defaultresult: '[{param: \"grade\"}]'}],"
                + " brm_rulelist: [{id: 11, policy: 1, entryrulelist: [{rulename: 'R1', filtercondition: '{conditionList: [{param: \"age\"}]}',"
                + " filterresult: '[{param: \"level\"}]'}]}], brm_decision_tables: [{id: 21, policyid: 2,"
                + " tablehead: '{conditionParams: [{number: \"org.haos_adminorghr.number\"}], resultParams: [{number: \"grade\"}]}'}]}}"));
        policies = SceneParamRefTool.queryDefaultResultsPolicy(1L);
        tabs = new PolicyServiceHelper().queryDecisionTabs(List.of(2L));
    }

    private boolean referred(String param, String ioType, StringBuilder msg) {
        return SceneParamRefTool.isReferred(1L, param, policies, tabs, ioType, msg);
    }

    @Test
    void inputParamsAreUsedByConditions() {
        StringBuilder msg = new StringBuilder();
        assertTrue(referred("age", "input", msg));
        assertEquals("策略“规则策略”的规则“R1”引用了参数“age”。", msg.toString());
        // 参数下的字段路径也算引用，仅前缀相同不算
        assertTrue(referred("org", "input", new StringBuilder()));
        assertFalse(referred("or", "input", new StringBuilder()));
        // 只在规则结果、决策表结果、默认结果中出现的参数不是输入参数的引用
        assertFalse(referred("level", "input", new StringBuilder()) || referred("grade", "input", new StringBuilder()));
    }

    @Test
    void outputParamsAreUsedByResultsAndDefaultResultsOfTheScene() {
        StringBuilder msg = new StringBuilder();
        assertTrue(referred("grade", "output", msg));
        assertEquals("策略“决策表策略”的决策表引用了参数“grade”。\r\n策略“决策表策略”的默认结果引用了参数“grade”。", msg.toString());
        assertTrue(referred("level", "output", new StringBuilder()));
        assertFalse(referred("age", "output", new StringBuilder()));
    }
}
