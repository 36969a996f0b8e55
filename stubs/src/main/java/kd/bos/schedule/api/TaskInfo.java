// Stand-in of the host platform: the state of a run task and the data it fed back.
package kd.bos.schedule.api;

public class TaskInfo {
    private String jobId;
    private boolean taskEnd;
    private String data;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
