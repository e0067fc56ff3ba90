/*
 * Robolectric tests of the Task life cycle. They cover a single finish signal on the main thread,
 * errors, cancellation, WorkerTask running off the main thread, and LoadTaskGroup. TestTask lets a
 * test end a task by hand: end records an optional error and then calls done. listen attaches a
 * finish listener that checks the event names the task and logs whether it ran on the main thread.
 * idleUntilFinished is shared with JsonLoadTaskTest for tasks that finish from another thread.
 */
package rs.lib.u;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.LoadError;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.task.WorkerTask;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final List<String> myLog = new ArrayList<>();

    private class TestTask extends Task {
        @Override
        protected void doFinish(TaskEvent e) {
            myLog.add("doFinish");
        }

        void end(LoadError error) {
            // The error is recorded before done; the test below expects a single finish that keeps
            // the error.
            if (error != null) errorFinish(error);
            done();
        }
    }

    private void listen(final Task task) {
        task.onFinishSignal.add(new EventListener() {
            public void onEvent(EventBase e) {
                assertSame(task, ((TaskEvent) e).getTask());
                myLog.add("finish " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            }
        });
    }

    public static void idleUntilFinished(Task task) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep followed by idling the main looper, about 5 seconds.
        // The sleep lets the background thread progress, and idle runs whatever it posted to the
        // main thread.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task did not finish", task.isFinished());
    }

    @Test
    public void workerRunsOffMainThreadAndFinishesOnIt() throws Exception {
        final Thread[] runThread = new Thread[1];
        WorkerTask task = new WorkerTask() {
            protected void doRun() {
                runThread[0] = Thread.currentThread();
            }
        };
        listen(task);
        task.start();
        idleUntilFinished(task);
        // doRun ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), runThread[0]);
        // There is exactly one finish, and it runs on the main thread.
        assertEquals("[finish true]", myLog.toString());
        assertNull(task.getError());
        assertFalse(task.isRunning());
    }

    @Test
    public void workerExceptionBecomesError() throws Exception {
        WorkerTask task = new WorkerTask() {
            protected void doRun() {
                throw new IllegalStateException("broken");
            }
        };
        task.start();
        idleUntilFinished(task);
        // The thrown exception's class name becomes the error id, and nothing escapes start.
        assertEquals("java.lang.IllegalStateException", task.getError().getId());
    }

    @Test
    public void errorThenDoneFinishesOnceWithTheError() {
        TestTask task = new TestTask();
        listen(task);
        task.start();
        task.end(new LoadError("noConnection", "No connection"));
        // doFinish runs before the finishSignal listeners.
        assertEquals("[doFinish, finish true]", myLog.toString());
        assertEquals("noConnection", task.getError().getId());
        // Finishing with an error is not a cancellation.
        assertFalse(task.isCancelled());
    }

    @Test
    public void cancelFiresFinishAndLaterDoneIsIgnored() {
        TestTask task = new TestTask();
        listen(task);
        task.start();
        assertTrue(task.isRunning());
        task.cancel();
        task.end(null);
        // The later end is ignored, so the log still holds only one doFinish and one finish.
        assertEquals("[doFinish, finish true]", myLog.toString());
        assertTrue(task.isCancelled());
        // A cancel records no error.
        assertNull(task.getError());
    }

    @Test
    public void groupFinishesWhenAllChildrenFinishAndTakesNewChildrenWhileRunning() {
        TestTask a = new TestTask();
        TestTask b = new TestTask();
        a.start();
        LoadTaskGroup group = new LoadTaskGroup();
        listen(group);
        // a was started before being added with true; b, added with false and the label "B", is
        // started by group.start.
        group.add(a, true, null);
        group.add(b, false, "B");
        group.start();
        assertTrue(b.isRunning());
        assertEquals("B", b.getLabel());
        a.end(null);
        TestTask c = new TestTask();
        // A child added while the group runs is started at once.
        group.add(c, false, null);
        assertTrue(c.isRunning());
        b.end(new LoadError("x", "failed"));
        // b's error does not end the group while c is still running.
        assertTrue(group.isRunning());
        c.end(null);
        assertFalse(group.isRunning());
        // The group reports the failed child's error.
        assertEquals("x", group.getError().getId());
        // contains, not equals, because the children's doFinish entries are in the same log.
        assertTrue(myLog.contains("finish true"));
    }

    @Test
    public void groupOfFinishedTasksFinishesInsideStart() {
        TestTask a = new TestTask();
        a.start();
        a.end(null);
        LoadTaskGroup group = new LoadTaskGroup();
        group.add(a, true, null);
        group.start();
        // Every child had already finished, so the group finishes inside start without any idling.
        assertTrue(group.isFinished());
        assertNull(group.getError());
    }
}
