/*
 * Drives a form that lists the rules of one policy and lets the user add, insert, edit, delete and
 * reorder them. Binding loads the policy named by the policyId show parameter, fills the header
 * labels and builds condition and result previews for each row. After binding, the page picks view
 * or edit state, loads the rows into RuleOrderTool and marks this page as open in a parent view's
 * cache. Operations are checked in beforeDoOperation and carried out in afterDoOperation,
 * confirmCallBack or closedCallBack. New, insert and edit open a modal brm_ruledesign page, and
 * its result is read back from page cache keys when it closes.
 */
package kd.hr.brm.formplugin.web;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.brm.business.service.BrmService;
import kd.hr.brm.business.util.RulePreviewUtil;
import kd.hr.brm.common.constants.PolicyConfigConstants;
import kd.hr.brm.common.constants.RuleListConstants;
import kd.hr.brm.common.tools.DynamicObjectJsonSerializer;
import kd.hr.brm.formplugin.util.OperateLogUtil;
import kd.hr.brm.formplugin.util.RuleMutexUtil;
import kd.hr.brm.formplugin.util.RuleOrder;
import kd.hr.brm.formplugin.util.RuleOrderTool;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;

public class RuleListPlugin extends HRBaseDataCommonEdit implements HyperLinkClickListener, RuleListConstants,
        PolicyConfigConstants {

    /**
     * Keeps the rule order bookkeeping; every call on it is given this page's cache, so it must be
     * set up by init in afterBindData before any move, add, insert, delete or save uses it.
     */
    private final RuleOrderTool ruleOrderTool = new RuleOrderTool();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 获取策略id
        long policyId = (Long) getView().getFormShowParameter().getCustomParam("policyId");
        // The page needs a policyId custom parameter, because the unboxing cast above fails
        // without one. Setting the id and reading the field back on the next statement gives the
        // policy object, whose fields drive the rest of this method.
        getModel().setValue("policy", policyId);

        DynamicObject policyDy = (DynamicObject) getModel().getValue("policy");
        // 策略启用状态，供规则设计页读取
        getPageCache().put("policyEnable", policyDy.getString("enable"));
        // 展示策略基本信息
        String number = policyDy.getString("number");
        String name = policyDy.getLocaleString("name").getLocaleValue();
        String policyType = policyDy.getString("policytype");
        String policyMode = policyDy.getString("policymode");

        // 是否开启最小管辖组织优先机制
        Boolean minOrgFirst = policyDy.getBoolean("enableminfirst");
        // The admin organisation column shows only when the policy enables the
        // minimum-organisation-first option; the Boolean is unboxed here.
        getView().setVisible(minOrgFirst, "adminorg");

        // Only the known codes are replaced with localised text; any other type or mode value is
        // shown exactly as stored.
        if (HRStringUtils.equals(policyType, "decision_set")) {
            policyType = ResManager.loadKDString("决策集", "RuleListPlugin_0", "hrmp-brm-formplugin", new Object[0]);
        }
        if (HRStringUtils.equals(policyMode, "FirstMatch")) {
            policyMode = ResManager.loadKDString("首次匹配", "RuleListPlugin_1", "hrmp-brm-formplugin", new Object[0]);
        } else if (HRStringUtils.equals(policyMode, "FullMatch")) {
            policyMode = ResManager.loadKDString("全量匹配", "RuleListPlugin_2", "hrmp-brm-formplugin", new Object[0]);
        }

        Label nameLabel = getView().getControl("policyname");
        nameLabel.setText(name);
        Label numLabel = getView().getControl("policynumber");
        numLabel.setText(number);
        Label typeLabel = getView().getControl("policytype");
        typeLabel.setText(policyType);
        Label modelLabel = getView().getControl("policymode");
        modelLabel.setText(policyMode);

        Label creatorLabel = getView().getControl("policycreator");
        String creatorStr = ResManager.loadKDString("创建人：", "RuleListPlugin_3", "hrmp-brm-formplugin", new Object[0]);
        DynamicObject creatorDy = policyDy.getDynamicObject("creator");
        // When the policy has no creator, the label keeps its default text; the create time label
        // below follows the same rule.
        if (creatorDy != null) {
            creatorLabel.setText(creatorStr + creatorDy.getString("name"));
        }

        String createTimeStr = ResManager.loadKDString("创建时间：", "RuleListPlugin_4", "hrmp-brm-formplugin", new Object[0]);
        Date createTime = policyDy.getDate("createtime");
        Label createTimeLabel = getView().getControl("policycreatetime");
        if (createTime != null) {
            createTimeLabel.setText(createTimeStr + HRDateTimeUtils.format(createTime));
        }

        // 展示规则基本信息
        DynamicObjectCollection ruleCol = getModel().getEntryEntity("entryrulelist");
        // Previews are built from each row's stored condition and result JSON together with the
        // policy's scene id, not with any scene on the row.
        ruleCol.forEach(ruleDy -> {
            // 规则的条件、结果预览
            String conditionPre = RulePreviewUtil.getConditionPreviewStr(ruleDy.getString("filtercondition"), policyDy.getLong("scene.id"));
            ruleDy.set("conditionpreview", conditionPre);
            String resultPre = RulePreviewUtil.getResultPreviewStr(ruleDy.getString("filterresult"), policyDy.getLong("scene.id"));
            ruleDy.set("resultpreview", resultPre);
        });

        // 排序
        ruleCol.sort(Comparator.comparing(rule -> rule.getInt("ruleorder")));
        getView().updateView("entryrulelist");
    }

    /**
     * Order of steps: the page state is fixed first, then the order tool reads the bound rows, the
     * open record is written, and finally the changed flag is cleared so that values set during
     * binding do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 处理页面状态
        handlePageStatus();
        // 初始化序号工具和存储结构
        ruleOrderTool.init(getModel().getEntryEntity("entryrulelist"), getPageCache());
        // 记录打开过
        logView();
        // 初始化完成后重置数据变化标识
        getModel().setDataChanged(false);
    }

    /**
     * Picks the final page state. The requested pageState is forced to view when requireMutex
     * returns false for this record's primary key. Otherwise it is forced to view when the policy
     * does not allow rule editing. For example, a request for edit whose policy returns false from
     * isEditRule ends as view.
     */
    private void handlePageStatus() {
        String pageStatus = (String) getView().getFormShowParameter().getCustomParam("pageState");
        if (!RuleMutexUtil.requireMutex(getView(), getModel().getDataEntity().getPkValue().toString(), "needLock")) {
            pageStatus = "view";
        }

        if (!"view".equals(pageStatus)) {
            // 非查看态，再判断策略是否允许编辑规则
            DynamicObject policy = (DynamicObject) getModel().getValue("policy");
            boolean isEditRule = BrmService.isEditRule(policy);
            pageStatus = isEditRule ? pageStatus : "view";
        }
        // The chosen state is kept in the cache so that getRuleDesignEditParams can pass it on to
        // each rule design page.
        getView().getPageCache().put("pageState", pageStatus);
        // setPageEdit sets the bill status to VIEW for view and to EDIT for any other value; it
        // casts the view to IBillView.
        setPageEdit(pageStatus);
    }

    /**
     * 记录页面
     */
    private void logView() {
        // Records that this rule list is open under the key brm_rulelist plus the entity primary
        // key; clearViewCache must build the same key to remove it.
        IFormView parentView = getView().getParentView();
        String objId = String.valueOf(getModel().getDataEntity().getPkValue());
        parentView.getPageCache().put("brm_rulelist" + objId, "true");
    }

    /**
     * 清除页面打开记录
     */
    private void clearViewCache() {
        // Removes the open record from the direct parent when that parent is a list view, and from
        // the grandparent otherwise; with no parent it does nothing.
        String objId = String.valueOf(getModel().getDataEntity().getPkValue());
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        if (parentView instanceof ListView) {
            parentView.getPageCache().remove("brm_rulelist" + objId);
        } else {
            parentView.getParentView().getPageCache().remove("brm_rulelist" + objId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // 是否打开了规则设计页面
        String subPageStr = getPageCache().get("ruleListSubPages");
        // The ruleListSubPages cache value is a JSON set, and an absent or empty value counts as
        // no open sub pages.
        Set<String> subPages = HRStringUtils.isEmpty(subPageStr) ? Sets.newHashSetWithExpectedSize(16) :
                SerializationUtils.fromJsonString(subPageStr, Set.class);
        if (!subPages.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("请先保存或关闭所有规则配置页面。",
                    "RuleListPlugin_5", "hrmp-brm-formplugin", new Object[0]));
            // Cancelling returns before the open record and the lock are released, so both stay in
            // place while the page stays open.
            e.setCancel(true);
            return;
        }

        // 清除页面打开记录
        clearViewCache();
        // 释放锁
        RuleMutexUtil.releaseMutex(getView(), getModel().getDataEntity().getPkValue().toString(), "needLock");
    }

    @Override
    public void registerListener(EventObject e) {
        // 子实体超链接点击事件
        EntryGrid entryGrid = getView().getControl("entryrulelist");
        // Without this listener, clicks on the rule number link would never reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 操作之前事件-校验
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Each case only checks and may cancel; the matching changes to the grid happen in
        // afterDoOperation.
        switch (operateKey) {
            // Deleting needs at least one selected row; the confirmation and the actual removal
            // come later.
            case "deleteruleentry":
                // 删除规则
                validateSelectOneRow(args);
                break;

            // Both checks can cancel. validateMoveUp looks at the model's current row rather than
            // the grid selection, and cancels silently on the first row.
            case "moveentryup":
                // 上移
                validateSelectRows(args);
                validateMoveUp(args);
                break;

            case "moveentrydown":
                // 下移
                validateSelectRows(args);
                validateMoveDown(args);
                break;

            // Together the two checks require exactly one selected row, because the new rule is
            // inserted at the current row.
            case "insertruleentry":
                // 插入规则
                validateSelectOneRow(args);
                validateSelectRows(args);
                break;

            // The checks run in order: open sub pages, then permission, then the order reset. The
            // reset therefore runs only when neither earlier check has cancelled the save.
            case "savepolicy":
                // 保存策略
                if (!validRuleConfigPageClose(args)) {
                    return;
                }

                // 检查是否有操作权限，如果没有则阻止操作
                long userId = RequestContext.get().getCurrUserId();
                String appId = getView().getFormShowParameter().getAppId();
                // Checks the given permission item on the brm_policy_edit entity for the current
                // user within the form's app.
                boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, "brm_policy_edit", "4715a0df000000ac");
                if (!hasPermission) {
                    getView().showErrorNotification(ResManager.loadKDString("无操作权限。", "RuleListPlugin_11", "hrmp-brm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 排序重置
                handleOrderBeforeSave();
                break;
            default:
                break;
        }
    }

    /**
     * 操作之后事件-逻辑处理
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // Runs the grid change that matches each operation key checked in beforeDoOperation.
        switch (operateKey) {
            case "newrule":
                // 新增规则
                showRuleDesignTab(false);
                break;
            case "insertruleentry":
                // 插入规则
                showRuleDesignTab(true);
                break;
            // Only shows the confirmation here; the order update and row removal happen in
            // confirmCallBack once the user answers Yes.
            case "deleteruleentry":
                // 删除规则
                handleDeleteRule();
                break;
            case "moveentryup":
                // 上移
                moveEntryUp();
                break;
            case "moveentrydown":
                // 下移
                moveEntryDown();
                break;
            // After a save, the changed flag is cleared so the form no longer counts as having
            // unsaved edits.
            case "savepolicy":
                // 保存策略
                getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }

    /**
     * 子页面回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // Only callbacks from the new-rule and edit-rule design pages are handled; for both, the
        // open-sub-page flag is dropped.
        String actionId = evt.getActionId();
        if (HRStringUtils.equals(actionId, "callBack_rule_page_new") || HRStringUtils.startsWithIgnoreCase(actionId, "callBack_rule_page_edit")) {
            // 移除子页面打开记录
            getPageCache().remove("isOpenSubPage");
            // 新增规则
            if (HRStringUtils.equals(actionId, "callBack_rule_page_new")) {

                String ruleDesignStr = getPageCache().get("ruleConfigDy");
                String filterCondition = getPageCache().get("conditionJson");
                String filterResult = getPageCache().get("resultJson");

                // When nothing is stored under the design key, the grid is left as it was and the
                // condition and result keys are also left in the cache.
                if (!HRStringUtils.isEmpty(ruleDesignStr)) {
                    fillRuleDesignEntryForNew(ruleDesignStr, filterCondition, filterResult);
                    // 清除缓存
                    getPageCache().remove("ruleConfigDy");
                    getPageCache().remove("conditionJson");
                    getPageCache().remove("resultJson");
                }
            } else if (HRStringUtils.startsWithIgnoreCase(actionId, "callBack_rule_page_edit")) {

                // The edit callback id carries the rule number after the hash; for example
                // callBack_rule_page_edit#R01 gives R01 and the key ruleConfigDy_R01.
                String currentRuleNumber = actionId.substring(actionId.indexOf('#') + 1);
                String ruleDesignKey = "ruleConfigDy_" + currentRuleNumber;
                String conditionKey = "conditionJson_" + currentRuleNumber;
                String resultKey = "resultJson_" + currentRuleNumber;

                String ruleDesignStr = getPageCache().get(ruleDesignKey);
                String filterCondition = getPageCache().get(conditionKey);
                String filterResult = getPageCache().get(resultKey);

                if (!HRStringUtils.isEmpty(ruleDesignStr)) {
                    fillRuleDesignEntryForEdit(currentRuleNumber, ruleDesignStr, filterCondition, filterResult);
                    // 清除缓存
                    getPageCache().remove(ruleDesignKey);
                    getPageCache().remove(conditionKey);
                    getPageCache().remove(resultKey);
                }
            }
            // The edit flag set by showRuleDesignEditPage is cleared on both the new and the edit
            // path.
            getPageCache().remove("rule_design_edit");
        }
    }

    /**
     * 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int row = evt.getRowIndex();
        // Only the rule number column opens the edit page; links in other columns are ignored.
        if (HRStringUtils.equals(fieldName, "rulenumber")) {
            // 编辑行表单
            showRuleDesignEditPage(row);
        }
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBack = evt.getCallBackId();
        int result = evt.getResult().getValue();
        // Rows are removed only when the answer equals the Yes value; Cancel or closing the box
        // leaves the grid unchanged.
        if (HRStringUtils.equals(callBack, "deleteRuleConfirmCallBack") && result == MessageBoxResult.Yes.getValue()) {
            EntryGrid ruleEntry = this.getView().getControl("entryrulelist");
            // The order store is updated before deleteEntryRows, while the selected indexes still
            // point at the rows being removed.
            handleDeleteRuleOrder(ruleEntry.getSelectRows());
            getModel().deleteEntryRows("entryrulelist", ruleEntry.getSelectRows());
        }
    }

    // ------------- 私有方法 ---------------

    /**
     * 验证至少选中一行再进行操作
     */
    private void validateSelectOneRow(final BeforeDoOperationEventArgs args) {
        // Despite its name, this only cancels when no row is selected; the case of more than one
        // row is handled by validateSelectRows.
        EntryGrid ruleEntry = this.getView().getControl("entryrulelist");
        if (ruleEntry.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                    "RuleListPlugin_6", "hrmp-brm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 验证只能对某一行操作
     */
    private void validateSelectRows(final BeforeDoOperationEventArgs args) {
        // Cancels when more than one row is selected; selecting no row passes this check.
        EntryGrid ruleEntry = this.getView().getControl("entryrulelist");
        if (ruleEntry.getSelectRows().length > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能对选中的一行进行该操作。",
                    "RuleListPlugin_7", "hrmp-brm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 上移之前校验
     */
    private void validateMoveUp(final BeforeDoOperationEventArgs args) {
        int currentIndex = getModel().getEntryCurrentRowIndex("entryrulelist");
        // 第一行不能上移
        if (currentIndex == 0) {
            args.setCancel(true);
        }
    }

    /**
     * 下移之前校验
     */
    private void validateMoveDown(final BeforeDoOperationEventArgs args) {
        int currentIndex = getModel().getEntryCurrentRowIndex("entryrulelist");
        // 最后一行不能下移
        if (currentIndex == getModel().getEntryRowCount("entryrulelist") - 1) {
            args.setCancel(true);
        }
    }

    /**
     * 提交校验之前，处理规则序号
     */
    private void handleOrderBeforeSave() {
        // The order store is reset and written back to the grid only when checkAllRowOrder reports
        // a problem; otherwise the saved values are left as they are.
        if (!ruleOrderTool.checkAllRowOrder(getPageCache())) {
            ruleOrderTool.resetAllRowOrder(getPageCache());
            // 重写实体数据
            reWriteEntryOrder();
        }
    }

    /**
     * 重新写入所有行的序号
     */
    private void reWriteEntryOrder() {
        // The i-th entry of the tool's list is written to grid row i, so the list has to follow
        // grid row order with one entry per row.
        ArrayList<RuleOrder> ruleOrders = ruleOrderTool.getEntryRowList(getPageCache());
        int index = 0;
        for (RuleOrder ruleOrder : ruleOrders) {
            getModel().setValue("ruleorder", ruleOrder.getOrder(), index++);
        }
    }

    /**
     * 打开时，弹出规则设计页面
     */
    private void showRuleDesignTab(boolean isInsert) {
        // Opens a modal new-rule design page for the policy. The policy must have an app and a
        // scene, because their ids are read without null checks.
        DynamicObject policyDy = (DynamicObject) getModel().getValue("policy");

        // 增加子页面打开记录
        getPageCache().put("isOpenSubPage", "true");

        // 准备参数
        BillShowParameter fsp = new BillShowParameter();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        DynamicObject appDy = policyDy.getDynamicObject("bizappid");
        DynamicObject sceneDy = policyDy.getDynamicObject("scene");
        params.put("policyid", policyDy.getLong("id"));
        params.put("bizappid", appDy.getString("id"));
        params.put("scene", sceneDy.getLong("id"));
        params.put("policymode", policyDy.getString("policymode"));

        params.put("policyname", policyDy.getLocaleString("name").getLocaleValue());

        params.put("rule_design_edit", false);

        Set<String> ruleNumberSet = getAllRuleNumberSet();
        // The existing rule numbers and names go to the design page as JSON sets, or as an empty
        // string when the list has no rows.
        params.put("ruleNumberSet", ruleNumberSet.isEmpty() ? "" : SerializationUtils.toJsonString(ruleNumberSet));
        Set<String> ruleNameSet = getAllRuleNameSet();
        params.put("ruleNameSet", ruleNameSet.isEmpty() ? "" : SerializationUtils.toJsonString(ruleNameSet));

        // Kept in the cache so that fillRuleDesignEntryForNew knows, when the page closes, whether
        // to insert at the current row or append.
        getPageCache().put("isInsert", String.valueOf(isInsert));
        fsp.setCustomParams(params);
        fsp.setCloseCallBack(new CloseCallBack(this, "callBack_rule_page_new"));
        fsp.setFormId("brm_ruledesign");
        // The page id combines this page id and the policy id, so every new-rule page opened from
        // this list uses the same id.
        fsp.setPageId(getView().getPageId() + "_" + "page_id_new_rule" + "_" + policyDy.getLong("id"));
        fsp.setCaption(ResManager.loadKDString("新增规则", "RuleListPlugin_8", "hrmp-brm-formplugin", new Object[0]));
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(fsp);
    }

    /**
     * 获取已有规则编码集合
     */
    private Set<String> getAllRuleNumberSet() {
        // Collectors.toSet drops duplicates, so two rows with the same number give one entry.
        return getModel().getEntryEntity("entryrulelist").stream()
                .map(rule -> rule.getString("rulenumber")).collect(Collectors.toSet());
    }

    /**
     * 获取已有的规则名称集合
     */
    private Set<String> getAllRuleNameSet() {
        return getModel().getEntryEntity("entryrulelist").stream()
                .map(rule -> rule.getString("rulename")).collect(Collectors.toSet());
    }

    /**
     * 删除规则
     */
    private void handleDeleteRule() {
        // The callback id must match the one checked in confirmCallBack.
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("deleteRuleConfirmCallBack", this);
        getView().showConfirm(ResManager.loadKDString("删除规则后不可恢复，确认删除吗？",
                "RuleListPlugin_9", "hrmp-brm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmListener);
    }

    /**
     * 上移规则
     */
    private void moveEntryUp() {
        // Does nothing without a selection. The tool gets the current row index plus one; for
        // example row index 2 is passed as 3, and the grid is then rewritten from the tool.
        EntryGrid ruleEntry = this.getView().getControl("entryrulelist");
        if (ruleEntry.getSelectRows().length == 0) {
            return;
        }

        int currentRow = getModel().getEntryCurrentRowIndex("entryrulelist");
        // 上移元数据
        ruleOrderTool.moveUpRuleOrder(currentRow + 1, getPageCache());
        // 重写序号
        reWriteEntryOrder();
    }

    /**
     * 下移规则
     */
    private void moveEntryDown() {
        // Mirrors moveEntryUp but passes the current row index minus one; for example row index 2
        // is passed as 1.
        EntryGrid ruleEntry = this.getView().getControl("entryrulelist");
        if (ruleEntry.getSelectRows().length == 0) {
            return;
        }

        int currentRow = getModel().getEntryCurrentRowIndex("entryrulelist");
        // 下移元数据
        ruleOrderTool.moveDownRuleOrder(currentRow - 1, getPageCache());
        // 重写序号
        reWriteEntryOrder();
    }

    /**
     * 新增行赋值
     */
    private void fillRuleDesignEntryForNew(String ruleDesignStr, String filterCondition, String filterResult) {
        // Turns the cached design JSON into a row. For an insert, the new row takes the current
        // row's index and the rows below move down. Otherwise it is appended at the old row count,
        // so with three rows it lands at index 3.
        DynamicObject ruleDesignDy = DynamicObjectJsonSerializer.parseDynamicObjectJson(ruleDesignStr, "brm_ruledesign");
        int newIndex;
        IDataModel model = getModel();
        // 获取插入或新增标志
        if (Boolean.parseBoolean(getPageCache().get("isInsert"))) {
            // 取当前行的索引
            int currentRowIndex = model.getEntryCurrentRowIndex("entryrulelist");
            // 在当前行的位置插入新行
            model.insertEntryRow("entryrulelist", currentRowIndex);
            // 写数据
            setRuleEntryRow(ruleDesignDy, filterCondition, filterResult, currentRowIndex);
            // 处理新行序号
            handleInsertNewRowOrder(currentRowIndex);
            newIndex = currentRowIndex;
        } else {
            int count = model.getEntryRowCount("entryrulelist");
            model.batchCreateNewEntryRow("entryrulelist", 1);
            // 写数据
            setRuleEntryRow(ruleDesignDy, filterCondition, filterResult, count);
            // 处理新行序号
            handleNewRowOrder(count);
            newIndex = count;
        }
        
        // 策略未启用时，新行的规则启用字段设置为不可编辑
        DynamicObject policyDy = (DynamicObject) getModel().getValue("policy");
        // When the policy's enable value is 0, only the new row's enable cell is locked; existing
        // rows are not changed here.
        if ("0".equals(policyDy.getString("enable"))) {
            getView().setEnable(Boolean.FALSE, newIndex, "ruleenable");
        }
    }

    /**
     * 变更行赋值
     */
    private void fillRuleDesignEntryForEdit(String currentRuleNumber, String ruleDesignStr, String filterCondition, String filterResult) {
        // Finds the row whose rule number matches the callback and converts its 1-based seq to a
        // row index; for example seq 4 writes row 3. A row with that number must exist, because
        // get() is called on the search result.
        DynamicObject ruleDesignDy = DynamicObjectJsonSerializer.parseDynamicObjectJson(ruleDesignStr, "brm_ruledesign");
        IDataModel model = getModel();
        int seq = model.getEntryEntity("entryrulelist").stream()
                .filter(dy -> HRStringUtils.equals(currentRuleNumber, dy.getString("rulenumber"))).findFirst().get().getInt("seq");
        // 写数据
        setRuleEntryRow(ruleDesignDy, filterCondition, filterResult, seq - 1);
    }

    /**
     * Copies the design result into one grid row. The app is set by its id string, and both
     * previews use the design's own scene id.
     */
    private void setRuleEntryRow(DynamicObject ruleDesignDy, String filterCondition, String filterResult, int row) {
        getModel().setValue("rulenumber", ruleDesignDy.get("number"), row);
        getModel().setValue("rulename", ruleDesignDy.get("name"), row);
        getModel().setValue("ruledescription", ruleDesignDy.get("description"), row);
        getModel().setValue("ruleenable", ruleDesignDy.get("enable"), row);
        getModel().setValue("rulebizapp", ((DynamicObject) ruleDesignDy.get("bizApp")).getString("id"), row);
        getModel().setValue("rulescene", ruleDesignDy.get("scene"), row);
        getModel().setValue("templatenumber", ruleDesignDy.get("templatenumber"), row);
        getModel().setValue("filtercondition", filterCondition, row);
        getModel().setValue("filterresult", filterResult, row);
        getModel().setValue("conditionpreview", RulePreviewUtil.getConditionPreviewStr(filterCondition, ruleDesignDy.getLong("scene.id")), row);
        getModel().setValue("resultpreview", RulePreviewUtil.getResultPreviewStr(filterResult, ruleDesignDy.getLong("scene.id")), row);
        getModel().setValue("adminorg", ruleDesignDy.get("adminorg"), row);
    }

    /**
     * 新增行处理序号
     *
     * @param newRowIndex 新行索引
     */
    private void handleNewRowOrder(int newRowIndex) {
        // The tool gives back the order for the appended row, and that value is written into the
        // row's ruleorder field.
        int newRowOrder = ruleOrderTool.addNewRuleOrder(getModel().getEntryRowEntity("entryrulelist", newRowIndex), getPageCache());
        // 赋值
        getModel().setValue("ruleorder", newRowOrder, newRowIndex);
    }

    /**
     * 插入新行处理序号
     *
     * @param currentRowIndex 正在编辑的行
     */
    private void handleInsertNewRowOrder(int currentRowIndex) {
        // The tool is given both the insert index and the new row; the order it returns is written
        // to that row.
        int newRowOrder = ruleOrderTool.insertNewRuleOrder(currentRowIndex, getModel().getEntryRowEntity("entryrulelist", currentRowIndex), getPageCache());
        // 赋值
        getModel().setValue("ruleorder", newRowOrder, currentRowIndex);
    }

    /**
     * 打开编辑页面
     *
     * @param row 行号
     */
    private void showRuleDesignEditPage(int row) {
        // 增加子页面打开记录
        getPageCache().put("isOpenSubPage", "true");
        // 变更标志
        getPageCache().put("rule_design_edit", "true");
        // Opens a modal edit page for one rule. The page id and the callback id both include the
        // rule number, and closedCallBack reads it back from the callback id.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("brm_ruledesign");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传递参数
        parameter.setCustomParams(getRuleDesignEditParams(row));
        // 按规则编码区分页面
        String pageId = getView().getPageId() + "_" + getModel().getValue("rulenumber", row);
        parameter.setPageId(pageId);

        // 设置子页面回调关闭
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBack_rule_page_edit#" + getModel().getValue("rulenumber", row));
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * 将参数传给规则设计页面
     */
    private Map<String, Object> getRuleDesignEditParams(int row) {
        // The row's own number and name are taken out of the sets, so the design page gets only
        // the values of the other rows.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("pageState", getView().getPageCache().get("pageState"));
        params.put("id", getModel().getEntryEntity("entryrulelist").get(row).get("id"));
        DynamicObject policyDy = (DynamicObject) getModel().getValue("policy");
        params.put("policyid", policyDy.getLong("id"));
        String name = policyDy.getLocaleString("name").getLocaleValue();
        params.put("policyname", name);
        String number = (String) getModel().getValue("rulenumber", row);
        params.put("number", number);
        Set<String> ruleNumberSet = getAllRuleNumberSet();
        ruleNumberSet.remove(number);
        params.put("ruleNumberSet", ruleNumberSet.isEmpty() ? "" : SerializationUtils.toJsonString(ruleNumberSet));
        Set<String> ruleNameSet = getAllRuleNameSet();
        ruleNameSet.remove(String.valueOf(getModel().getValue("rulename", row)));
        params.put("ruleNameSet", ruleNameSet.isEmpty() ? "" : SerializationUtils.toJsonString(ruleNameSet));
        params.put("rule_design_edit", true);
        params.put("name", getModel().getValue("rulename", row));
        params.put("bizApp", ((DynamicObject) getModel().getValue("rulebizapp", row)).getString("id"));
        params.put("scene", ((DynamicObject) getModel().getValue("rulescene", row)).getLong("id"));
        params.put("policymode", policyDy.getString("policymode"));
        params.put("ruleorder", getModel().getValue("ruleorder", row));
        params.put("description", getModel().getValue("ruledescription", row));
        params.put("enable", getModel().getValue("ruleenable", row));
        params.put("filtercondition", getModel().getValue("filtercondition", row));
        params.put("filterresult", getModel().getValue("filterresult", row));
        // The admin organisations go to the design page as an array of the fbasedataid_id values
        // from the multi-select field.
        MulBasedataDynamicObjectCollection adminOrgColls = (MulBasedataDynamicObjectCollection) getModel()
                .getValue("adminorg", row);
        Object[] adminOrgList = adminOrgColls.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).toArray();
        params.put("adminorg", adminOrgList);
        return params;
    }

    /**
     * 判断规则配置页面是否都已关闭
     */
    private boolean validRuleConfigPageClose(BeforeDoOperationEventArgs args) {
        // 是否打开了规则设计页面
        String subPageStr = getPageCache().get("ruleListSubPages");
        // Uses the same check as beforeClosed, but reports through OperateLogUtil so the blocked
        // save is also logged.
        Set<String> subPages = HRStringUtils.isEmpty(subPageStr) ? Sets.newHashSetWithExpectedSize(16) :
                SerializationUtils.fromJsonString(subPageStr, Set.class);
        if (!subPages.isEmpty()) {
            OperateLogUtil.showErrorWriteLog(getView(), args, new MultiLangEnumBridge("请先保存或关闭所有规则配置页面。",
                    "RuleListPlugin_5", "hrmp-brm-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 删除行的序号处理
     **/
    private void handleDeleteRuleOrder(int[] selectedRows) {
        // Passes all selected indexes to the tool; it is called before the rows are deleted.
        ruleOrderTool.deleteRuleOrder(selectedRows, getPageCache());
    }

    /*
     * 设置页面的可编辑性
     * */
    private void setPageEdit(String pageStatus) {
        //根据页面状态设置单据状态
        if (HRStringUtils.equals(pageStatus, "view")) {
            //查看锁定
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        } else {
            ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
        }
    }

    @Override
    protected List<String> getUnCheckField() {
        // Adds policy_id and seq to the fields the parent class leaves unchecked.
        List<String> uncheckFieldList = super.getUnCheckField();
        uncheckFieldList.add("policy_id");
        uncheckFieldList.add("seq");
        return uncheckFieldList;
    }
}
