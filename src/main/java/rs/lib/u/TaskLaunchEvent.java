/*
 * Task event of type "launch", built from any task.
 */
package rs.lib.u;

/**
 * Announces a task that has just been started.
 */
public class TaskLaunchEvent extends TaskEvent {
    public TaskLaunchEvent(Task task) {
        super("launch", task);
    }
}
