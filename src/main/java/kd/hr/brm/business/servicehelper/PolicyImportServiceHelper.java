package kd.hr.brm.business.servicehelper;

/**
 * 策略导入服务
 */
public class PolicyImportServiceHelper {

    public void clearAllTmpData(Long logId) {
        throw new UnsupportedOperationException("TODO");
    }
}
