package kd.hr.brm.formplugin.util;

/**
 * 规则行的序号
 */
public class RuleOrder {

    /**
     * 规则编码，标识序号所属的行
     */
    private String number;

    private int order;

    public RuleOrder() {
    }

    public RuleOrder(String number, int order) {
        this.number = number;
        this.order = order;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
