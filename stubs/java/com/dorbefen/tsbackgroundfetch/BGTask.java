// Stand-in for the background-fetch library's task (the host that delivers fetch events):
// the members the headless task calls, and a constructor for whoever plays the host.
package com.dorbefen.tsbackgroundfetch;

public class BGTask {
    private final String taskId;
    private final boolean timedOut;

    public BGTask(String taskId, boolean timedOut) {
        this.taskId = taskId;
        this.timedOut = timedOut;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean getTimedOut() {
        return timedOut;
    }
}
