package kd.hr.brm.business.service.impt;

import java.util.Set;

import kd.hr.brm.common.model.RuleImpCorrectData;

/**
 * 导入临时数据转正式数据
 */
public class TempToFormalService {

    public void notCorrect(Long logId) {
        throw new UnsupportedOperationException("TODO");
    }

    public void correct(Set<RuleImpCorrectData> correctDataSet, Long logId) {
        throw new UnsupportedOperationException("TODO");
    }
}
