package kd.hr.brm.common.constants;

/**
 * 场景常量
 */
public interface SceneConstants {
}
