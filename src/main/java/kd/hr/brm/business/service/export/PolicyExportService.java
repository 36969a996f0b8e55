package kd.hr.brm.business.service.export;

import java.util.List;
import java.util.Map;

/**
 * 策略导出
 */
public class PolicyExportService {

    public Map<String, List<String>> getExportTemplateHeadData() {
        throw new UnsupportedOperationException("TODO");
    }
}
