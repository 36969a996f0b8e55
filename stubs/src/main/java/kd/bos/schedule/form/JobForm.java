// Stand-in of the host platform: runs a job's task class with its params, then hands the close
// callback a map with "taskinfo" (a TaskInfo JSON whose data is what the task fed back) and that
// data's entries.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        Host.show(view, "job " + info.getCaption());
        AbstractTask task = (AbstractTask) TypesContainer.createInstance(info.getJobInfo().getTaskClassname());
        TaskInfo taskInfo = new TaskInfo();
        Map<String, Object> result = new HashMap<>();
        try {
            task.execute(RequestContext.get(), info.getJobInfo().getParams());
            taskInfo.setTaskEnd(true);
            taskInfo.setData(JSON.toJSONString(task.getCustomData()));
            result.putAll(task.getCustomData());
        } catch (RuntimeException e) {
            Host.show(view, "job failed: " + e.getMessage());
        }
        result.put("taskinfo", JSON.toJSONString(taskInfo));
        if (info.getCloseCallBack() != null) {
            ((AbstractFormPlugin) info.getCloseCallBack().getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(view, info.getCloseCallBack().getActionId(), result));
        }
    }
}
