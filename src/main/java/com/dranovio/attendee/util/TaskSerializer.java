/*
 * Runs bolts tasks one after another. Each enqueue() hands its starter a task that finishes after
 * every earlier queued task. It then records the new task together with the previous chain as the
 * tail that the next call waits on.
 */
package com.dranovio.attendee.util;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class TaskSerializer {
    private final Lock lock = new ReentrantLock();
    private bolts.Task<Void> lastTask;

    private bolts.Task<Void> chainAfterLast() {
        lock.lock();
        try {
            // continueWith completes whether the previous task succeeded, failed or was cancelled,
            // so one failure does not stop later tasks.
            final bolts.Task last = lastTask != null ? lastTask : bolts.Task.forResult((Object) null);
            return last.continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    return null;
                }
            });
        } finally {
            lock.unlock();
        }
    }

    public <T> bolts.Task<T> enqueue(bolts.Continuation<Void, bolts.Task<T>> taskStart) {
        lock.lock();
        try {
            bolts.Task<T> task;
            final bolts.Task last = lastTask != null ? lastTask : bolts.Task.forResult((Object) null);
            try {
                // chainAfterLast() takes the lock again, which a ReentrantLock allows on the same
                // thread.
                task = taskStart.then(chainAfterLast());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions from the starter are wrapped; in either case lastTask is left
                // unchanged.
                throw new RuntimeException(e);
            }
            lastTask = bolts.Task.whenAll(Arrays.asList(new bolts.Task<?>[]{last, task}));
            return task;
        } finally {
            lock.unlock();
        }
    }
}
