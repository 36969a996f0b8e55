/*
 * Serializable holder for one row's order number, with a no-arg constructor and a setter for JSON
 * round trips.
 */
package kd.hr.brm.formplugin.util;

/**
 * 规则行的序号
 */
public class RuleOrder {

    private int order;

    public RuleOrder() {
    }

    public RuleOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
