/*
 * Groups child tasks into one. Each child's finish signal triggers validate(), which reports
 * progress and ends the group once every child has finished. Children added before start wait in a
 * pending list; children their owner has already started are only watched.
 */
package rs.lib.u;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.j.EventBase;
import rs.lib.j.EventListener;

/**
 * Runs several tasks as one. The group finishes when all its children have finished, with the
 * first child error if there was one. A running group accepts new children.
 */
public class LoadTaskGroup extends Task {
    /**
     * Copy-on-write, so an add() during validate()'s loop does not throw
     * ConcurrentModificationException.
     */
    private final List<Task> myChildren = new CopyOnWriteArrayList<>();
    private final List<Task> myToStart = new ArrayList<>();

    private EventListener onChildFinish = new EventListener() {
        // The listener is detached after a child's one finish, so a child that is started again no
        // longer drives the group.
        public void onEvent(EventBase e) {
            ((TaskEvent) e).getTask().onFinishSignal.remove(this);
            validate();
        }
    };

    /**
     * started tells that the task's owner has started it already; otherwise the group starts it.
     * A non-null label replaces the task's label.
     */
    public void add(Task task, boolean started, String label) {
        if (label != null) task.setLabel(label);
        myChildren.add(task);
        task.onFinishSignal.add(onChildFinish);
        if (started) return;
        if (isRunning()) {
            task.start();
        } else {
            myToStart.add(task);
        }
    }

    @Override
    protected void doStart() {
        List<Task> tasks = new ArrayList<>(myToStart);
        myToStart.clear();
        for (Task task : tasks) task.start();
        // Checks at once, so an empty group, or one whose children all finished during start, ends
        // here; an empty group reports progress 0 of 0 and finishes.
        validate();
    }

    private void validate() {
        // Finish events that arrive before the group starts or after it ends are ignored.
        if (!isRunning()) return;
        int finished = 0;
        for (Task task : myChildren) {
            if (task.isFinished()) finished++;
        }
        progress(finished, myChildren.size());
        if (finished < myChildren.size()) return;
        for (Task task : myChildren) {
            // The first child in add order with an error decides the group's error. Cancelled
            // children carry no error and count as successes.
            if (task.getError() != null) {
                errorFinish(task.getError());
                return;
            }
        }
        done();
    }
}
