/*
 * Defines the life cycle all loaders share. start() binds the task to a thread controller and
 * calls doStart(); later the subclass calls done() or errorFinish(), or an owner calls cancel(),
 * and all three lead to finish(), which runs on the task's thread. Progress reports take the same
 * route. The state flags are volatile, so worker threads read current values.
 */
package rs.lib.u;

import rs.lib.LoadError;
import rs.lib.Log;
import rs.lib.j.EventDispatcher;
import rs.lib.w.ThreadController;
import rs.lib.w.ThreadControllers;

/**
 * A unit of work with a life cycle: start() runs doStart(), and the task ends once, through done(),
 * errorFinish() or cancel(). The end runs doFinish() and then onFinishSignal on the task's thread
 * (setThread, or else the thread that called start()); an end called from another thread is
 * posted there. A later end call is ignored, so done() after errorFinish() does nothing. A task
 * may end inside start().
 */
public abstract class Task {
    /**
     * Shared counter behind getUin(); the first task gets 1.
     */
    private static int ourUinCounter = 0;

    public EventDispatcher onFinishSignal = new EventDispatcher();
    public EventDispatcher onProgressSignal = new EventDispatcher();
    protected String myName;
    protected String myLabel;
    protected ThreadController myThreadController;
    protected LoadError myError;
    /**
     * Unique within the process; used in the names of worker threads.
     */
    private final int myUin = ++ourUinCounter;
    private volatile boolean myIsRunning = false;
    private volatile boolean myIsFinished = false;
    private volatile boolean myIsCancelled = false;
    private long myStartMs;

    public void setThread(Thread thread) {
        myThreadController = ThreadControllers.get(thread);
    }

    /**
     * When doNeed() says the work is not needed, the task finishes at once without doStart() and
     * doFinish().
     */
    public void start() {
        // A second start while the task is running is ignored. A finished task can be started
        // again, which resets its error and flags.
        if (myIsRunning) return;
        // Bound once: a restart keeps the thread chosen the first time.
        if (myThreadController == null) myThreadController = ThreadControllers.get();
        myError = null;
        myIsCancelled = false;
        myIsFinished = false;
        myStartMs = System.currentTimeMillis();
        // The skip path does not set the running flag, so a later done() or cancel() finds the
        // task stopped and does nothing.
        if (!doNeed()) {
            myIsFinished = true;
            // Listeners get a finish with no error, and getError() returns null.
            onFinishSignal.dispatch(new TaskEvent("finish", this));
            return;
        }
        // The running flag is set before doStart(), so a subclass may end the task synchronously
        // inside it.
        myIsRunning = true;
        doStart();
    }

    public void cancel() {
        // Cancelling a task that is not running does nothing, because finish() returns early.
        finish(null, true);
    }

    protected void done() {
        finish(null, false);
    }

    protected void errorFinish(LoadError error) {
        finish(error, false);
    }

    protected void progress(final int progress, final int max) {
        runOnTaskThread(new Runnable() {
            public void run() {
                // Progress posted from a worker that arrives after the task has ended is dropped.
                if (!myIsRunning) return;
                TaskEvent e = new TaskEvent("progress", Task.this);
                e.progress = progress;
                e.max = max;
                onProgressSignal.dispatch(e);
            }
        });
    }

    private void finish(final LoadError error, final boolean cancelled) {
        runOnTaskThread(new Runnable() {
            public void run() {
                // This check makes the end happen once: of done(), errorFinish() and cancel(), the
                // first to run on the task's thread wins.
                if (!myIsRunning) return;
                myIsRunning = false;
                myIsFinished = true;
                myIsCancelled = cancelled;
                myError = error;
                TaskEvent e = new TaskEvent("finish", Task.this);
                // doFinish runs before the signal, so subclass cleanup is complete when listeners
                // see the task as finished.
                doFinish(e);
                onFinishSignal.dispatch(e);
            }
        });
    }

    /**
     * Runs r at once when called on the task's thread (or the task has none), else posts it there.
     */
    protected void runOnTaskThread(Runnable r) {
        ThreadController controller = myThreadController;
        // A null controller, as before the first start(), makes r run directly on the caller's
        // thread.
        if (controller == null || controller.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            // Posting makes an end from another thread asynchronous: isFinished() stays false on
            // the calling thread until the posted runnable runs.
            controller.invokeLater(r);
        }
    }

    protected boolean doNeed() {
        return true;
    }

    protected void doStart() {
    }

    protected void doFinish(TaskEvent e) {
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    public LoadError getError() {
        return myError;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public String getLabel() {
        return myLabel;
    }

    public void setLabel(String label) {
        myLabel = label;
    }

    public int getUin() {
        return myUin;
    }

    public long getStartMs() {
        return myStartMs;
    }

    public void log(String format, Object... args) {
        // Skipped entirely in release builds, including the argument formatting.
        if (Log.DEBUG) Log.debug(getClass().getSimpleName(), format, args);
    }
}
