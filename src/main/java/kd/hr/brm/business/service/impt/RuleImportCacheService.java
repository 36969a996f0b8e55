/*
 * Holds import data in process-wide static maps keyed by import log id, so separate calls can pass
 * decision-table head and body JSON and the correction set to one another. Callers put, read and
 * clear each entry themselves; nothing expires on its own.
 */
package kd.hr.brm.business.service.impt;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.brm.common.model.RuleImpCorrectData;

/**
 * 导入缓存：按导入日志id缓存决策表表头、表体，以及待矫正的基础资料
 */
public class RuleImportCacheService {

    /**
     * ConcurrentHashMap rejects nulls, so a null logId, or a null headInfo, dataInfo or correction
     * set, throws on put. A null logId also throws on get and remove.
     */
    private static final Map<String, String> DECISION_TAB_HEAD = new ConcurrentHashMap<>();
    private static final Map<String, String> DECISION_TAB_DATA = new ConcurrentHashMap<>();
    private static final Map<String, Set<RuleImpCorrectData>> CORRECT_DATA = new ConcurrentHashMap<>();

    /**
     * Head and body are stored as a pair under one log id. A second put for the same id replaces
     * both.
     */
    public static void putDecisionTabInfo(String logId, String headInfo, String dataInfo) {
        DECISION_TAB_HEAD.put(logId, headInfo);
        DECISION_TAB_DATA.put(logId, dataInfo);
    }

    public static String getDecisionTabHeadInfo(String logId) {
        return DECISION_TAB_HEAD.get(logId);
    }

    public static String getDecisionTabDataInfo(String logId) {
        return DECISION_TAB_DATA.get(logId);
    }

    /**
     * Removes the head together with the body, mirroring putDecisionTabInfo.
     */
    public static void clearDecisionTabDataInfo(String logId) {
        DECISION_TAB_HEAD.remove(logId);
        DECISION_TAB_DATA.remove(logId);
    }

    public static void putCorrectDataSet(String logId, Set<RuleImpCorrectData> correctDataSet) {
        CORRECT_DATA.put(logId, correctDataSet);
    }

    public static Set<RuleImpCorrectData> getCorrectDataSet(String logId) {
        return CORRECT_DATA.get(logId);
    }

    public static void clearCorrectDataSet(String logId) {
        CORRECT_DATA.remove(logId);
    }
}
