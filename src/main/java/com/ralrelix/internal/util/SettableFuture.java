/*
 * A Future whose state is guarded by its own monitor: get waits until done or cancelled, cancel
 * sets the flag and wakes every waiter with notifyAll.
 */
package com.ralrelix.internal.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SettableFuture<V> implements Future<V> {
    private V value;
    private boolean done;
    private boolean cancelled;

    @Override
    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling fails once done is set, so a finished result is never replaced by
        // cancellation.
        if (done) {
            return false;
        }
        cancelled = true;
        notifyAll();
        return true;
    }

    @Override
    public final synchronized V get() throws InterruptedException {
        // Loops because wait can return without a notify.
        while (!done && !cancelled) {
            wait();
        }
        if (done) {
            return value;
        } else if (cancelled) {
            throw new CancellationException();
        }
        return null;
    }

    @Override
    public final synchronized V get(long timeout, TimeUnit timeUnit) {
        final long absoluteTimeout;
        try
        {
            long millis = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
            absoluteTimeout = millis + System.currentTimeMillis();
            while (!done && !cancelled &&
            			System.currentTimeMillis() < absoluteTimeout) {
                // Math.max keeps the argument at least 1, because wait(0) waits with no limit and
                // a negative value throws.
                wait(Math.max(1, absoluteTimeout - System.currentTimeMillis()));
            }
        } catch (Throwable t) {
            // An InterruptedException from wait leaves here unchecked, since this method declares
            // no exceptions.
            sneakyThrow(t);
        }
        
        if (done) {
            return value;
        } else if (cancelled) {
            throw new CancellationException();
        }
        // Thrown undeclared; sneakyThrow always throws, so the return below only satisfies the
        // compiler.
        sneakyThrow(new TimeoutException());
        return null;
    }
    
    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked, so any Throwable is thrown as is.
        throw (T)t;
    }

    @Override
    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final synchronized boolean isDone() {
       return done;
    }
}
