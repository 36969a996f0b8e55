/*
 * Supplies the fixed header field lists for the policy export template, keyed by entity code.
 * brm_policy gets eight policy fields, and brm_rulelist gets the owning policy plus the rule
 * entry.
 */
package kd.hr.brm.business.service.export;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 策略导出
 */
public class PolicyExportService {

    /**
     * 导出模板各页签第一行的表头：页签名为“标题#实体编码”，按实体编码取表头；
     * 分录列“分录.字段”与基础资料列“字段.编码”“字段.名称”合为一项
     *
     * @return 实体编码 -> 表头标识
     */
    public Map<String, List<String>> getExportTemplateHeadData() {
        // A new map is built on every call. The lists come from Arrays.asList, so their size
        // cannot change.
        Map<String, List<String>> headMap = new HashMap<>(2);
        // 策略：编码、名称、类型、匹配模式、组织设置、场景、业务应用
        headMap.put("brm_policy", Arrays.asList("number", "name", "policytype", "policymode", "enableminfirst",
                "orgparam", "scene", "bizappid"));
        // 规则：所属策略编码，规则分录
        headMap.put("brm_rulelist", Arrays.asList("policy", "entryrulelist"));
        return headMap;
    }
}
