/*
 * Turns each data row of a decision-table template into a DecisionTableBodyInfo, using the head
 * JSON and scene id the caller sets beforehand. importSheet skips the title and header rows and
 * reads each remaining row through readRow and getValueMap. Any row whose cell raises
 * KDBizException is logged as a failure. Rows collect in bodyInfoList across all sheets.
 * afterImport caches the head and the whole body under the import log id only if no row failed.
 */
package kd.hr.brm.formplugin.web.imt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.impt.RuleImportCacheService;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.formplugin.web.EnumInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 决策表导入插件：按页面表头把模板的数据行读为决策表表体，表头与表体按导入日志id放入导入缓存
 */
public class DecisionTableImportPlugin extends BatchImportPlugin {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Scene whose parameter entries supply the dropdown items for enum cells; it must be set
     * before import.
     */
    private Long sceneId;
    /**
     * Head JSON that fixes the column layout. It is parsed once per sheet and cached unchanged
     * after import.
     */
    private String tableHeadStr;
    private final List<DecisionTableBodyInfo> bodyInfoList = new ArrayList<>();
    /**
     * Set by any failed row in any sheet, which suppresses caching of the whole body.
     */
    private boolean hasFailed;

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public void setTableHeadStr(String tableHeadStr) {
        this.tableHeadStr = tableHeadStr;
    }

    @Override
    protected void importSheet(String sheetName, List<SheetHandler.ParsedRow> rows, ImportLogger logger) {
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(tableHeadStr, DecisionTableHeadInfo.class);
        for (SheetHandler.ParsedRow row : rows) {
            // 第0行为标题，第1行为表头，第2行开始才是数据行
            if (row.getRowNum() <= 1 || row.isEmpty()) {
                continue;
            }
            // Only KDBizException becomes a row failure; any other exception propagates out of
            // importSheet.
            try {
                bodyInfoList.add(readRow(row.getData(), headInfo));
                logger.success();
            } catch (KDBizException e) {
                hasFailed = true;
                logger.fail(row.getRowNum(), e.getMessage());
            }
        }
    }

    @Override
    protected void afterImport() {
        // 有失败行时导入页面不回填决策表，无需缓存
        if (!hasFailed) {
            // Head and body are stored as two separate JSON strings under the log id.
            RuleImportCacheService.putDecisionTabInfo(String.valueOf(ctx.getLogId()), tableHeadStr,
                SerializationUtils.toJsonString(bodyInfoList));
        }
    }

    /**
     * 读一行：条件参数依次在前，结果参数紧随其后，值按参数的index存放
     */
    private DecisionTableBodyInfo readRow(Map<Integer, String> rowData, DecisionTableHeadInfo headInfo) {
        DecisionTableBodyInfo bodyInfo = new DecisionTableBodyInfo();
        List<DecisionConditionParamInfo> conditionParams = headInfo.getConditionParams();
        // i survives the loop, so once it equals the number of condition params, result j is read
        // from column i + j. With two conditions, the first result is column 2.
        int i = 0;
        for (; i < conditionParams.size(); i++) {
            DecisionConditionParamInfo param = conditionParams.get(i);
            // 未配置比较符的条件只显示参数名称
            Map<String, String> optMap = param.getOpt() == null ? Collections.emptyMap() : param.getOpt();
            // A missing opt map gives a null operator, so getValueMap takes no null-check shortcut
            // and splits only when the param is multiple.
            String opt = optMap.get("value");
            String text = rowData.get(i);
            // 管理组织条件在模板中标为必填
            if (param.isMinOrgFirst() && StringUtils.isBlank(text)) {
                // Failing here rejects the whole row before any value is read.
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%s：必填。", "DecisionTableImportPlugin_0",
                    "hrmp-brm-formplugin"), param.getName()));
            }
            Map<String, String> map = getValueMap(param, opt, text, "sceneinputparams");
            // With an operator, the label joins the name and the operator title: 员工组织 and 等于或下级
            // give 员工组织【等于或下级】. Without an operator, the label is the bare name.
            map.put("displayCondition", opt == null ? param.getName() : String.format("%s【%s】", param.getName(), optMap.get("name")));
            map.put("opt", opt);
            map.put("isMinOrgFirst", String.valueOf(param.isMinOrgFirst()));
            // Values are keyed by the param's own index, not its column position, so column order
            // and keys can differ.
            bodyInfo.getConditionValue().put(String.valueOf(param.getIndex()), map);
        }
        List<DecisionParamInfo> resultParams = headInfo.getResultParams();
        for (int j = 0; j < resultParams.size(); j++) {
            DecisionParamInfo param = resultParams.get(j);
            // Results pass a null operator, so they never take the null-check shortcut or the IN
            // split; only multiple params are split.
            bodyInfo.getResultValue().put(String.valueOf(param.getIndex()),
                getValueMap(param, null, rowData.get(i + j), "sceneoutputparams"));
        }
        return bodyInfo;
    }

    /**
     * 单元格的值：按参数类型取值，读不出时抛出原因
     */
    private Map<String, String> getValueMap(DecisionParamInfo param, String opt, String text, String entryKey) {
        // Every key starts as an empty string, so consumers find the full set even for blank
        // cells.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(12);
        map.put("type", param.getType());
        map.put("value", "");
        map.put("displayValue", "");
        map.put("objectId", "");
        map.put("objectNumber", "");
        map.put("dateFormat", "");
        // 为空、不为空的条件不取值
        if (StringUtils.isBlank(text) || HRStringUtils.equals(opt, RuleOperatorEnum.IS_NULL.getValue())
            || HRStringUtils.equals(opt, RuleOperatorEnum.IS_NOT_NULL.getValue())) {
            return map;
        }
        // 多选参数及“在列表中”“不在列表中”的值以逗号分隔
        boolean isList = param.isMultiple() || HRStringUtils.equals(opt, RuleOperatorEnum.IN.getValue())
            || HRStringUtils.equals(opt, RuleOperatorEnum.NOT_IN.getValue());
        // Splits on ASCII or full-width commas and their surrounding spaces, so " A , B，C "
        // becomes [A, B, C]; a single value is only trimmed.
        List<String> texts = isList ? Arrays.asList(text.trim().split("\\s*[,，]\\s*"))
            : Collections.singletonList(text.trim());
        List<String> values = Lists.newArrayListWithExpectedSize(texts.size());
        List<String> displayValues = Lists.newArrayListWithExpectedSize(texts.size());
        String type = param.getType();
        if (HRStringUtils.equals(type, ParamTypeEnum.BASEDATA.getValue())
            || HRStringUtils.equals(type, ParamTypeEnum.DYNAMICOBJECT.getValue())) {
            // 基础资料按编码匹配，有版本的取当前版本
            for (String number : texts) {
                // One lookup per code; the first unknown code fails the whole row.
                DynamicObject row = PolicyImportServiceHelper.queryBaseData(param.getData(), number);
                if (row == null) {
                    throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%1$s：编码为“%2$s”的数据不存在。",
                        "DecisionTableImportPlugin_1", "hrmp-brm-formplugin"), param.getName(), number));
                }
                values.add(row.getString("id"));
                displayValues.add(row.getString("name"));
            }
            // objectId holds the found ids and objectNumber the codes as typed, both comma-joined
            // in the same order, while displayValue gets the names.
            map.put("objectId", String.join(",", values));
            map.put("objectNumber", String.join(",", texts));
        } else if (HRStringUtils.equals(type, ParamTypeEnum.ENUM.getValue())) {
            // 下拉项按标题或值匹配
            List<EnumInfo> enumList = getEnumList(param.getNumber(), entryKey);
            for (String item : texts) {
                // The first item whose title or value equals the text wins, so either form in the
                // sheet stores the value and shows the title.
                EnumInfo enumInfo = enumList.stream()
                    .filter(e -> item.equals(e.getName()) || item.equals(e.getValue())).findFirst()
                    .orElseThrow(() -> new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%1$s：下拉项“%2$s”不存在。",
                        "DecisionTableImportPlugin_2", "hrmp-brm-formplugin"), param.getName(), item)));
                values.add(enumInfo.getValue());
                displayValues.add(enumInfo.getName());
            }
        } else if (HRStringUtils.equals(type, ParamTypeEnum.DATE.getValue())) {
            // A param without a date format falls back to yyyy-MM-dd. The same format is written
            // to dateFormat, so the value and its format agree.
            String dateFormat = StringUtils.isEmpty(param.getDateFormat()) ? DEFAULT_DATE_FORMAT : param.getDateFormat();
            for (String item : texts) {
                try {
                    // Parsing then re-formatting stores the date in the param's own format. An
                    // IllegalArgumentException from either step becomes a row error naming that
                    // format.
                    values.add(HRDateTimeUtils.format(HRDateTimeUtils.parseDate(item, dateFormat), dateFormat));
                } catch (IllegalArgumentException e) {
                    throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%1$s：日期“%2$s”不符合格式%3$s。",
                        "DecisionTableImportPlugin_3", "hrmp-brm-formplugin"), param.getName(), item, dateFormat));
                }
            }
            displayValues = values;
            map.put("dateFormat", dateFormat);
        } else {
            // Other types keep the trimmed texts as both value and display.
            values = texts;
            displayValues = texts;
        }
        // For dates this joins the same list twice, because displayValues points at values.
        map.put("value", String.join(",", values));
        map.put("displayValue", String.join(",", displayValues));
        return map;
    }

    /**
     * 场景中该参数的下拉项
     */
    private List<EnumInfo> getEnumList(String paramNumber, String entryKey) {
        // Looks up sceneId. A missing scene, or a param without combofield, yields an empty list,
        // so every enum text in that column fails.
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadDynamicObject(new QFilter("id", "=", sceneId));
        if (scene != null) {
            // entryKey picks the input or the output parameter entry, so a condition and a result
            // with the same number can carry different items.
            for (DynamicObject sceneParam : scene.getDynamicObjectCollection(entryKey)) {
                if (HRStringUtils.equals(paramNumber, sceneParam.getString("number"))
                    && StringUtils.isNotEmpty(sceneParam.getString("combofield"))) {
                    return SerializationUtils.fromJsonStringToList(sceneParam.getString("combofield"), EnumInfo.class);
                }
            }
        }
        return Collections.emptyList();
    }
}
