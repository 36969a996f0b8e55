/*
 * Drives the brm_rulelist form for policy 11 through the Host harness and checks what it shows,
 * what it writes and which lock it holds. Each test reloads the store in load() and opens the list
 * with open(). It then replays JSON client actions through act(), which returns only the output
 * produced since the previous take. The rows helpers turn the entryrulelist entry into
 * comma-joined columns, so a whole row order can be asserted as one string. The tests cover the
 * record lock in brm_mutex, design pages opened from the list and saving back into it, moving and
 * deleting rows, and policy save with order renumbering and the grant check.
 */
package kd.hr.brm.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

/**
 * 规则列表与规则设计：在 example/rule_list.json 的数据上打开策略 11 的规则列表（R02 序号 1，R01 序号 2）
 */
class RuleListPluginTest {

    /**
     * Kept as a field so a test can edit the scenario, as the grant test does by removing grants,
     * and load it again.
     */
    private JSONObject scenario;

    /**
     * Output of the latest open(); tests check its labels and status lines, while act() returns
     * its own output separately.
     */
    private List<String> opened;

    @BeforeEach
    void load() throws Exception {
        // Loading before every test restores the stored records, so edits such as the issyspreset
        // flag do not carry into the next test.
        scenario = JSON.parseObject(Files.readString(Path.of("example/rule_list.json")));
        Host.load(scenario);
    }

    /** 打开规则列表，其输出留在 opened */
    private FormView open() {
        // Opens record pk 1 of brm_rulelist and passes policyId 11 as a custom parameter; draining
        // the output here keeps the open lines out of the next act() result.
        FormView view = Host.start("brm_rulelist", 1L, Map.of("policyId", 11L));
        opened = Host.takeOutput();
        return view;
    }

    /**
     * Each action is fastjson-parsed from a loose JSON string with single quotes and unquoted
     * keys, and performed in order; all output from the whole batch is returned together.
     */
    private static List<String> act(String... actions) throws Exception {
        for (String action : actions) {
            Start.perform(JSON.parseObject(action));
        }
        return Host.takeOutput();
    }

    private static String rows(FormView view, String field) {
        return rows(view.getModel().getDataEntity(), field);
    }

    private static String rows(DynamicObject entity, String field) {
        // Values come in current entry order; a row with no value leaves an empty slot, so "a,,b"
        // means the middle row is blank.
        return entity.getDynamicObjectCollection("entryrulelist").stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
    }

    private static String org(DynamicObject row) {
        // Takes the first entry of the multi-value adminorg field and reads its base data id
        // column.
        return row.getDynamicObjectCollection("adminorg").get(0).getString("fbasedataid_id");
    }

    /** 在规则设计页填好新规则并保存 */
    private static List<String> fillAndSave(String number) throws Exception {
        // Fills a new rule on the design page: org 31, the number, a name prefixed with 新, the
        // condition age < 25 with one empty expression entry (no brackets or logical), and the
        // result grade = C, then saves it.
        return act("{do:'change',field:'adminorg',value:[31]}", "{do:'change',field:'number',value:'" + number + "'}",
                "{do:'change',field:'name',value:'新" + number + "'}",
                "{do:'value',key:'ruleconditionap',value:{conditionList:[{param:'age',operators:'<',value:'25'}],conditionExpressList:[{}]}}",
                "{do:'value',key:'ruleresultap',value:[{param:'grade',value:'C'}]}", "{do:'operation',key:'saverule'}");
    }

    @Test
    void openShowsPolicySortedPreviewsAndLocksTheRecord() throws Exception {
        FormView view = open();
        // EDIT status shows that this first opener holds the lock, alongside the policy type,
        // creator and create-time labels.
        assertTrue(opened.containsAll(List.of("[brm_rulelist] label policytype: 决策集", "[brm_rulelist] label policycreator: 创建人：张三",
                "[brm_rulelist] label policycreatetime: 创建时间：2024-01-02 10:00:00", "[brm_rulelist] show adminorg", "[brm_rulelist] status EDIT")));
        // The stored rows are shown sorted by rule order, so R02 (order 1) comes before R01 (order
        // 2); R02 has no condition, so the condition column starts with an empty value.
        assertEquals("R02,R01|,(年龄 大于 50 并且 职级 等于 P5)|等级 = 乙,等级 = A",
                rows(view, "rulenumber") + "|" + rows(view, "conditionpreview") + "|" + rows(view, "resultpreview"));
        // The disabled policy is cached as "0"; a later test sets enable to "1" to see the design
        // lock disappear.
        assertEquals("0", view.getPageCache().get("policyEnable"));
        // 同一记录的第二个页面只读，关闭它不释放锁；持锁页面关闭才释放
        open();
        assertTrue(opened.contains("[brm_rulelist] status VIEW"));
        act("{do:'close'}");
        // One mutex row remains after the read-only second page closes, because that page never
        // held the lock.
        assertEquals(1, Host.rows("brm_mutex").size());
        view.close();
        assertTrue(Host.rows("brm_mutex").isEmpty());
        // 系统预置策略只读，锁照样取得
        Host.find("brm_policy", 11).set("issyspreset", true);
        open();
        assertTrue(opened.contains("[brm_rulelist] status VIEW"));
        // The earlier lock was released by view.close(), so the preset policy's open takes the
        // single lock again even though its page is VIEW.
        assertEquals(1, Host.rows("brm_mutex").size());
    }

    @Test
    void newRuleIsAppendedAndInsertedRuleTakesTheMiddleOrder() throws Exception {
        FormView view = open();
        List<String> out = act("{do:'operation',key:'newrule'}");
        // The design page gets the existing numbers as a JSON array string for its duplicate
        // check, listed R01 then R02 rather than in row order.
        assertTrue(out.get(0).contains("\"ruleNumberSet\":\"[\\\"R01\\\",\\\"R02\\\"]\""), out.get(0));
        out = fillAndSave("R03");
        // Row index 2 is the third row, so a new rule is appended after the two existing ones.
        assertTrue(out.contains("[brm_rulelist] lock ruleenable row 2"));
        DynamicObject row = view.getModel().getEntryRowEntity("entryrulelist", 2);
        // The appended rule gets order 12, above the existing 1 and 2, and starts with ruleenable
        // false; the previews are built from the condition and result filled in fillAndSave.
        assertEquals("新R03|12|年龄 小于 25|等级 = C|31|false", String.join("|", row.getString("rulename"), row.getString("ruleorder"),
                row.getString("conditionpreview"), row.getString("resultpreview"), org(row), row.getString("ruleenable")));
        // With row 1 (R01) selected, insert places the new rule before it; R04 then takes order 1,
        // equal to R02's, which a policy save later renumbers.
        act("{do:'select',entry:'entryrulelist',rows:[1]}", "{do:'operation',key:'insertruleentry'}");
        fillAndSave("R04");
        assertEquals("R02,R04,R01,R03", rows(view, "rulenumber"));
        assertEquals("1,1,2,12", rows(view, "ruleorder"));
        // Once both design pages have saved and closed, no sub-page is tracked in the cache.
        assertTrue(view.getPageCache().get("ruleListSubPages").equals("[]"));
    }

    @Test
    void hyperlinkOpensTheRuleFilledAndItsSaveRewritesTheRow() throws Exception {
        FormView view = open();
        // Clicking R01's number opens its design page; the page parameters carry the row's org 31
        // and rule id 41.
        List<String> out = act("{do:'hyperlink',entry:'entryrulelist',field:'rulenumber',row:1}");
        assertTrue(out.get(0).contains("\"adminorg\":[31]") && out.get(0).contains("\"id\":41"), out.get(0));
        // Host.top() is the design page the hyperlink just opened.
        FormView design = Host.top();
        assertEquals("R01|高龄|31", String.join("|", design.getModel().getValue("number").toString(),
                design.getModel().getValue("name").toString(), org(design.getModel().getDataEntity())));
        act("{do:'change',field:'description',value:'改过'}", "{do:'operation',key:'saverule'}");
        // Saving an existing rule rewrites its row in place: the row order is unchanged and only
        // the description differs.
        assertEquals("R02,R01", rows(view, "rulenumber"));
        assertEquals(",改过", rows(view, "ruledescription"));
    }

    @Test
    void designChecksNumberNameOrgDateCloseAndDisabledPolicy() throws Exception {
        open();
        List<String> out = act("{do:'operation',key:'newrule'}");
        // While the policy is disabled, the design page locks its enable switch.
        assertTrue(out.contains("[brm_ruledesign] lock ruleenable"));
        // Saves are tried in turn: with no org, with a number containing a space, with the
        // duplicate R01, and with a valid number but the duplicate name 高龄. The date action
        // formats both custom controls.
        out = act("{do:'date',key:'ruleresultap',format:'yyyy/MM/dd',date:'2024-05-01'}", "{do:'operation',key:'saverule'}",
                "{do:'change',field:'adminorg',value:[31]}", "{do:'change',field:'number',value:'R 3'}", "{do:'operation',key:'saverule'}",
                "{do:'change',field:'number',value:'R01'}", "{do:'operation',key:'saverule'}",
                "{do:'change',field:'number',value:'R_3'}", "{do:'change',field:'name',value:'高龄'}", "{do:'operation',key:'saverule'}");
        // Each save stops at its first failing check, in the order org, number format, number
        // uniqueness, name uniqueness; each cancel line is shortened to X for the comparison.
        assertEquals(List.of("date ruleconditionap: 2024/05/01", "date ruleresultap: 2024/05/01", "error: 请填写行政组织。", "X",
                "tip: 规则编码不合法，请修改。", "X", "tip: 规则编码已存在，请修改。", "X", "tip: 规则名称已存在，请修改。", "X"),
                out.stream().map(l -> l.replace("[brm_ruledesign] ", "").replace("operation saverule cancelled", "X")).collect(Collectors.toList()));
        // Clearing the result control marks the page changed, so closepage reports it.
        out = act("{do:'value',key:'ruleresultap',value:[]}", "{do:'operation',key:'closepage'}");
        assertTrue(out.contains("[brm_ruledesign] close (data changed)"));
        // 启用的策略不锁规则开关
        Host.find("brm_policy", 11).set("enable", "1");
        open();
        // With enable set to "1", the enable switch on a new design page stays unlocked.
        assertFalse(act("{do:'operation',key:'newrule'}").contains("[brm_ruledesign] lock ruleenable"));
    }

    @Test
    void designSaveIsCancelledOnceTheRuleListIsGone() throws Exception {
        FormView view = open();
        act("{do:'operation',key:'newrule'}");
        // Once the list page is marked closed, the still-open design page can no longer write back
        // into it.
        Host.closed(view);
        assertEquals(List.of("[brm_ruledesign] error: 页面已失效，策略的规则列表页面已被关闭，请重新进入该页面。", "[brm_ruledesign] operation saverule cancelled"),
                fillAndSave("R03"));
    }

    @Test
    void deleteAsksAndNeedsASelection() throws Exception {
        FormView view = open();
        // Delete without a selected row gives a tip and opens no confirmation.
        assertTrue(act("{do:'operation',key:'deleteruleentry'}").contains("[brm_rulelist] tip: 请选中一行再进行操作。"));
        // Answering No leaves both rows in place.
        act("{do:'select',entry:'entryrulelist',rows:[0]}", "{do:'operation',key:'deleteruleentry'}", "{do:'confirm',answer:'No'}");
        assertEquals("R02,R01", rows(view, "rulenumber"));
        // Row 0 is still selected from the earlier batch, so Yes removes R02.
        act("{do:'operation',key:'deleteruleentry'}", "{do:'confirm',answer:'Yes'}");
        assertEquals("R01", rows(view, "rulenumber"));
        act("{do:'operation',key:'savepolicy'}");
        // Only savepolicy writes the deletion into the stored brm_rulelist record.
        assertEquals("R01", rows(Host.find("brm_rulelist", 1), "rulenumber"));
    }

    @Test
    void moveSwapsRowsKeepsOrdersRisingAndStopsAtTheEnds() throws Exception {
        FormView view = open();
        // The first row cannot move up and the last row cannot move down; both operations are
        // cancelled.
        assertTrue(act("{do:'select',entry:'entryrulelist',rows:[0]}", "{do:'operation',key:'moveentryup'}")
                .contains("[brm_rulelist] operation moveentryup cancelled"));
        assertTrue(act("{do:'select',entry:'entryrulelist',rows:[1]}", "{do:'operation',key:'moveentrydown'}")
                .contains("[brm_rulelist] operation moveentrydown cancelled"));
        // Row 1 is still selected; moving it up swaps R01 above R02, but the order values stay 1,2
        // in row order.
        act("{do:'operation',key:'moveentryup'}");
        assertEquals("R01,R02|1,2", rows(view, "rulenumber") + "|" + rows(view, "ruleorder"));
        act("{do:'operation',key:'moveentrydown'}");
        assertEquals("R02,R01|1,2", rows(view, "rulenumber") + "|" + rows(view, "ruleorder"));
    }

    @Test
    void savePolicyResetsOrdersThatDoNotRiseAndNeedsTheGrant() throws Exception {
        FormView view = open();
        act("{do:'select',entry:'entryrulelist',rows:[1]}", "{do:'operation',key:'insertruleentry'}");
        fillAndSave("R03");
        // R03 was inserted before R01 with order 1, equal to R02's, so the orders no longer rise.
        assertEquals("1,1,2", rows(view, "ruleorder"));
        assertTrue(act("{do:'operation',key:'savepolicy'}").contains("[brm_rulelist] saved 1"));
        assertFalse(view.getModel().getDataChanged());
        DynamicObject stored = Host.find("brm_rulelist", 1);
        // Save renumbers the orders in steps of ten along the row order: R02 10, R03 20, R01 30.
        assertEquals("R02,R03,R01|10,20,30", rows(stored, "rulenumber") + "|" + rows(stored, "ruleorder"));
        // Without grants the same user lacks the save permission, and the reload brings the stored
        // rows back to R01,R02.
        scenario.remove("grants");
        Host.load(scenario);
        open();
        assertTrue(act("{do:'operation',key:'savepolicy'}").contains("[brm_rulelist] error: 无操作权限。"));
        assertEquals("R01,R02", rows(Host.find("brm_rulelist", 1), "rulenumber"));
    }
}
