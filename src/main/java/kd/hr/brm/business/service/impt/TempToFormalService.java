/*
 * Turns the staged policy and rule rows of one import log into real brm_policy and brm_rulelist
 * records, resolving scene, business app and admin org codes to ids along the way. The correction
 * set is empty when every code matched, and baseDataId checks it before doing any lookup. Every
 * policy and its rule list are built in memory first. Only then are they saved, each policy
 * followed by its rule list, and afterwards the log's staged rows are deleted.
 */
package kd.hr.brm.business.service.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.common.model.RuleImpCorrectData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 导入临时数据转正式数据
 */
public class TempToFormalService {

    /**
     * 基础资料全部匹配，临时数据直接转为策略与规则
     */
    public void notCorrect(Long logId) {
        toFormal(logId, Collections.emptySet());
    }

    /**
     * 按矫正结果替换未匹配的基础资料后，临时数据转为策略与规则
     */
    public void correct(Set<RuleImpCorrectData> correctDataSet, Long logId) {
        toFormal(logId, correctDataSet);
    }

    private void toFormal(Long logId, Set<RuleImpCorrectData> correctDataSet) {
        QFilter[] logFilter = {new QFilter("logid", "=", logId)};
        DynamicObject[] policyTmps = new HRBaseServiceHelper(PolicyImportServiceHelper.POLICY_TMP)
                .loadDynamicObjectArray(logFilter);
        // No staged policies for the log means its temporary data is gone or never existed, so the
        // user is asked to import again.
        if (policyTmps.length == 0) {
            throw new KDBizException(ResManager.loadKDString("导入数据已失效，请重新导入。", "TempToFormalService_0",
                    "hrmp-brm-business"));
        }
        DynamicObject[] ruleTmps = new HRBaseServiceHelper(PolicyImportServiceHelper.RULE_TMP)
                .loadDynamicObjectArray(logFilter);
        HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy");
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("brm_rulelist");
        // 先全部转换，有一处不能转换则都不保存
        List<DynamicObject[]> formals = new ArrayList<>(policyTmps.length);
        // Because every policy is built before anything is saved, a duplicate code or an unmatched
        // base data code stops the import with nothing written.
        for (DynamicObject policyTmp : policyTmps) {
            String number = policyTmp.getString("number");
            // A policy code that already exists in brm_policy aborts the whole import, not just
            // this policy.
            if (policyHelper.queryOne("id", new QFilter[]{new QFilter("number", "=", number)}) != null) {
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("策略编码%s已存在。",
                        "TempToFormalService_1", "hrmp-brm-business"), number));
            }
            DynamicObject policy = policyHelper.generateEmptyDynamicObject();
            for (String field : PolicyImportServiceHelper.POLICY_FIELDS) {
                policy.set(field, policyTmp.get(field));
            }
            // Scene and business app ids are resolved once per policy and reused on every rule of
            // that policy.
            Object sceneId = baseDataId("brm_scene", policyTmp.getString("scene"), correctDataSet);
            Object bizAppId = baseDataId("bos_devportal_bizapp", policyTmp.getString("bizappid"), correctDataSet);
            policy.set("scene", sceneId);
            policy.set("bizappid", bizAppId);
            // Imported policies are always created enabled, with the current user as creator and
            // the current time as create time.
            policy.set("enable", "1");
            policy.set("creator", RequestContext.get().getCurrUserId());
            policy.set("createtime", new Date());
            DynamicObject ruleList = ruleHelper.generateEmptyDynamicObject();
            DynamicObjectCollection rules = ruleList.getDynamicObjectCollection("entryrulelist");
            for (DynamicObject ruleTmp : ruleTmps) {
                // A staged rule joins a policy when its policy field equals the policy code. A
                // rule whose code matches no staged policy is never attached to any policy.
                if (!number.equals(ruleTmp.getString("policy"))) {
                    continue;
                }
                DynamicObject rule = rules.addNew();
                for (String field : PolicyImportServiceHelper.RULE_FIELDS) {
                    rule.set(field, ruleTmp.get(field));
                }
                rule.set("rulescene", sceneId);
                rule.set("rulebizapp", bizAppId);
                DynamicObjectCollection adminOrgs = rule.getDynamicObjectCollection("adminorg");
                // adminorg holds comma-separated org codes. Example: "A01, ,B02" adds entries for
                // A01 and B02, because blank pieces are skipped after trimming.
                for (String orgNumber : ruleTmp.getString("adminorg").split(",")) {
                    if (HRStringUtils.isNotEmpty(orgNumber.trim())) {
                        adminOrgs.addNew().set("fbasedataid_id", baseDataId("haos_adminorghr", orgNumber.trim(), correctDataSet));
                    }
                }
            }
            formals.add(new DynamicObject[]{policy, ruleList});
        }
        for (DynamicObject[] formal : formals) {
            // 规则列表与策略同id
            Object policyId = policyHelper.saveOne(formal[0]);
            formal[1].set("id", policyId);
            formal[1].set("policy", policyId);
            ruleHelper.saveOne(formal[1]);
        }
        // Staged rows are deleted only after every save has returned. An exception earlier in the
        // method leaves them in place.
        new PolicyImportServiceHelper().clearAllTmpData(logId);
    }

    /**
     * 基础资料id：先取矫正结果（行政组织矫正后id在adminOrgId），否则按编码匹配
     */
    private Object baseDataId(String entityNum, String number, Set<RuleImpCorrectData> correctDataSet) {
        // Corrections are matched on entity code plus imported code, the same pair
        // RuleImpCorrectData uses for equality.
        for (RuleImpCorrectData data : correctDataSet) {
            if (entityNum.equals(data.getEntityNum()) && number.equals(data.getImportNumber())) {
                // For admin orgs the id is taken from adminOrgId; every other entity uses
                // currentId.
                return data.isAdminOrg() ? data.getAdminOrgId() : data.getCurrentId();
            }
        }
        // Without a correction, the code is looked up directly. If that lookup finds nothing, the
        // import stops and asks the user to correct the code first.
        DynamicObject row = PolicyImportServiceHelper.queryBaseData(entityNum, number);
        if (row == null) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("基础资料编码%s匹配失败，请矫正后再导入。",
                    "TempToFormalService_2", "hrmp-brm-business"), number));
        }
        return row.get("id");
    }
}
