/*
 * Backs a dialog that edits a decision table's condition and result parameter columns for a scene.
 * On load it binds both parameter controls to the scene id passed by the opener and fills them
 * from an optional serialized table head. It then shows either the download button (import
 * preview) or the save button. On save the controls are read back into a head object, validated,
 * returned as JSON to the parent view, and the dialog closes. On download an import template built
 * from the same columns is offered, and the head plus a confirmation flag go into the parent's
 * page cache.
 */
package kd.hr.brm.formplugin.web;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.controls.DecisionTableParam;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.service.export.DecisionTableExportService;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 决策表-配置插件
 */
public class DecisionTableConfigPlugin extends HRDataBaseEdit {
    /**
     * Receives the IOException raised while building the template.
     */
    private static final Log LOGGER = LogFactory.getLog(DecisionTableConfigPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        String sceneId = (String)getView().getFormShowParameter().getCustomParam("sceneid");
        // Without a scene the controls are neither bound nor filled, and button visibility is not
        // set here either.
        if (StringUtils.isEmpty(sceneId)) {
            getView().showErrorNotification(ResManager.loadKDString("请配置场景","DecisionTableConfigPlugin_0","hrmp-brm-formplugin"));
            return;
        }
        getConditionParamControl().setScene(sceneId);
        getResultParamControl().setScene(sceneId);

        String tableHead = (String)getView().getFormShowParameter().getCustomParam("tableHead");
        if (StringUtils.isNotEmpty(tableHead)) {
            // tableHead is a serialized DecisionTableHeadInfo. Its condition part is written to
            // the condition control without a null check, while its result part is written only
            // when present.
            DecisionTableHeadInfo tableHeadInfo = SerializationUtils.fromJsonString(tableHead, DecisionTableHeadInfo.class);
            getConditionParamControl().setValue(SerializationUtils.toJsonString(tableHeadInfo.getConditionParams()));
            if (null != tableHeadInfo.getResultParams()) {
                getResultParamControl().setValue(SerializationUtils.toJsonString(tableHeadInfo.getResultParams()));
            }
        }

        Boolean isImport = (Boolean)getView().getFormShowParameter().getCustomParam("import");
        // A missing flag means configuration mode: null becomes false, so btn_download is hidden
        // and btn_save shown.
        if (isImport == null) {
            isImport = Boolean.FALSE;
        }
        // 控制是导入预览，还是配置决策表
        getView().setVisible(isImport, "btn_download");
        getView().setVisible(!isImport, "btn_save");
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        // Event names sent by the parameter controls become localized hints; any other name is
        // ignored.
        if ("selectOne".equals(eventArgs.getEventArgs())) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。","DecisionTablePlugin_10","hrmp-brm-formplugin"));
        } else if ("noMoveUp".equals(eventArgs.getEventArgs())) {
            getView().showTipNotification(ResManager.loadKDString("选中行包含首行，无法上移。","DecisionTablePlugin_12","hrmp-brm-formplugin"));
        } else if ("noMoveUpToMinOrgFirst".equals(eventArgs.getEventArgs())) {
            getView().showTipNotification(ResManager.loadKDString("首行必须是行政组织，无法上移。","DecisionTableConfigPlugin_3","hrmp-brm-formplugin"));
        } else if ("noMoveDown".equals(eventArgs.getEventArgs())) {
            getView().showTipNotification(ResManager.loadKDString("选中行包含末行，无法下移。","DecisionTablePlugin_13","hrmp-brm-formplugin"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only AbstractOperate sources are dispatched; "save" and "download" get handling and
        // every other key passes through unchanged.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            switch (operateKey) {
                case "save":
                    saveDecisionTableParam(args);
                    break;
                case "download":
                    downloadTemplate(args);
                    break;
                default:
                    break;
            }
        }
    }

    private void saveDecisionTableParam(BeforeDoOperationEventArgs args) {
        DecisionTableHeadInfo decisionTableHeadInfo = getDecisionTableHead();
        // The head is rebuilt from the current control values and checked by the rule engine
        // helper. On failure the message list is shown through its toString.
        RuleValidateInfo validateInfo =  RuleValidateUtil.validDecisionTableHead(decisionTableHeadInfo);
        if (!validateInfo.isSuccess()) {
            // 展示校验信息
            getView().showErrorNotification(validateInfo.getMsgList().toString());
            // 写入操作日志
            AbstractOperate opt = (AbstractOperate)args.getSource();
            String operateKey = opt.getOperateKey();
            // Writes the log directly with the same application id and the same operation name
            // OperateLogUtil gives "save", plus a fixed failure message.
            OperateLogService.commonWriteLog("1IMTC4ANI0KA", opt.getEntityId(), operateKey,new MultiLangEnumBridge("保存","OperateLogUtil_1","hrmp-brm-formplugin"),
                    new MultiLangEnumBridge("决策表参数校验失败。","DecisionTableConfigPlugin_4","hrmp-brm-formplugin"));
            // Cancelling keeps the save operation from continuing after the error is shown.
            args.setCancel(true);
            return;
        }

        // On success the parent view receives the head as JSON and the dialog closes.
        getView().returnDataToParent(SerializationUtils.toJsonString(decisionTableHeadInfo));
        getView().close();
    }

    private DecisionTableHeadInfo getDecisionTableHead() {
        DecisionTableHeadInfo decisionTableHeadInfo = new DecisionTableHeadInfo();
        String conditionParam = getConditionParamControl().getValue();
        // An empty control value becomes a null list, not an empty one. downloadTemplate tests for
        // that null, and validation receives it as is.
        if (StringUtils.isEmpty(conditionParam)) {
            decisionTableHeadInfo.setConditionParams(null);
        } else {
            decisionTableHeadInfo.setConditionParams(SerializationUtils.fromJsonStringToList(conditionParam, DecisionConditionParamInfo.class));
        }

        String resultParam = getResultParamControl().getValue();
        if (StringUtils.isEmpty(resultParam)) {
            decisionTableHeadInfo.setResultParams(null);
        } else {
            decisionTableHeadInfo.setResultParams(SerializationUtils.fromJsonStringToList(resultParam, DecisionParamInfo.class));
        }

        return decisionTableHeadInfo;
    }

    private DecisionTableParam getConditionParamControl() {
        return this.getControl("conditionparam");
    }

    private DecisionTableParam getResultParamControl() {
        return this.getControl("resultparam");
    }

    private void downloadTemplate(BeforeDoOperationEventArgs args) {
        DecisionTableHeadInfo tableHeadInfo = getDecisionTableHead();
        // Both lists must exist and be non-empty. For example, condition columns with no result
        // columns show the prompt and cancel the download.
        if (tableHeadInfo.getConditionParams() == null || tableHeadInfo.getResultParams() == null
            || tableHeadInfo.getConditionParams().isEmpty() || tableHeadInfo.getResultParams().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请配置模板参数。","DecisionTableConfigPlugin_1","hrmp-brm-formplugin"));
            args.setCancel(true);
            return;
        }

        List<DecisionConditionParamInfo> conditionParams = tableHeadInfo.getConditionParams();
        List<DecisionParamInfo> resultParams = tableHeadInfo.getResultParams();

        DecisionTableExportService service = new DecisionTableExportService();
        try {
            String url = service.getTemplateURL(conditionParams, resultParams);
            getView().download(url);
        } catch (IOException e) {
            getView().showErrorNotification(ResManager.loadKDString("下载模板失败，请检查页面配置。","DecisionTableConfigPlugin_2","hrmp-brm-formplugin"));
            LOGGER.error(e);
            args.setCancel(true);
            return;
        }

        // 设置要同步的决策表数据及确认标识
        getView().getParentView().getPageCache().put("newTableHead", SerializationUtils.toJsonString(getDecisionTableHead()));
        getView().getParentView().getPageCache().put("okOperation", "true");
    }
}
