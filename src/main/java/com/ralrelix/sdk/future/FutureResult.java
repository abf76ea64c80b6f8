package com.ralrelix.sdk.future;

import com.ralrelix.async.Future2;

/**
 * Single-use result slot: one thread blocks in awaitResult while another calls onResult or onError.
 */
public final class FutureResult<T> implements Future2<T> {
    private boolean done;
    private T result;
    private Exception error;

    public final synchronized T awaitResult() throws Exception {

        // The loop re-checks done, so a wakeup before completion waits again.
        while (!this.done) {
            this.wait();
        }

        // If onError ran before onResult, the error stays set and is still thrown.
        if (this.error != null) {
            throw this.error;
        }

        return this.result;
    }

    @Override
    public final synchronized void onResult(T value) {
        this.result = value;
        this.done = true;
        this.notifyAll();
    }

    @Override
    public final synchronized void onError(int statusCode, String errorMessage) {
        this.error = new Exception("Failed - status code: " + statusCode + "   error message: " + errorMessage);
        this.done = true;
        this.notifyAll();
    }
}
