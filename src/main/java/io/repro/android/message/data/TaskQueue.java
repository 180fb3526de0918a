/*
 * Waiting items sit in a list guarded by the queue's monitor, and a single-thread executor runs
 * them. Each submit of a new task posts one runNext, which takes the best item waiting at that
 * moment, not necessarily the one just added. A submit that matches an existing task posts
 * nothing.
 */
package io.repro.android.message.data;

import io.repro.android.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs tasks one at a time on a background thread, the highest priority first and in submission
 * order within a priority. A task that is the same as one still waiting or running shares that
 * one's Future.
 */
class TaskQueue<T> {

    /**
     * Lower ordinal wins, so HIGHEST (0) runs before LOWEST (1).
     */
    enum Priority {
        HIGHEST, LOWEST
    }

    interface Task {
        Object call();

        boolean isSameAs(Task other);

        void cancel();
    }

    private final ExecutorService executor =
            NumberUtils.newExecutor("io.repro.android.message.data.TaskQueue");
    private final List<Item> waiting = new ArrayList<>();
    private Item running;

    /**
     * Cancelling the Future also removes the task from the queue and cancels the task itself.
     */
    private class Item extends FutureTask<T> {
        final Task task;
        final Priority priority;

        Item(final Task task, Priority priority) {
            super(new Callable<T>() {
                @SuppressWarnings("unchecked")
                @Override
                public T call() {
                    return (T) task.call();
                }
            });
            this.task = task;
            this.priority = priority;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Passing false means a running task is never interrupted. A done or already-cancelled
            // item returns false, so task.cancel runs at most once through this path.
            if (!super.cancel(false)) {
                return false;
            }
            synchronized (TaskQueue.this) {
                waiting.remove(this);
            }
            task.cancel();
            return true;
        }
    }

    synchronized Future<T> submit(Task task, Priority priority) {
        // A cancelled running item is not shared, so a resubmit after cancelling gets a fresh
        // item.
        if (running != null && !running.isCancelled() && running.task.isSameAs(task)) {
            return running;
        }
        for (Item item : waiting) {
            if (item.task.isSameAs(task)) {
                return item;
            }
        }
        Item item = new Item(task, priority);
        waiting.add(item);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runNext();
            }
        });
        return item;
    }

    private void runNext() {
        Item next = null;
        synchronized (this) {
            for (Item item : waiting) {
                // Strict less-than keeps the earliest item of equal priority, so waiting [A
                // LOWEST, B HIGHEST, C HIGHEST] runs B first.
                if (next == null || item.priority.ordinal() < next.priority.ordinal()) {
                    next = item;
                }
            }
            // An item cancelled before its turn leaves a runNext with nothing to take.
            if (next == null) {
                return;
            }
            waiting.remove(next);
            running = next;
        }
        // Runs outside the lock, so submit and cancel are not blocked while a task works. A
        // cancelled FutureTask does nothing here.
        next.run();
        synchronized (this) {
            running = null;
        }
    }
}
