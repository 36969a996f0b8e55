package kd.hr.brm.common.constants;

/**
 * 策略配置常量
 */
public interface PolicyConfigConstants {
}
