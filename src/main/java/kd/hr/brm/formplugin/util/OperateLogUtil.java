/*
 * Shows a tip or error notification on a form view and records the same message in the operation
 * log under one fixed application id. Both public methods notify only when a view is given. When
 * event args are given, they map the operation's key to a localized name and pass the key, entity
 * id, name and message to the log service.
 */
package kd.hr.brm.formplugin.util;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.service.operatelog.OperateLogService;

/**
 * 操作提示信息，同时生成操作日志
 */
public class OperateLogUtil {
    /**
     * Application id passed as the first argument of each log write in this class.
     */
    private static final String BRM_APP_ID = "1IMTC4ANI0KA";

    public static void showTipAndWriteLog(IFormView view, BeforeDoOperationEventArgs args, MultiLangEnumBridge description, String... descriptions) {
        if (null != view) {
            // With no extra arguments the description is shown as is; otherwise it is a format
            // pattern, e.g. "field %s missing" with {"age"} shows "field age missing".
            view.showTipNotification(descriptions.length == 0 ? description.getDescription() : String.format(description.getDescription(), (Object[]) descriptions));
        }
        if (null != args) {
            // The event source must be an AbstractOperate, or this cast fails.
            AbstractOperate opt = (AbstractOperate)args.getSource();
            String operateKey = opt.getOperateKey();
            MultiLangEnumBridge operationName = getOperationName(operateKey);
            OperateLogService.commonWriteLog(BRM_APP_ID, opt.getEntityId(), operateKey,operationName, description, descriptions);
        }
    }

    public static void showErrorWriteLog(IFormView view, BeforeDoOperationEventArgs args, MultiLangEnumBridge description, String... descriptions) {
        if (null != view) {
            // Here the extra descriptions are not formatted into the shown text; they reach only
            // the log.
            view.showErrorNotification(description.getDescription());
        }
        if (null != args) {
            AbstractOperate opt = (AbstractOperate)args.getSource();
            String operateKey = opt.getOperateKey();
            MultiLangEnumBridge operationName = getOperationName(operateKey);
            OperateLogService.commonWriteLog(BRM_APP_ID, opt.getEntityId(), operateKey,operationName, description, descriptions);
        }
    }

    /**
     * 获取操作名称
     */
    private static MultiLangEnumBridge getOperationName(String operateKey) {
        // Keys other than these four give an empty bridge. "save" and "submit" match
        // case-sensitively; the other two ignore case.
        MultiLangEnumBridge operationName = new MultiLangEnumBridge();
        if ("save".equals(operateKey)) {
            operationName = new MultiLangEnumBridge("保存","OperateLogUtil_1","hrmp-brm-formplugin");
        } else if ("submit".equals(operateKey)) {
            operationName = new MultiLangEnumBridge("提交","OperateLogUtil_2","hrmp-brm-formplugin");
        } else if (StringUtils.equalsIgnoreCase("importfield", operateKey)) {
            operationName = new MultiLangEnumBridge("导入字段","OperateLogUtil_3","hrmp-brm-formplugin");
        } else if (StringUtils.equalsIgnoreCase("savepolicy", operateKey)) {
            operationName = new MultiLangEnumBridge("保存策略","OperateLogUtil_4","hrmp-brm-formplugin");
        }
        return operationName;
    }
}
