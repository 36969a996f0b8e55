/*
 * Drives a rule design page that is opened from a parent rule list page and reads everything it
 * needs from the show parameters. While binding, edit mode copies an existing rule's fields into
 * the model, and new mode takes only the app, scene and policy. The condition and result controls
 * are then pointed at the rule id or the policy id, and the page id is added to the parent's
 * "ruleListSubPages" cache set, which beforeClosed removes it from again. Save and submit are
 * checked first, then the controls' JSON is copied into "conditions" and "results". After a save,
 * the entity and both JSON strings are written into the parent page cache for the list to pick up.
 */
package kd.hr.brm.formplugin.web;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.controls.RuleResult;
import kd.bos.ext.hr.ruleengine.utils.IDStringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.brm.common.constants.RuleControlConstants;
import kd.hr.brm.common.tools.DynamicObjectJsonSerializer;
import kd.hr.brm.formplugin.util.OperateLogUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;

/**
 * 规则设计页，插件
 */
public class RuleConfigPlugin extends HRBaseDataCommonEdit implements RuleControlConstants {

    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation.
     */
    private static final String OP_SAVE = "saverule";
    private static final String OP_CLOSE = "closepage";

    private RuleCondition getRuleCondition() {
        return this.getControl("ruleconditionap");
    }

    private RuleResult getRuleResult() {
        return this.getControl("ruleresultap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change to ruledate is handled here; other fields fall through untouched.
        String key = e.getProperty().getName();
        if (HRStringUtils.equals("ruledate", key)) {
            // Only the first change-set entry is read, so one row's new value decides the date.
            Date newDate = (Date) e.getChangeSet()[0].getNewValue();
            // A change to null is ignored, and this includes the clearing done at the end of this
            // branch.
            if (null == newDate) {
                return;
            }
            // The format string is read from the page cache key "ruleDateFormat", so both controls
            // receive the same formatted text.
            String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
            String date = HRDateTimeUtils.format(newDate, dateFormat);
            this.getRuleCondition().setDate(date);
            this.getRuleResult().setDate(date);

            // 去除规则可用日期选择
            this.getModel().setValue("ruledate", null);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The caller must always pass rule_design_edit as a Boolean, because the cast unboxes it.
        boolean isEdit = (boolean) params.get("rule_design_edit");
        if (isEdit) {
            // An existing rule keeps its number, which also keys the parent cache entries written
            // after save.
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            // 标记是编辑规则
            getPageCache().put("rule_design_edit", "true");
            fillFieldsForEdit(params);

            // In view mode, name and description are also locked and buttonap1 is hidden.
            if (HRStringUtils.equals((String) params.get("pageState"), "view")) {
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().setEnable(Boolean.FALSE, new String[]{"name", "description"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"buttonap1"});
            }
        } else {
            // The new-rule branch reads the app from "bizappid", while fillFieldsForEdit reads it
            // from "bizApp".
            this.getModel().setValue("bizApp", params.get("bizappid"));
            this.getModel().setValue("scene", params.get("scene"));
            this.getModel().setValue("policy", params.get("policyid"));
        }
        this.getModel().setValue("policyname", params.get("policyname"));


        RuleCondition ruleCondition = this.getRuleCondition();
        RuleResult ruleResult = this.getRuleResult();

        // In edit mode, the id was just filled by fillFieldsForEdit; otherwise it is whatever the
        // model holds, which decides between rule and policy initialisation below.
        String ruleId = this.getModel().getValue("id").toString();

        // 已有规则按规则初始化控件，否则按策略初始化
        if (IDStringUtils.idNotEmpty(ruleId)) {
            ruleCondition.setRule(ruleId);
            ruleResult.setRule(ruleId);
        } else {
            // New rules need "policyid" in the parameters, since toString is called on it
            // directly.
            String policyId = params.get("policyid").toString();
            ruleCondition.setPolicy(policyId);
            ruleResult.setPolicy(policyId);
        }

        // Controls are given their saved JSON after the rule or policy is set on them.
        this.initControl(ruleCondition, (String) params.get("filtercondition"));
        this.initControl(ruleResult, (String) params.get("filterresult"));
        this.putPageIdIntoParentCache();

        // 最小组织优先时不预置条件行
        boolean isMinOrgFirst = this.isMinOrgFirst();
        // With minimum-org-first, the condition grid starts with no rows and may delete its last
        // row, and adminorg becomes visible and mandatory.
        if (isMinOrgFirst) {
            ruleCondition.setDefaultRows(0);
            ruleCondition.setShowDeleteOnlyOneRow(Boolean.TRUE);
        }
        this.initAdminOrg(isMinOrgFirst);
    }

    private void initAdminOrg(boolean isMinOrgFirst) {
        MulBasedataEdit mulBasedataEdit = getView().getControl("adminorg");
        mulBasedataEdit.setMustInput(isMinOrgFirst);
        getView().setVisible(isMinOrgFirst, "adminorg");
    }

    private boolean isMinOrgFirst() {
        // Policy is set in both branches of beforeBindData before this runs.
        DynamicObject policyDy = (DynamicObject) getModel().getValue("policy");
        return policyDy.getBoolean("enableminfirst");
    }

    /**
     * Gives a control its app and scene, and its JSON value when one is passed.
     */
    private void initControl(RuleControl ruleControl, String value) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // bizAppId starts empty, so "bizappid" is tried first and "bizApp" is used only when the
        // first key is absent.
        String bizAppId = "";
        if (StringUtils.isEmpty(bizAppId) && params.get("bizappid") != null) {
            bizAppId = params.get("bizappid").toString();
        }
        if (StringUtils.isEmpty(bizAppId) && params.get("bizApp") != null) {
            bizAppId = params.get("bizApp").toString();
        }
        ruleControl.setBizApp(bizAppId);
        ruleControl.setScene(params.get("scene").toString());
        // An empty or null value leaves the control with what setRule or setPolicy gave it.
        if (StringUtils.isNotEmpty(value)) {
            ruleControl.setValue(value);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Number is set again after binding so the edited rule shows its own code.
        boolean isEdit = (boolean) this.getView().getFormShowParameter().getCustomParam("rule_design_edit");
        if (isEdit) {
            this.getModel().setValue("number", this.getView().getFormShowParameter().getCustomParam("number"));
        }
        // A "0" in the parent's "policyEnable" cache forces both enable fields off and locks
        // ruleenable.
        if (HRStringUtils.equals("0", (String) getView().getParentView().getPageCache().get("policyEnable"))) {
            this.getModel().setValue("enable", "0");

            this.getModel().setValue("ruleenable", "0");
            this.getView().setEnable(Boolean.FALSE, new String[]{"ruleenable"});
        }
        String ruleCondition = (String) this.getView().getFormShowParameter().getCustomParam("filtercondition");
        String ruleResult = (String) this.getView().getFormShowParameter().getCustomParam("filterresult");
        // The original control JSON is kept so that validClose can tell whether the user edited
        // the controls.
        getPageCache().put("origin_rule_conditions", ruleCondition);
        getPageCache().put("origin_rule_results", ruleResult);
        // Clears the changed flag that the setValue calls during binding raised, so only user
        // edits count.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();
            if (OP_SAVE.equals(operateKey)
                    || "submit".equals(operateKey)) {
                // The parent must still be open, because afterDoOperation writes the saved rule
                // into its page cache.
                if (getView().getParentView() == null){
                    OperateLogUtil.showErrorWriteLog(getView(), args, new MultiLangEnumBridge("页面已失效，策略的规则列表页面已被关闭，请重新进入该页面。",
                            "RuleConfigPlugin_0", "hrmp-brm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                //行政组织必填
                DynamicObject policyDy = (DynamicObject)getModel().getValue("policy");
                // Admin org is required only when the policy has a non-empty orgparam, whether or
                // not the field is visible.
                String adminOrg = policyDy.getString("orgparam");
                MulBasedataDynamicObjectCollection adminOrgColls = (MulBasedataDynamicObjectCollection) getModel().getValue("adminorg");
                if(StringUtils.isNotEmpty(adminOrg) && (null == adminOrgColls || adminOrgColls.isEmpty())){
                    OperateLogUtil.showErrorWriteLog(getView(), args, new MultiLangEnumBridge("请填写行政组织。",
                            "RuleConfigPlugin_4", "hrmp-brm-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // validSave may cancel args without returning, so the two lines after it still
                // run.
                this.validSave(args);
                // Clears the flag raised by validSave's setValue calls on conditions and results.
                getModel().setDataChanged(false);
                // Copies the on-page ruleenable switch into the stored enable field.
                this.setEnableData();
            }else if (OP_CLOSE.equals(operateKey)) {
                this.validClose();
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only saverule is handled after the operation; submit writes nothing to the parent.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_SAVE)) {
            boolean isEdit = (boolean) this.getView().getFormShowParameter().getCustomParam("rule_design_edit");
            // needcallback marks that a save happened; beforeClosed removes it.
            getPageCache().put("needcallback", "true");
            IFormView parentView = this.getView().getParentView();
            // Three keys carry the saved entity, condition JSON and result JSON to the parent,
            // each suffixed by number in edit mode.
            parentView.getPageCache().put(getParentViewRuleDyKey(isEdit), DynamicObjectJsonSerializer.convertDynamicObjectToJson(this.getModel().getDataEntity()));
            parentView.getPageCache().put(getParentViewConditionKey(isEdit), (String) this.getModel().getValue("conditions"));
            parentView.getPageCache().put(getParentViewResultKey(isEdit), (String) this.getModel().getValue("results"));
        }
    }

    private String getParentViewRuleDyKey(boolean isEdit) {
        // Example: editing number "R001" gives "ruleConfigDy_R001", while a new rule uses plain
        // "ruleConfigDy", so edits of different rules don't overwrite each other.
        return isEdit ? "ruleConfigDy_" + getModel().getValue("number") : "ruleConfigDy";
    }

    private String getParentViewConditionKey(boolean isEdit) {
        return isEdit ? "conditionJson_" + getModel().getValue("number") : "conditionJson";
    }

    private String getParentViewResultKey(boolean isEdit) {
        return isEdit ? "resultJson_" + getModel().getValue("number") : "resultJson";
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getPageCache().remove("needcallback");
        getPageCache().remove("rule_design_edit");
        this.removePageIdFromParentCache();
    }

    /**
     * Reads the parent's JSON set of open design pages, creating an empty set when none is cached,
     * and adds this page id. Example: cached ["p1"] with this page "p2" becomes ["p1","p2"].
     */
    private void putPageIdIntoParentCache(){
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            String subPageStr = parentView.getPageCache().get("ruleListSubPages");
            Set<String> subPages = HRStringUtils.isEmpty(subPageStr) ? Sets.newHashSetWithExpectedSize(16):SerializationUtils.fromJsonString(subPageStr,Set.class);
            subPages.add(this.getView().getPageId());
            parentView.getPageCache().put("ruleListSubPages", SerializationUtils.toJsonString(subPages));
        }
    }

    /**
     * Mirror of putPageIdIntoParentCache; removing an id that isn't present leaves the set
     * unchanged.
     */
    private void removePageIdFromParentCache(){
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            String pageId = this.getView().getPageId();
            String subPageStr = parentView.getPageCache().get("ruleListSubPages");
            Set<String> subPages = HRStringUtils.isEmpty(subPageStr) ? Sets.newHashSetWithExpectedSize(16):SerializationUtils.fromJsonString(subPageStr,Set.class);
            subPages.remove(pageId);
            parentView.getPageCache().put("ruleListSubPages", SerializationUtils.toJsonString(subPages));
        }
    }

    private void validClose() {
        // The baselines come from afterBindData, because the model fields are not updated from the
        // controls until save.
        String originRuleCondition = getPageCache().get("origin_rule_conditions");
        String originRuleResult = getPageCache().get("origin_rule_results");

        String conditionJson = this.getRuleCondition().getValue();
        String resultJson = this.getRuleResult().getValue();

        // 控件值有改动时先写入再还原，使模型记录变更
        if (!HRStringUtils.equals(originRuleCondition, conditionJson)) {
            String old = (String) this.getModel().getValue("conditions");
            this.getModel().setValue("conditions", conditionJson);
            this.getModel().setValue("conditions", old);
        }
        if (!HRStringUtils.equals(originRuleResult, resultJson)) {
            String old = (String) this.getModel().getValue("results");
            this.getModel().setValue("results", resultJson);
            this.getModel().setValue("results", old);
        }
    }

    /**
     * Both checks run even if the first cancels, and the controls' JSON is then copied into the
     * model regardless.
     */
    private void validSave(BeforeDoOperationEventArgs args) {
        this.validNumber(args);
        this.validRepeat(args);
        this.getModel().setValue("conditions", this.getRuleCondition().getValue());
        this.getModel().setValue("results", this.getRuleResult().getValue());
    }

    private void validNumber(BeforeDoOperationEventArgs args) {
        // Allows one or more letters, digits or the characters _ - @ # $ % ^ & * [ ]. For example
        // "R_001" passes and "R 001" fails on the space.
        if (!Pattern.matches("^[a-zA-Z0-9_\\-@#$%^&*\\[\\]]+$", (String) this.getModel().getValue("number"))) {
            OperateLogUtil.showTipAndWriteLog(getView(), args, new MultiLangEnumBridge("规则编码不合法，请修改。",
                    "RuleConfigPlugin_1", "hrmp-brm-formplugin"));
            args.setCancel(true);
        }
    }

    private void validRepeat(BeforeDoOperationEventArgs args) {
        // Numbers already used under this policy come in as a JSON set, and a missing parameter
        // means no duplicates.
        String ruleNumberSetStr = (String) this.getView().getFormShowParameter().getCustomParams().get("ruleNumberSet");
        Set<String> ruleNumberSet = Sets.newHashSetWithExpectedSize(16);
        if(HRStringUtils.isNotEmpty(ruleNumberSetStr)){
            ruleNumberSet = SerializationUtils.fromJsonString(ruleNumberSetStr, Set.class);
        }
        String ruleNumber = (String) this.getModel().getValue("number");
        if (ruleNumberSet.contains(ruleNumber)) {
            OperateLogUtil.showTipAndWriteLog(getView(), args, new MultiLangEnumBridge("规则编码已存在，请修改。",
                    "RuleConfigPlugin_2", "hrmp-brm-formplugin"));
            args.setCancel(true);
            // After a duplicate number, the name check is skipped, so only one tip is shown.
            return;
        }

        String ruleNameSetStr = (String) this.getView().getFormShowParameter().getCustomParams().get("ruleNameSet");
        Set<String> ruleNameSet = Sets.newHashSetWithExpectedSize(16);
        if(HRStringUtils.isNotEmpty(ruleNameSetStr)){
            ruleNameSet = SerializationUtils.fromJsonString(ruleNameSetStr, Set.class);
        }
        // Names are compared by their current-locale text only.
        String ruleName = ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue();
        if(ruleNameSet.contains(ruleName)){
            OperateLogUtil.showTipAndWriteLog(getView(), args, new MultiLangEnumBridge("规则名称已存在，请修改。",
                    "RuleConfigPlugin_3", "hrmp-brm-formplugin"));
            args.setCancel(true);
        }
    }


    private void fillFieldsForEdit(Map<String, Object> params) {
        IDataModel model = this.getModel();
        model.setValue("id", params.get("id"));
        model.setValue("policy", params.get("policyid"));
        model.setValue("name", params.get("name"));
        model.setValue("bizApp", params.get("bizApp"));
        model.setValue("scene", params.get("scene"));
        model.setValue("description", params.get("description"));
        // The Boolean "enable" parameter becomes 1 or 0 for the ruleenable field.
        if ((boolean) params.get("enable")) {
            model.setValue("ruleenable", 1);
        } else {
            model.setValue("ruleenable", 0);
        }

        // String.valueOf turns a missing parameter into the text "null" instead of null.
        String conditionStr = String.valueOf(params.get("filtercondition"));
        model.setValue("conditions", conditionStr);

        String resultStr = String.valueOf(params.get("filterresult"));
        model.setValue("results", resultStr);

        if (null != params.get("adminorg")) {
            // The adminorg parameter must be a JSONArray, and its elements are passed to the
            // multi-basedata field as an array.
            JSONArray array = (JSONArray) params.get("adminorg");
            model.setValue("adminorg", array.toArray());
        }
    }

    private void setEnableData() {
        this.getModel().setValue("enable", this.getModel().getValue("ruleenable"));
    }

    @Override
    protected List<String> getUnCheckField() {
        List<String> uncheckFieldList = super.getUnCheckField();
        // ruledate only holds a value briefly, since propertyChanged clears it, so it is added to
        // the unchecked field list.
        uncheckFieldList.add("ruledate");
        return uncheckFieldList;
    }

}
