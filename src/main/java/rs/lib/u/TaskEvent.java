/*
 * Event tied to the task that sent it. progress and max are filled only for progress events, such
 * as 3 of 5 children finished.
 */
package rs.lib.u;

import rs.lib.j.EventBase;

/**
 * Sent by a task: on progress (progress of max), on finish, and on launch (TaskLaunchEvent).
 */
public class TaskEvent extends EventBase {
    private final Task myTask;
    public int progress;
    public int max;

    protected TaskEvent(String type, Task task) {
        super(type);
        myTask = task;
    }

    public Task getTask() {
        return myTask;
    }
}
