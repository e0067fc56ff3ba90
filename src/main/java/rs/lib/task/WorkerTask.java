/*
 * Moves a task's work off its thread: doStart() spawns a named thread that runs doRun() and then
 * ends the task.
 */
package rs.lib.task;

import rs.lib.LoadError;
import rs.lib.Log;
import rs.lib.u.Task;

/**
 * Runs doRun() on a new worker thread. The task then finishes back on its own thread; an exception
 * thrown by doRun() becomes the task's error.
 */
public abstract class WorkerTask extends Task {

    protected abstract void doRun();

    @Override
    protected void doStart() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    doRun();
                } catch (RuntimeException e) {
                    Log.exception(e);
                    errorFinish(new LoadError(e));
                    return;
                }
                // done() called from the worker is posted by Task to the task's thread, so finish
                // listeners run there and not on the worker.
                done();
            }
        }, "WorkerTask " + getUin()).start();
    }
}
