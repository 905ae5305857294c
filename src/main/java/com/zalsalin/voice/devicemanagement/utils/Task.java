/*
 * Wraps a named Runnable so that an Exception it throws is logged as a warning with the task name
 * and not passed up to the caller. Both name and runnable must be non-null.
 */
package com.zalsalin.voice.devicemanagement.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Objects;

public class Task implements Runnable {
    private static final String TAG = "Task";
    protected final String mName;
    protected final Runnable mRunnable;

    public static Task create(@NonNull String name, @NonNull Runnable runnable) {
        return new Task(name, runnable);
    }

    protected Task(@NonNull String name, @NonNull Runnable runnable) {
        mName = Objects.requireNonNull(name);
        mRunnable = Objects.requireNonNull(runnable);
    }

    @Override
    public void run() {
        // Only Exception is caught, so an Error thrown by the runnable still propagates.
        try {
            mRunnable.run();
        } catch (Exception e) {
            Log.w(TAG, "Task '" + mName + "' caught an exception.", e);
        }
    }
}
