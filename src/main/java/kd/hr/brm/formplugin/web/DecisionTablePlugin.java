/*
 * Drives the edit form of an HR rule-engine decision table tied to one policy. Before binding, it
 * fills the policy labels and, when the policy has an org parameter, makes the admin-org condition
 * the first header column and fills it into the rows. It then sets edit or view mode from the
 * parent page status, a per-policy mutex and the policy's edit rule. Toolbar operations and
 * control events open the parameter and import dialogs, start an export job, or turn the policy
 * into a decision set after a confirm and a permission check. Dialog results come back through
 * closedCallBack, which writes the returned header and body JSON into both the control and the
 * model. The page cache holds the dialog-open flag, the bound body used to spot edits on close,
 * and the page status, while the parent view's cache holds a per-policy marker that logView writes
 * and beforeClosed removes.
 */
package kd.hr.brm.formplugin.web;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.brm.business.service.BrmService;
import kd.hr.brm.business.service.impt.RuleImportCacheService;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.formplugin.util.RuleMutexUtil;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;

/**
 * 决策表编辑页面
 */
public class DecisionTablePlugin extends HRBaseDataCommonEdit {

    /**
     * Page-cache key set to "true" while the parameter dialog is open, so repeated paramconfig
     * events open no second dialog; closedCallBack sets it back to "false".
     */
    private static final String IS_PARAM_PAGE_OPEN = "isParamPageOpen";
    /**
     * Permission item passed as-is to PermissionServiceHelper.checkPermission together with the
     * current user before the policy type is changed.
     */
    private static final String MODIFY_PERMISSION_ITEM = "4715a0df000000ac"; // 修改权限项

    /**
     * Runs first in beforeBindData. On ADDNEW it copies the policyid custom parameter into the
     * model, so the policy read below and in later steps exists. It then fills the name, number,
     * match-mode, creator and creation-time labels, and leaves the creator or time label untouched
     * when the policy has no value for it.
     */
    public void setLabel() {
        // 新增时设置政策
        if ("ADDNEW".equals(this.getView().getFormShowParameter().getCustomParam("pageState"))) {
            // The custom parameter is cast straight to long, so ADDNEW callers must pass policyid
            // as a number; if it is absent, unboxing throws.
            long policyId  = (long)this.getView().getFormShowParameter().getCustomParam("policyid");
            this.getModel().setValue("policyid", policyId);
        }

        // 引用政策详情的显示标签
        DynamicObject policyDy = (DynamicObject)this.getModel().getValue("policyid");
        Label nameLabel = this.getView().getControl("policynamelabel");
        nameLabel.setText(policyDy.getLocaleString("name").getLocaleValue());

        Label numLabel = this.getView().getControl("policynumberlabel");
        numLabel.setText(policyDy.getString("number"));

        // Only FirstMatch and FullMatch are swapped for localized text; any other mode string is
        // shown as stored.
        String policyMode = policyDy.getString("policymode");
        if (HRStringUtils.equals(policyMode, "FirstMatch")) {
            policyMode = ResManager.loadKDString("首次匹配", "DecisionTablePlugin_0", "hrmp-brm-formplugin", new Object[0]);
        } else if (HRStringUtils.equals(policyMode, "FullMatch")) {
            policyMode = ResManager.loadKDString("全量匹配", "DecisionTablePlugin_1", "hrmp-brm-formplugin", new Object[0]);
        }
        Label modelLabel = this.getView().getControl("modelabel");
        modelLabel.setText(policyMode);

        Label creatorLabel = this.getView().getControl("createlabel");
        String creatorStr = ResManager.loadKDString("创建人：", "DecisionTablePlugin_2", "hrmp-brm-formplugin", new Object[0]);
        DynamicObject creatorDy = policyDy.getDynamicObject("creator");
        if (creatorDy != null) {
            creatorLabel.setText(creatorStr + creatorDy.getString("name"));
        }

        String createTimeStr = ResManager.loadKDString("创建时间：", "DecisionTablePlugin_3", "hrmp-brm-formplugin", new Object[0]);
        Date createTime = policyDy.getDate("createtime");
        Label createTimeLabel = this.getView().getControl("createtimelabel");
        if (createTime != null) {
            createTimeLabel.setText(createTimeStr + HRDateTimeUtils.format(createTime));
        }
    }

    /**
     * 获取管理组织参数
     */
    private DecisionConditionParamInfo getAdminOrgParamInfo(Map<String, String> adminOrgMap, String adminOrgNumber) {
        DecisionConditionParamInfo adminOrgParamInfo = new DecisionConditionParamInfo();
        adminOrgParamInfo.setOpt(RuleOperatorEnum.IS_OR_IS_SUB.getOperatorMap());
        adminOrgParamInfo.setCategory("adminOrg");
        // Index 0 makes this the first condition column; rows keep its cell under key "0", which
        // addAdminOrgValue relies on.
        adminOrgParamInfo.setIndex(0);
        adminOrgParamInfo.setId(0L);
        // The display name is looked up in the scene's admin-org map by number, so an unknown
        // number leaves the name null.
        adminOrgParamInfo.setName(adminOrgMap.get(adminOrgNumber));
        adminOrgParamInfo.setNumber(adminOrgNumber);
        adminOrgParamInfo.setDisplayName("");
        adminOrgParamInfo.setType("dynamicObject");
        adminOrgParamInfo.setData("haos_adminorghr");
        adminOrgParamInfo.setMultiple(false);
        // This flag is what addAdminOrgParam reads on the first condition to decide whether the
        // admin-org column is already there.
        adminOrgParamInfo.setMinOrgFirst(true);
        return adminOrgParamInfo;
    }

    /**
     * 获取管理组织值数据
     */
    private Map<String, String> getAdminOrgValueMap(Map<String, String> adminOrgMap, String adminOrgNumber) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
        // Joins org name and operator name, e.g. name "HQ" gives "HQ【" + operator name + "】";
        // value and object fields stay empty for the user to choose.
        map.put("displayCondition", String.format("%s【%s】", adminOrgMap.get(adminOrgNumber), RuleOperatorEnum.IS_OR_IS_SUB.getName()));
        map.put("opt", RuleOperatorEnum.IS_OR_IS_SUB.getValue());
        map.put("displayValue", "");
        map.put("value", "");
        map.put("type", ParamTypeEnum.DYNAMICOBJECT.getValue());
        map.put("objectId", "");
        map.put("objectNumber", "");
        map.put("dateFormat", "");
        map.put("isMinOrgFirst", "true");
        return map;
    }

    /**
     * 如果参数中没有管理组织，加入管理组织参数
     */
    private String addAdminOrgParam(String tableHead, Map<String, String> adminOrgMap, String adminOrg) {
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(tableHead, DecisionTableHeadInfo.class);
        List<DecisionConditionParamInfo> conditionParamInfoList = headInfo.getConditionParams();
        // An empty condition list simply gets the admin-org condition as its only entry.
        if (conditionParamInfoList.isEmpty()) {
            // 若获取的参数为空，直接加入管理组织参数
            conditionParamInfoList.add(getAdminOrgParamInfo(adminOrgMap, adminOrg));
        } else {
            DecisionConditionParamInfo paramInfo = headInfo.getConditionParams().get(0);
            // Only the first condition is checked: a head [A] whose A lacks the flag becomes
            // [adminOrg, A], while a head already starting with adminOrg is left as is, so
            // reloading adds no duplicate.
            if (!paramInfo.isMinOrgFirst()) {
                // 第一个数据的isMinOrgFirst不为true，说明这是自定义参数，需要加入管理组织参数
                conditionParamInfoList.add(0, getAdminOrgParamInfo(adminOrgMap, adminOrg));
            }
        }
        // Serialized back to JSON because the control and model take the header as a string.
        return SerializationUtils.toJsonString(headInfo);
    }

    /**
     * 没有保存数据的情况，直接新增实体对象
     */
    private String addAdminOrgParam(Map<String, String> adminOrgMap, String adminOrg) {
        // Used when nothing is stored yet; the new header holds just the admin-org condition and
        // no result parameters.
        DecisionTableHeadInfo headInfo = new DecisionTableHeadInfo();
        List<DecisionConditionParamInfo> conditionParams = Lists.newArrayListWithCapacity(4);
        conditionParams.add(getAdminOrgParamInfo(adminOrgMap, adminOrg));
        headInfo.setConditionParams(conditionParams);
        return SerializationUtils.toJsonString(headInfo);
    }

    /**
     * 为缺少管理组织值的行加入管理组织值
     */
    private String addAdminOrgValue(String tableBody, Map<String, String> adminOrgMap, String adminOrg) {
        List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(tableBody, DecisionTableBodyInfo.class);
        Map<String, String> map = getAdminOrgValueMap(adminOrgMap, adminOrg);
        for (DecisionTableBodyInfo bodyInfo : bodyInfoList) {
            // Rows are filled in order until one already has a "0" cell, then the loop ends. For
            // rows [none, none, has, none] only the first two gain the cell.
            if (bodyInfo.getConditionValue().get("0") != null) {
                break;
            }
            // The same map instance goes into every filled row; it is only read again when
            // serialized below.
            bodyInfo.getConditionValue().put("0", map);
        }
        return SerializationUtils.toJsonString(bodyInfoList);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Must run before the reads below, since on ADDNEW it is what puts the policy into the
        // model.
        this.setLabel();
        // 1.判断tableHead是否包含管理组织，若没有，加入
        String tableHead = (String)this.getModel().getValue("tablehead");
        String tableBody = (String)this.getModel().getValue("tablebody");
        DynamicObject policyDy = (DynamicObject)this.getModel().getValue("policyid");
        // The scene id chooses which admin-org parameters ParamsUtil returns; orgparam is the
        // number of the org to add, and an empty value means no admin-org column is added.
        Long sceneId = policyDy.getLong("scene.id");
        String adminOrg = policyDy.getString("orgparam");
        if ("EDIT".equals(this.getView().getFormShowParameter().getCustomParam("pageState"))) {
            if (StringUtils.isNotEmpty(adminOrg)) {
                Map<String, String> adminOrgMap = ParamsUtil.getAdminOrgParam(sceneId);
                tableHead = StringUtils.isNotEmpty(tableHead) ? addAdminOrgParam(tableHead, adminOrgMap, adminOrg) : addAdminOrgParam(adminOrgMap, adminOrg);
                if (StringUtils.isNotEmpty(tableBody)) {
                    tableBody = addAdminOrgValue(tableBody, adminOrgMap, adminOrg);
                }
            }
            // Header and body are pushed to the control even without an org parameter, so stored
            // data is shown unchanged.
            this.getDecisionTable().setTableHeadAndUpdateControl(tableHead);
            getDecisionTable().setTableBodyAndUpdateControl(tableBody);
        } else { // 非编辑状态
            // 隐藏转换按钮
            this.getView().setVisible(false, "btn_transferrule");

            if (StringUtils.isNotEmpty(adminOrg)) {
                Map<String, String> adminOrgMap = ParamsUtil.getAdminOrgParam(sceneId);
                // Outside EDIT the header is rebuilt holding only the admin-org condition, and no
                // body is set on the control here.
                tableHead = addAdminOrgParam(adminOrgMap, adminOrg);
                getDecisionTable().setTableHeadAndUpdateControl(tableHead);
            }
        }

        String pageStatus = (String)getView().getFormShowParameter().getCustomParam("parentPageStatus");

        // 申请互斥
        boolean needLock = RuleMutexUtil.requireMutex(getView(),
            ((DynamicObject)this.getModel().getValue("policyid")).getPkValue().toString(), "needLock");
        // The lock is keyed by the policy's primary key. If it cannot be taken, for example
        // because another page holds it, the page drops to view.
        if(!needLock){//无法获取锁时，设置为只读
            pageStatus = "view";
        }
        // Even with the lock held, a policy for which BrmService.isEditRule is false is forced to
        // view.
        if (!"view".equals(pageStatus)) {
            // 不允许编辑规则的政策设为只读
            DynamicObject policy = (DynamicObject)this.getModel().getValue("policyid");
            boolean isEditRule = BrmService.isEditRule(policy);
            pageStatus = isEditRule ? pageStatus : "view";
        }
        setPageEdit(pageStatus);
        // Snapshot of the body as bound, including any admin-org cells added in EDIT, compared
        // with the control's body on closepage.
        this.getPageCache().put("initTableBody", tableBody);
        // 记录进入详情页面
        this.logView();
    }

    @Override
    public void registerListener(EventObject eObj) {
        super.registerListener(eObj);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // ruledate works as a date picker for the control. A picked date is formatted with the
        // pattern cached as ruleDateFormat and sent to the table. The field is then reset to null
        // so the same date can be picked again.
        String key = e.getProperty().getName();
        if(HRStringUtils.equals("ruledate", key)){
            Date newDate = (Date) e.getChangeSet()[0].getNewValue();
            // Resetting the field to null fires this handler again, and that call stops here.
            if(null == newDate){
                return;
            }
            String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
            String date = HRDateTimeUtils.format(newDate, dateFormat);
            this.getDecisionTable().setDate(date);
            this.getModel().setValue("ruledate", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();

            switch(operateKey) {
                case "transferrule":
                    // 转换规则集
                    transferRule();
                    break;
                case "save":
                    // 保存表头信息
                    this.getModel().setValue("tableHead", this.getDecisionTable().getTableHead());
                    // 保存表体信息
                    this.getModel().setValue("tableBody", this.getDecisionTable().getTableBody());
                    break;
                case "closepage":
                    // 判断表格数据是否有修改
                    if (!HRStringUtils.equals(this.getDecisionTable().getTableBody(), this.getPageCache().get("initTableBody"))) {
                        this.getModel().setValue("tableBody", "");
                        this.getModel().setValue("tableBody", this.getDecisionTable().getTableBody());
                    }
                    break;
                default:
                    break;
            }
        }


    }

    /**
     * Dispatches events raised by the decision-table control by name. Three names open dialogs or
     * start the export, the others show hints about row selection or missing parameters, and
     * unknown names do nothing.
     */
    public void customEvent(CustomEventArgs e) {
        if ("paramconfig".equals(e.getEventName())) {
            this.openParamConfigPage();
        } else if ("import".equals(e.getEventName())) {
            this.openImportStartPage();
        } else if ("export".equals(e.getEventName())) {
            this.exportDecisionTable();
        } else if ("selectOne".equals(e.getEventName())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "DecisionTablePlugin_10", "hrmp-brm-formplugin", new Object[0]));
        } else if ("onlyOne".equals(e.getEventName())) {
            this.getView().showTipNotification(ResManager.loadKDString("只能对选中的一行进行该操作。", "DecisionTablePlugin_11", "hrmp-brm-formplugin", new Object[0]));
        } else if ("noMoveUp".equals(e.getEventName())) {
            this.getView().showTipNotification(ResManager.loadKDString("选中行包含首行，无法上移。", "DecisionTablePlugin_12", "hrmp-brm-formplugin", new Object[0]));
        } else if ("noMoveDown".equals(e.getEventName())) {
            this.getView().showTipNotification(ResManager.loadKDString("选中行包含末行，无法下移。", "DecisionTablePlugin_13", "hrmp-brm-formplugin", new Object[0]));
        } else if ("noParam".equals(e.getEventName())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先配置参数", "DecisionTablePlugin_4", "hrmp-brm-formplugin", new Object[0]));
        }
    }

    /**
     * 参数配置页面
     */
    private void openParamConfigPage() {
        // A page cache value of "true" means the dialog is already showing; a missing or "false"
        // value lets it open.
        if (Boolean.parseBoolean(this.getPageCache().get(IS_PARAM_PAGE_OPEN))) {
            return;
        }
        // Set before the form is shown and cleared only in closedCallBack for openParamConfigPage.
        this.getPageCache().put(IS_PARAM_PAGE_OPEN, "true");
        String sceneId = (String)this.getView().getFormShowParameter().getCustomParam("sceneid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("brm_decision_param");
        showParameter.setCustomParam("sceneid", sceneId);
        // The current header is handed over so the dialog edits existing parameters; its return
        // value replaces the header on close.
        showParameter.setCustomParam("tableHead", this.getDecisionTable().getTableHead());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, "openParamConfigPage"));
        this.getView().showForm(showParameter);
    }

    /**
     * 转换规则集
     */
    private void transferRule() {
        String msg = ResManager.loadKDString("该操作无法恢复，确定转换吗？", "DecisionTablePlugin_5", "hrmp-brm-formplugin", new Object[0]);
        // The callback id "transferRule" routes the user's answer to confirmCallBack.
        getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("transferRule", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String actionId = evt.getCallBackId();
        // Only the transferRule callback with a Yes result goes on; any other answer leaves the
        // policy unchanged.
        if (actionId.equals("transferRule") && evt.getResult() == MessageBoxResult.Yes) {
            // Permission is checked after confirmation; without it an error is shown and the
            // policy type is not touched.
            boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "1IMTC4ANI0KA", "brm_policy_edit", MODIFY_PERMISSION_ITEM);
            if(!hasPermission){
                getView().showErrorNotification(ResManager.loadKDString("无操作权限！", "DecisionTablePlugin_19", "hrmp-brm-formplugin"));
                return;
            }

            // 更新策略类型
            PolicyServiceHelper helper = new PolicyServiceHelper();
            DynamicObject policyDy = (DynamicObject)this.getModel().getValue("policyid");
            // Switches the policy's type to decision_set by id, then writes the log and closes
            // this page.
            helper.updatePolicyType(policyDy.getLong("id"), "decision_set");

            // 日志记录
            OperateLogService.commonWriteLog("1IMTC4ANI0KA", "brm_decision_tables", "transferRule",
                new MultiLangEnumBridge("转换为决策集", "DecisionTablePlugin_17", "hrmp-brm-formplugin"),
                new MultiLangEnumBridge("执行成功", "DecisionTablePlugin_18", "hrmp-brm-formplugin"));

            // 关闭页面
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // Removes the parent's marker first, then frees the policy lock taken in beforeBindData
        // under the same "needLock" key.
        this.clearViewCache();

        // 释放互斥
        RuleMutexUtil.releaseMutex(getView(),
            ((DynamicObject)this.getModel().getValue("policyid")).getPkValue().toString(), "needLock");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        // The action ids match the CloseCallBack ids set in openParamConfigPage,
        // exportDecisionTable and openImportStartPage.
        if (actionId.equals("openParamConfigPage")) {
            this.getPageCache().put(IS_PARAM_PAGE_OPEN, "false");
            // Null return data means the dialog closed without a new header, so the table keeps
            // its current one.
            if (null != closedCallBackEvent.getReturnData()) {
                String tableHead = (String)closedCallBackEvent.getReturnData();
                this.getDecisionTable().setTableHeadAndUpdateControl(tableHead);
                this.getModel().setValue("tableHead", tableHead);
            }
        } else if ("DecisionExportUrl".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }

            // When the return data carries a serialized TaskInfo, handleTaskInfo downloads any
            // exportUrl from the finished task.
            String taskInfoStr = (String)returnData.get("taskinfo");
            if (HRStringUtils.isNotEmpty(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                handleTaskInfo(taskInfo);
            }
            // The exportUrl from the return data is downloaded as well, whether or not a task info
            // was present.
            this.getView().download((String)returnData.get("exportUrl"));

            // 记录
            OperateLogService.commonWriteLog("1IMTC4ANI0KA", "brm_decision_tables",
                "DecisionExportUrl", new MultiLangEnumBridge("决策表导出", "DecisionTablePlugin_14",
                    "hrmp-brm-formplugin"),
                new MultiLangEnumBridge("决策表导出执行成功。", "DecisionTablePlugin_16",
                    "hrmp-brm-formplugin"));
        } else if ("importDecisionTab".equals(actionId)) {
            // 手动填写后导入，表头信息直接填充
            String newTableHead = this.getView().getPageCache().get("newTableHead");
            // A header cached under newTableHead replaces the table and clears the body in the
            // model. The key is removed so a later import does not reuse it.
            if (HRStringUtils.isNotEmpty(newTableHead)) {
                DecisionTableInfo info = new DecisionTableInfo();
                info.setTableHeadString(newTableHead);
                this.getDecisionTable().setValueAndUpdateControl(SerializationUtils.toJsonString(info));
                this.getModel().setValue("tablehead", newTableHead);
                this.getModel().setValue("tablebody", "");

                this.getView().getPageCache().remove("newTableHead");
                return;
            }
            // 通过模板导入
            String logId = this.getView().getPageCache().get("importLogId");
            // Template import: the import log id keys the header and rows that
            // RuleImportCacheService holds.
            if (HRStringUtils.isEmpty(logId)) {
                return;
            }
            // 从缓存中获取数据
            String headInfoStr = RuleImportCacheService.getDecisionTabHeadInfo(logId);
            String dataInfoStr = RuleImportCacheService.getDecisionTabDataInfo(logId);
            // If either part is empty nothing is applied and the cache is left as it is.
            if (HRStringUtils.isEmpty(headInfoStr) || HRStringUtils.isEmpty(dataInfoStr)) {
                return;
            }
            DecisionTableInfo info = new DecisionTableInfo();
            info.setTableHeadString(headInfoStr);
            info.setTableBodyString(dataInfoStr);

            this.getDecisionTable().setValueAndUpdateControl(SerializationUtils.toJsonString(info));
            this.getModel().setValue("tablehead", headInfoStr);
            this.getModel().setValue("tablebody", dataInfoStr);

            // 清除缓存数据
            RuleImportCacheService.clearDecisionTabDataInfo(logId);
            this.getView().getPageCache().remove("importLogId");

            this.getView().showMessage(ResManager.loadKDString("决策表导入成功，请在页面保存。", "DecisionTablePlugin_6", "hrmp-brm-formplugin"));
        }
    }

    private void handleTaskInfo(TaskInfo taskInfo) {
        // A finished task's data JSON is parsed into a map and any exportUrl in it is downloaded;
        // an unfinished task shows a failure tip.
        if (taskInfo.isTaskEnd()) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = JSONObject.parseObject(taskInfo.getData(), Map.class);

            String exportUrl = map.get("exportUrl");
            if (HRStringUtils.isNotEmpty(exportUrl)) {
                this.getView().download(exportUrl);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("导出决策表失败。", "DecisionTablePlugin_7", "hrmp-brm-formplugin"));
        }
    }

    /**
     * 获取决策表结构
     */
    private DecisionTableInfo getDecisionTableInfo() {
        // Reads both JSON strings from the control into one object; exportDecisionTable calls this
        // up to three times, and each call reads the control again.
        DecisionTableInfo decisionTableInfo = new DecisionTableInfo();
        decisionTableInfo.setTableBodyString(this.getDecisionTable().getTableBody());
        decisionTableInfo.setTableHeadString(this.getDecisionTable().getTableHead());
        return decisionTableInfo;
    }

    private DecisionTable getDecisionTable() {
        return this.getControl("decisiontableap");
    }

    @Override
    protected List<String> getUnCheckField() {
        // policyid_id and ruledate are left out of the base class's field check; ruledate only
        // ever holds a date for a moment.
        List<String> uncheckFieldList = super.getUnCheckField();
        uncheckFieldList.add("policyid_id");
        uncheckFieldList.add("ruledate");
        return uncheckFieldList;
    }

    private void openImportStartPage() {
        String sceneId = (String)this.getView().getFormShowParameter().getCustomParam("sceneid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("brm_decisiontab_import");
        showParameter.setCustomParam("sceneid", sceneId);
        showParameter.setCustomParam("tableHead", this.getDecisionTable().getTableHead());
        DynamicObject policyDy = (DynamicObject)this.getModel().getValue("policyid");
        // Policy id and the policy's scene id go as numbers, next to the sceneid string taken from
        // this page's own parameters.
        showParameter.setCustomParam("policyId", policyDy.getLong("id"));
        showParameter.setCustomParam("sceneId", policyDy.getDynamicObject("scene").getLong("id"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, "importDecisionTab"));
        this.getView().showForm(showParameter);
    }

    /**
     * 导出决策表结构
     */
    private void exportDecisionTable() {
        // Without a header string on the control there is nothing to export.
        if (getDecisionTable().getTableHead() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先在页面配置决策表数据。", "DecisionTablePlugin_8", "hrmp-brm-formplugin"));
            return;
        }
        String decisionTabDataInfo = "";
        // The body is serialized only if present; otherwise the job gets an empty string.
        if (getDecisionTableInfo().getTableBody() != null) {
            decisionTabDataInfo =  SerializationUtils.toJsonString(getDecisionTableInfo().getTableBody());
        }

        DecisionTableHeadInfo tableHeadInfo = getDecisionTableInfo().getTableHead();
        if (tableHeadInfo != null) {
            List<DecisionParamInfo> resultParams = tableHeadInfo.getResultParams();
            // A header with no result parameters also counts as not configured; the check is
            // skipped only when the parsed header is null.
            if (resultParams == null || resultParams.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先在页面配置决策表数据。", "DecisionTablePlugin_8", "hrmp-brm-formplugin"));
                return;
            }
        }

        // The start is logged before the job is dispatched, so the entry exists even if the job
        // later fails.
        OperateLogService.commonWriteLog("1IMTC4ANI0KA", "brm_decision_tables", "export",
            new MultiLangEnumBridge("决策表导出", "DecisionTablePlugin_14","hrmp-brm-formplugin"),
            new MultiLangEnumBridge("决策表开始导出执行成功。", "DecisionTablePlugin_15", "hrmp-brm-formplugin"));

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("brm");
        // A realtime job run as the current user in the current language; the scheduler gets the
        // task class by name and a fresh random id for each export.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName("DecisionExportUrl");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.hr.brm.business.service.export.DecisionTableExportService");
        jobInfo.setRunByLang(Lang.get());

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        // The job receives the scene id and the header and body as JSON strings.
        params.put("sceneId", this.getView().getFormShowParameter().getCustomParam("sceneid"));
        params.put("decisionTabHeadInfo", SerializationUtils.toJsonString(getDecisionTableInfo().getTableHead()));
        params.put("decisionTabDataInfo", decisionTabDataInfo);
        jobInfo.setParams(params);

        // The id DecisionExportUrl routes the job form's result to the matching branch in
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "DecisionExportUrl");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("决策表导出任务", "DecisionTablePlugin_9", "hrmp-brm-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job cannot go to the background or be stopped, so the progress form stays until the
        // job ends.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * 设置页面是否可编辑
     */
    private void setPageEdit(String pageStatus) {
        // "view" sets the bill to VIEW, hides toolbarap1 and marks the show parameter as view; any
        // other value, null included, gives EDIT.
        if (HRStringUtils.equals(pageStatus, "view")) {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            this.getView().setVisible(false, "toolbarap1");
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        } else {
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
        }

        // The page cache keeps the final status.
        this.getView().getPageCache().put("pageStatus", pageStatus);
    }

    /**
     * 记录进入详情页面
     */
    private void logView() {
        // The direct parent's cache gets the key "brm_decision_tables" plus the policy key, e.g.
        // key 100 gives "brm_decision_tables100"; clearViewCache removes it on close.
        IFormView parentView = this.getView().getParentView();

        // 获取参数
        DynamicObject policyDy = (DynamicObject)this.getModel().getValue("policyid");
        // 存入标识
        parentView.getPageCache().put("brm_decision_tables" + policyDy.getPkValue(), "true");
    }

    private void clearViewCache() {
        DynamicObject policyDy = (DynamicObject)this.getModel().getValue("policyid");
        String objId = null;
        // With no policy, objId stays null and the key removed ends in "null".
        if (policyDy != null) {
            objId = policyDy.getPkValue().toString();
        }

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }

        // A list-view parent has the marker removed from its own cache; any other parent has it
        // removed from that parent's parent.
        if (parentView instanceof ListView) {
            parentView.getPageCache().remove("brm_decision_tables" + objId);
        } else {
            parentView.getParentView().getPageCache().remove("brm_decision_tables" + objId);
        }
    }
}
