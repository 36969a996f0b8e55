// Stand-in of the host platform: the base of a job's task: it runs with the job's params and feeds
// data back to whoever dispatched the job.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
