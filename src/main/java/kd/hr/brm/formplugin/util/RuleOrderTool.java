/*
 * Keeps a page-cached JSON list of order numbers whose positions mirror the grid rows, so each
 * grid action needs the matching call here. Every method reads a fresh copy through
 * getEntryRowList, changes it and writes it back through save. Edits to a returned list are lost
 * unless saved. Appends add STEP past the last value and inserts take the integer midpoint of
 * their neighbours. When midpoints run out, checkAllRowOrder detects it and resetAllRowOrder
 * renumbers the rows.
 */
package kd.hr.brm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * 规则序号工具，序号存于页面缓存：按表格行的顺序存每行的规则编码和序号（JSON）。
 * 新行排在最后时取最后序号加步长，插入时取前后两行序号的中间值；中间已无整数可取时序号不再严格递增，
 * 保存前由 checkAllRowOrder 发现并经 resetAllRowOrder 按步长重排。
 */
public class RuleOrderTool {

    private static final String CACHE_KEY = "ruleOrderList";

    /**
     * 序号步长
     */
    private static final int STEP = 10;

    /**
     * 按表格行（已按序号排序）初始化
     */
    public void init(DynamicObjectCollection rows, IPageCache pageCache) {
        ArrayList<RuleOrder> ruleOrders = new ArrayList<>(rows.size());
        rows.forEach(row -> ruleOrders.add(new RuleOrder(row.getInt("ruleorder"))));
        save(ruleOrders, pageCache);
    }

    /**
     * 新行追加在最后，返回其序号
     */
    public int addNewRuleOrder(DynamicObject row, IPageCache pageCache) {
        ArrayList<RuleOrder> ruleOrders = getEntryRowList(pageCache);
        // An empty list starts at 10; after a last order of 30 the new row gets 40.
        int order = (ruleOrders.isEmpty() ? 0 : ruleOrders.get(ruleOrders.size() - 1).getOrder()) + STEP;
        ruleOrders.add(new RuleOrder(order));
        save(ruleOrders, pageCache);
        return order;
    }

    /**
     * 新行插在 index 处（原 index 行之前），序号取前后两行的中间值，返回其序号
     */
    public int insertNewRuleOrder(int index, DynamicObject row, IPageCache pageCache) {
        ArrayList<RuleOrder> ruleOrders = getEntryRowList(pageCache);
        // index must name an existing row. A first-row insert uses 0 as the lower bound, so
        // inserting before 10 gives 5.
        int prev = index == 0 ? 0 : ruleOrders.get(index - 1).getOrder();
        // Integer division truncates: between 10 and 11 the result is 10, equal to the row above,
        // which checkAllRowOrder then reports as not increasing.
        int order = (prev + ruleOrders.get(index).getOrder()) / 2;
        ruleOrders.add(index, new RuleOrder(order));
        save(ruleOrders, pageCache);
        return order;
    }

    /**
     * 上移：index 为移动前的行索引
     */
    public void moveUpRuleOrder(int index, IPageCache pageCache) {
        swap(index - 1, index, pageCache);
    }

    /**
     * 下移：index 为移动前的行索引
     */
    public void moveDownRuleOrder(int index, IPageCache pageCache) {
        swap(index, index + 1, pageCache);
    }

    /**
     * 两行互换位置，序号留在原位置，仍按行递增
     */
    private void swap(int upper, int lower, IPageCache pageCache) {
        ArrayList<RuleOrder> ruleOrders = getEntryRowList(pageCache);
        RuleOrder upperOrder = ruleOrders.get(upper);
        RuleOrder lowerOrder = ruleOrders.get(lower);
        // Each position keeps its old value after the swap: [10, 20] stays [10, 20] while the two
        // entries trade places, so order still rises by row.
        int order = upperOrder.getOrder();
        upperOrder.setOrder(lowerOrder.getOrder());
        lowerOrder.setOrder(order);
        ruleOrders.set(upper, lowerOrder);
        ruleOrders.set(lower, upperOrder);
        save(ruleOrders, pageCache);
    }

    /**
     * 删除选中行的序号
     */
    public void deleteRuleOrder(int[] rows, IPageCache pageCache) {
        ArrayList<RuleOrder> ruleOrders = getEntryRowList(pageCache);
        // Removing from the highest index down keeps the lower indexes valid; sorting a clone
        // leaves the caller's array untouched.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            ruleOrders.remove(sorted[i]);
        }
        save(ruleOrders, pageCache);
    }

    /**
     * 序号是否按行严格递增
     */
    public boolean checkAllRowOrder(IPageCache pageCache) {
        ArrayList<RuleOrder> ruleOrders = getEntryRowList(pageCache);
        for (int i = 1; i < ruleOrders.size(); i++) {
            if (ruleOrders.get(i).getOrder() <= ruleOrders.get(i - 1).getOrder()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按行重排序号：步长、两倍步长……
     */
    public void resetAllRowOrder(IPageCache pageCache) {
        ArrayList<RuleOrder> ruleOrders = getEntryRowList(pageCache);
        for (int i = 0; i < ruleOrders.size(); i++) {
            // Three rows become 10, 20, 30 whatever their old values were.
            ruleOrders.get(i).setOrder((i + 1) * STEP);
        }
        save(ruleOrders, pageCache);
    }

    /**
     * 按表格行的顺序取序号
     */
    public ArrayList<RuleOrder> getEntryRowList(IPageCache pageCache) {
        List<RuleOrder> ruleOrders = SerializationUtils.fromJsonStringToList(pageCache.get(CACHE_KEY), RuleOrder.class);
        // A null parse result becomes an empty list.
        return ruleOrders == null ? new ArrayList<>() : new ArrayList<>(ruleOrders);
    }

    private void save(List<RuleOrder> ruleOrders, IPageCache pageCache) {
        pageCache.put(CACHE_KEY, SerializationUtils.toJsonString(ruleOrders));
    }
}
