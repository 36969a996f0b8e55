/*
 * Renders a read-only HTML view of a rule condition expression. afterBindData reads the
 * "conditions" JSON custom parameter, and an optional "comparisonOpt" JSON map of operator names,
 * from the form show parameter. getParamValues turns them into one row map per condition, escaping
 * each text with preventXss. The rows go into the "/template/expressView" Freemarker template, and
 * the output is set on the "htmlap" Html control.
 */
package kd.hr.brm.formplugin.web.customplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.control.Html;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.brm.business.web.RuleTransferService;
import kd.hr.brm.common.constants.RuleControlConstants;
import kd.hr.hbp.business.util.FreemarkerUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

public class ExpressViewPlugin extends HRCoreBaseList implements RuleControlConstants {

    private static final Log LOGGER = LogFactory.getLog(ExpressViewPlugin.class);

    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            FreemarkerUtil freemarkerUtil = RuleTransferService.getRuleTransferUtil();
            Map<String,Object> paramValues = getParamValues();
            // The template receives a map whose only key is "expresses". Any exception in building
            // or rendering is only logged, so the Html control keeps its previous content.
            String htmlStr = freemarkerUtil.process(paramValues, "/template/expressView");
            Html html = getView().getControl("htmlap");
            html.setConent(htmlStr);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Pairs conditionList and conditionExpressList by index, so the expression list must have at
     * least as many entries as the condition list. Each row holds leftBracket, param,
     * comparisonOpt, value, rightBracket and logic, and "br" on rows that close a top-level group.
     */
    private Map<String, Object> getParamValues() {
        Map<String,Object> paramValues = Maps.newHashMapWithExpectedSize(16);


        String conditions = (String)getView().getFormShowParameter().getCustomParam("conditions");
        String comparisonOpt = (String)getView().getFormShowParameter().getCustomParam("comparisonOpt");


        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();

        List<Map<String,Object>> paramList = Lists.newArrayListWithExpectedSize(16);

        // Counts the brackets still open after each row. For rows with brackets "(", none and ")",
        // the depth is 1, 1, 0, so only the third row gets "br". A row with both brackets nets
        // zero, as does a row with none at depth 0.
        int bracketDepth = 0;
        for (int i=0;i<conditionList.size();i++){
            Map<String,Object> param = Maps.newHashMapWithExpectedSize(16);
            param.put("leftBracket",preventXss(conditionExpressList.get(i).getLeftBracket()));
            param.put("param",preventXss(conditionList.get(i).getDisplayParam()));
            // When a comparisonOpt map is given, the operator's display text is looked up in it by
            // the operator key, and a missing key yields null. Without the map, the name comes
            // from RuleOperatorEnum.
            if (StringUtils.isNotEmpty(comparisonOpt)) {
                Map<String,String> optMap = (Map<String,String>)SerializationUtils.fromJsonString(comparisonOpt, Map.class);
                param.put("comparisonOpt",preventXss(optMap.get(conditionList.get(i).getOperators())));
            } else {
                param.put("comparisonOpt", preventXss(RuleOperatorEnum.getEnum(conditionList.get(i).getOperators()).getName()));
            }
            param.put("value",preventXss(conditionList.get(i).getDisplayValue()));
            param.put("rightBracket",preventXss(conditionExpressList.get(i).getRightBracket()));
            // A null logical stays null in the row. A value that trims to "and" takes resource
            // ExpressViewPlugin_0. Every other non-null value, including unknown ones, takes
            // ExpressViewPlugin_1.
            if (null == conditionExpressList.get(i).getLogical() ) {
                param.put("logic",null);
            } else {
                if ("and".equals(conditionExpressList.get(i).getLogical().trim())) {
                    param.put("logic",ResManager.loadKDString("并且", "ExpressViewPlugin_0", "hrmp-brm-formplugin", new Object[0]));
                } else {
                    param.put("logic",ResManager.loadKDString("或者", "ExpressViewPlugin_1", "hrmp-brm-formplugin", new Object[0]));
                }
            }

            if (HRStringUtils.isNotEmpty(conditionExpressList.get(i).getLeftBracket())) {
                bracketDepth++;
            }
            if (HRStringUtils.isNotEmpty(conditionExpressList.get(i).getRightBracket())) {
                bracketDepth--;
            }
            if (bracketDepth == 0) {
                param.put("br","true");
            }

            paramList.add(param);
        }

        paramValues.put("expresses",paramList);

        return paramValues;
    }

    /**
     * Null and empty input is returned unchanged; it is not turned into an empty string.
     */
    private String preventXss(String value){
        if (StringUtils.isEmpty(value)){
            return value;
        }
        // "&" is replaced first so the entities added by later replacements are not escaped again:
        // "<" becomes "&lt;", not "&amp;lt;".
        return value.replaceAll("&", "&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("'","&#39;").replaceAll("\"","&quot;");
    }
}
