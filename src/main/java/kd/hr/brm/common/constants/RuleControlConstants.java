package kd.hr.brm.common.constants;

/**
 * 规则控件常量
 */
public interface RuleControlConstants {
}
