// Stand-in of the host platform: when a job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
