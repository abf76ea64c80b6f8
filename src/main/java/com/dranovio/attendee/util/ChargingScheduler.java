/*
 * Runs one delayed task that depends on whether the device is on battery power. PowerReceiver
 * reads each battery-changed broadcast. It calls start() when the device is unplugged and
 * cancelPending() when it is plugged in. start() makes a one-thread daemon executor when needed
 * and schedules an ActivityFinisher for the held activity 15 seconds later, replacing any earlier
 * pending task. The static active flag gates start(). stop() cancels the pending task, clears the
 * flag and shuts the executor down; a later start() with the flag set builds a fresh executor.
 */
package com.dranovio.attendee.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ChargingScheduler {
    public static boolean active = false;

    private ScheduledExecutorService executor;
    /**
     * Holds the outstanding scheduled task, or null; start() and the plugged-in branch cancel it,
     * so a new schedule replaces the old one.
     */
    private ScheduledFuture<?> pendingTask = null;

    public final class PowerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // EXTRA_PLUGGED is 0 on battery and a positive source code when plugged in; a
                // missing extra yields -1, so such a broadcast counts as not charging and
                // schedules the task.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean charging = plugged > 0;

                // Schedule only while running on battery
                if (!charging) {
                    start();
                } else {
                    ChargingScheduler.this.cancelPending();
                }
            }
        }
    }

    public final PowerReceiver powerReceiver = new PowerReceiver();

    public final Activity activity;

    public ChargingScheduler(Activity activity) {
        this.activity = activity;
    }

    public static boolean isActive() {
        return active;
    }

    private void cancelPending() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    public final void start() {
        if (!active) {
            return;
        }

        cancelPending();
        try {
            // A shut-down executor rejects new work, so one left over from stop() is replaced
            // here.
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
            }
            int durationPerPoster = 15;
            // If scheduling is rejected, pendingTask stays null because cancelPending() already
            // cleared it.
            pendingTask = executor.schedule(new ActivityFinisher(activity), durationPerPoster, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {
        }
    }

    public final void stop() {
        cancelPending();
        active = false;
        if (executor != null) {
            executor.shutdown();
        }
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Daemon threads keep this executor from holding the JVM open.
            thread.setDaemon(true);
            return thread;
        }
    }
}
