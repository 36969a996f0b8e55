package kd.hr.brm.common.constants;

/**
 * 规则列表常量
 */
public interface RuleListConstants {
}
