package com.zalsalin.voice.devicemanagement.common;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps observers by token and calls them with each event, in the order they were added. Several
 * observers may share a token; removing a token removes all of them. Observers are called outside
 * the lock, so one may remove itself.
 */
public class Observable<T> {

    private static final class Entry<T> {
        final Object mToken;
        final Observer<T> mObserver;

        Entry(Object token, Observer<T> observer) {
            mToken = token;
            mObserver = observer;
        }
    }

    private final List<Entry<T>> mEntries = new ArrayList<>();

    public void addObserver(@NonNull Object token, @NonNull Observer<T> observer) {
        Entry<T> entry = new Entry<>(Objects.requireNonNull(token), Objects.requireNonNull(observer));
        synchronized (mEntries) {
            mEntries.add(entry);
        }
    }

    public void removeObserver(@NonNull Object token) {
        Objects.requireNonNull(token);
        synchronized (mEntries) {
            for (int i = mEntries.size() - 1; i >= 0; i--) {
                if (mEntries.get(i).mToken == token) {
                    mEntries.remove(i);
                }
            }
        }
    }

    protected void removeAllObservers() {
        synchronized (mEntries) {
            mEntries.clear();
        }
    }

    protected boolean containsAnyObserver() {
        synchronized (mEntries) {
            return !mEntries.isEmpty();
        }
    }

    protected void notifyOnEvent(T event) {
        List<Entry<T>> entries;
        synchronized (mEntries) {
            entries = new ArrayList<>(mEntries);
        }
        for (Entry<T> entry : entries) {
            entry.mObserver.onEvent(event);
        }
    }
}
