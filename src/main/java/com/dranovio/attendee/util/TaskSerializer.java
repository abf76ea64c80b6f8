package com.dranovio.attendee.util;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each enqueue passes taskStart a value chained after lastTask. lastTask is then replaced with one
 * built from the previous last and the new task.
 */
public final class TaskSerializer {
    private final Lock lock = new ReentrantLock();
    private a.j<Void> lastTask;

    /**
     * enqueue already holds the lock when it calls this. ReentrantLock allows the same thread to
     * take it again.
     */
    private a.j<Void> chainAfterLast() {
        lock.lock();
        try {
            final a.j last = lastTask != null ? lastTask : a.j.a((Object) null);
            return last.a(new a.h() {
                @Override
                public Object a(a.j task) {
                    return null;
                }
            });
        } finally {
            lock.unlock();
        }
    }

    public <T> a.j<T> enqueue(a.h<Void, a.j<T>> taskStart) {
        // Held across taskStart, so two callers cannot chain onto the same lastTask.
        lock.lock();
        try {
            a.j<T> task;
            final a.j last = lastTask != null ? lastTask : a.j.a((Object) null);
            try {
                task = taskStart.a(chainAfterLast());
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions are wrapped. On any exception lastTask stays unchanged.
                throw new RuntimeException(e);
            }
            lastTask = a.j.a(Arrays.asList(new a.j<?>[]{last, task}));
            return task;
        } finally {
            lock.unlock();
        }
    }
}
