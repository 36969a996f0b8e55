// Stand-in of the host platform: the state of a run task and the data it fed back.
package kd.bos.schedule.api;

public class TaskInfo {
    private boolean taskEnd;
    private String data;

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
