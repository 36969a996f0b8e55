package kd.hr.brm.business.service.export;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 决策表导出：导入模板和导出任务
 */
public class DecisionTableExportService extends AbstractTask {

    public String getTemplateURL(List<DecisionConditionParamInfo> conditionParams, List<DecisionParamInfo> resultParams) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        throw new UnsupportedOperationException("TODO");
    }
}
