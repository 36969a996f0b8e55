package kd.hr.brm.formplugin.web.imt;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 决策表导入插件
 */
public class DecisionTableImportPlugin extends BatchImportPlugin {

    private Long sceneId;
    private String tableHeadStr;

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public void setTableHeadStr(String tableHeadStr) {
        this.tableHeadStr = tableHeadStr;
    }
}
