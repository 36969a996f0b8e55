package kd.hr.brm.formplugin.web.imt;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 策略导入插件
 */
public class PolicyImportPlugin extends BatchImportPlugin {
}
