package com.zalsalin.voice.devicemanagement.utils;

/**
 * Represents a function which takes one argument and returns nothing.
 */
public interface Action<T> {
    /**
     * Used as the per-element callback by forEach, forEachIf, doForFirst and forLast in Utils.
     */
    void call(T item);
}
