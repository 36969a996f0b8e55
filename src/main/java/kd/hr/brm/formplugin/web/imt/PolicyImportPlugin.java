/*
 * Stages policy and rule rows from an import workbook into temporary entities tied to the import
 * log, routing by the entity code after '#' in the sheet name. Policy rows must be processed
 * first. Each saved policy code is remembered in policyNumbers, and a rule row is rejected unless
 * its policy code is there. Base-data codes that match nothing do not fail a row. They are kept in
 * correctDataSet, which afterImport caches under the log id.
 */
package kd.hr.brm.formplugin.web.imt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.brm.business.service.impt.RuleImportCacheService;
import kd.hr.brm.business.servicehelper.PolicyImportServiceHelper;
import kd.hr.brm.common.model.RuleImpCorrectData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 策略导入插件：策略页签与规则页签的数据行（第三行起）写为导入日志的临时数据，
 * 匹配不到的基础资料编码记为待矫正数据
 */
public class PolicyImportPlugin extends BatchImportPlugin {

    /**
     * Prefix of the rule-entry column keys in the header row.
     */
    private static final String ENTRY = "entryrulelist.";
    /** 本次导入成功的策略编码 */
    private final Set<String> policyNumbers = new HashSet<>();
    /** 待矫正的基础资料 */
    private final Set<RuleImpCorrectData> correctDataSet = new LinkedHashSet<>();

    @Override
    protected void importSheet(String sheetName, List<SheetHandler.ParsedRow> rows, ImportLogger logger) {
        // "Policy # brm_policy" yields brm_policy. A name with no '#' is used whole, because
        // indexOf returns -1 and the substring starts at 0.
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        // 第一行为表头标识
        Map<Integer, String> heads = rows.get(0).getData();
        for (SheetHandler.ParsedRow row : rows) {
            // Row 0 holds the field keys and row 1 is skipped as well, so data starts at the third
            // row.
            if (row.getRowNum() < 2 || row.isEmpty()) {
                continue;
            }
            Map<String, String> values = new HashMap<>();
            // Cells are renamed from column index to header key: column 0 under header "number"
            // becomes values["number"].
            row.getData().forEach((col, text) -> values.put(heads.get(col), text.trim()));
            // Every sheet other than brm_policy is treated as rules.
            String reason = "brm_policy".equals(entityNum) ? importPolicy(values) : importRule(values);
            if (reason == null) {
                logger.success();
            } else {
                logger.fail(row.getRowNum(), reason);
            }
        }
    }

    @Override
    protected void afterImport() {
        if (!correctDataSet.isEmpty()) {
            RuleImportCacheService.putCorrectDataSet(ctx.getLogId().toString(), correctDataSet);
        }
    }

    /**
     * 策略行写为临时数据
     *
     * @return 失败原因，成功为null
     */
    private String importPolicy(Map<String, String> values) {
        String reason = checkRequired(values, "number", "name", "scene.number", "bizappid.number");
        if (reason != null) {
            return reason;
        }
        String number = values.get("number");
        // Rejects a code repeated within this import as well as one already stored in brm_policy.
        if (policyNumbers.contains(number)
                || QueryServiceHelper.exists("brm_policy", new QFilter[]{new QFilter("number", "=", number)})) {
            return String.format(Locale.ROOT, ResManager.loadKDString("策略编码%s已存在。", "PolicyImportPlugin_1",
                    "hrmp-brm-formplugin"), number);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PolicyImportServiceHelper.POLICY_TMP);
        DynamicObject tmp = helper.generateEmptyDynamicObject();
        tmp.set("logid", ctx.getLogId());
        for (String field : PolicyImportServiceHelper.POLICY_FIELDS) {
            tmp.set(field, values.get(field));
        }
        // Scene and app are stored as the typed codes even when unmatched; the mismatch is only
        // recorded for correction.
        tmp.set("scene", checkBaseData("brm_scene", values.get("scene.number"), values.get("scene.name"), false));
        tmp.set("bizappid", checkBaseData("bos_devportal_bizapp", values.get("bizappid.number"),
                values.get("bizappid.name"), false));
        helper.saveOne(tmp);
        // Recorded only after a successful save, so rule rows of a rejected policy fail too.
        policyNumbers.add(number);
        return null;
    }

    /**
     * 规则行写为临时数据，所属策略须在本次导入中
     *
     * @return 失败原因，成功为null
     */
    private String importRule(Map<String, String> values) {
        String reason = checkRequired(values, "policy", ENTRY + "rulenumber", ENTRY + "rulename", ENTRY + "ruleorder");
        if (reason != null) {
            return reason;
        }
        if (!policyNumbers.contains(values.get("policy"))) {
            return String.format(Locale.ROOT, ResManager.loadKDString("策略%s不在本次导入的策略中。", "PolicyImportPlugin_2",
                    "hrmp-brm-formplugin"), values.get("policy"));
        }
        // Digits only: "10" passes, while "-1" and "1.5" are rejected.
        if (!values.get(ENTRY + "ruleorder").matches("\\d+")) {
            return ResManager.loadKDString("规则顺序须为整数。", "PolicyImportPlugin_3", "hrmp-brm-formplugin");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PolicyImportServiceHelper.RULE_TMP);
        DynamicObject tmp = helper.generateEmptyDynamicObject();
        tmp.set("logid", ctx.getLogId());
        tmp.set("policy", values.get("policy"));
        for (String field : PolicyImportServiceHelper.RULE_FIELDS) {
            // Rule fields come from the entry-prefixed columns.
            tmp.set(field, values.get(ENTRY + field));
        }
        // 行政组织：编码、名称均以逗号分隔
        String orgNumbers = values.getOrDefault(ENTRY + "adminorg.number", "");
        // Names pair with codes by position. A missing name becomes empty, and blank codes are
        // skipped.
        String[] orgNames = values.getOrDefault(ENTRY + "adminorg.name", "").split(",");
        String[] numbers = orgNumbers.split(",");
        for (int i = 0; i < numbers.length; i++) {
            if (HRStringUtils.isNotEmpty(numbers[i].trim())) {
                checkBaseData("haos_adminorghr", numbers[i].trim(), i < orgNames.length ? orgNames[i].trim() : "", true);
            }
        }
        // The raw comma-joined code text is stored, not the trimmed codes.
        tmp.set("adminorg", orgNumbers);
        helper.saveOne(tmp);
        return null;
    }

    /**
     * Returns a message built from the first empty key in argument order, such as
     * entryrulelist.rulenumber, or null when all keys have values.
     */
    private String checkRequired(Map<String, String> values, String... keys) {
        for (String key : keys) {
            if (HRStringUtils.isEmpty(values.get(key))) {
                return String.format(Locale.ROOT, ResManager.loadKDString("%s不能为空。", "PolicyImportPlugin_0",
                        "hrmp-brm-formplugin"), key);
            }
        }
        return null;
    }

    /**
     * 基础资料编码匹配不到时记为待矫正数据
     *
     * @return 导入的编码
     */
    private String checkBaseData(String entityNum, String number, String name, boolean adminOrg) {
        // A failed lookup never rejects the row; the same code is returned either way.
        if (PolicyImportServiceHelper.queryBaseData(entityNum, number) == null) {
            RuleImpCorrectData data = new RuleImpCorrectData();
            data.setEntityNum(entityNum);
            data.setImportNumber(number);
            data.setImportName(name);
            // adminOrg is true only for the rule rows' organization codes.
            data.setAdminOrg(adminOrg);
            correctDataSet.add(data);
        }
        return number;
    }
}
