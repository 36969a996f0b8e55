package kd.hr.brm.formplugin.util;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;

/**
 * 规则序号工具，序号存于页面缓存
 */
public class RuleOrderTool {

    public void init(DynamicObjectCollection rows, IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public int addNewRuleOrder(DynamicObject row, IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public int insertNewRuleOrder(int index, DynamicObject row, IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public void moveUpRuleOrder(int index, IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public void moveDownRuleOrder(int index, IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public void deleteRuleOrder(int[] rows, IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean checkAllRowOrder(IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public void resetAllRowOrder(IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }

    public ArrayList<RuleOrder> getEntryRowList(IPageCache pageCache) {
        throw new UnsupportedOperationException("TODO");
    }
}
