package kd.hr.brm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.host.Host;
import kd.bos.mvc.form.PageCache;

/**
 * 规则序号：按行存于页面缓存
 */
class RuleOrderToolTest {

    private final RuleOrderTool tool = new RuleOrderTool();
    private final IPageCache cache = new PageCache();
    private final DynamicObjectCollection rows = new DynamicObject(Host.type("brm_rulelist")).getDynamicObjectCollection("entryrulelist");

    private DynamicObject row(String number, int order) {
        DynamicObject row = rows.addNew();
        row.set("rulenumber", number);
        row.set("ruleorder", order);
        return row;
    }

    private String list() {
        return tool.getEntryRowList(cache).stream().map(o -> o.getNumber() + ":" + o.getOrder()).collect(Collectors.joining(","));
    }

    @Test
    void newRowsFollowTheLastAndInsertsTakeTheMiddleUntilNoGapIsLeft() {
        tool.init(rows, cache);
        assertEquals(10, tool.addNewRuleOrder(row("A", 0), cache));
        assertEquals(20, tool.addNewRuleOrder(row("B", 0), cache));
        assertEquals(5, tool.insertNewRuleOrder(0, row("C", 0), cache));
        assertEquals(15, tool.insertNewRuleOrder(2, row("D", 0), cache));
        assertTrue(tool.checkAllRowOrder(cache));
        assertEquals(2, tool.insertNewRuleOrder(0, row("E", 0), cache));
        assertEquals(1, tool.insertNewRuleOrder(0, row("F", 0), cache));
        assertEquals(1, tool.insertNewRuleOrder(1, row("G", 0), cache));
        assertFalse(tool.checkAllRowOrder(cache));
        tool.resetAllRowOrder(cache);
        assertEquals("F:10,G:20,E:30,C:40,A:50,D:60,B:70", list());
    }

    @Test
    void movesSwapRowsButKeepOrdersByPositionAndDeletesDropTheRows() {
        row("A", 1);
        row("B", 1);
        row("C", 7);
        tool.init(rows, cache);
        assertFalse(tool.checkAllRowOrder(cache));
        tool.moveUpRuleOrder(2, cache);
        assertEquals("A:1,C:1,B:7", list());
        tool.moveDownRuleOrder(0, cache);
        assertEquals("C:1,A:1,B:7", list());
        tool.deleteRuleOrder(new int[]{2, 0}, cache);
        assertEquals("A:1", list());
        assertTrue(tool.checkAllRowOrder(cache));
    }
}
