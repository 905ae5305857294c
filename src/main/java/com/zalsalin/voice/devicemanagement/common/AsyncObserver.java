/*
 * Decouples an observer from the caller's thread: each event is wrapped in a named task and handed
 * to the executor, so onEvent returns at once and the wrapped observer runs later, on whatever
 * thread and in whatever order the executor chooses.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Hands each event to another observer on an executor.
 */
public class AsyncObserver<T> implements Observer<T> {

    private final String mName;
    private final Observer<T> mObserver;
    private final Executor mExecutor;

    public AsyncObserver(@NonNull String name, @NonNull Observer<T> observer, @NonNull Executor executor) {
        mName = Objects.requireNonNull(name);
        mObserver = Objects.requireNonNull(observer);
        mExecutor = Objects.requireNonNull(executor);
    }

    @Override
    public void onEvent(T event) {
        mExecutor.execute(Task.create(mName, () -> mObserver.onEvent(event)));
    }
}
