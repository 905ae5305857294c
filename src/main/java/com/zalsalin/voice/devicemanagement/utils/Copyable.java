package com.zalsalin.voice.devicemanagement.utils;

/**
 * Represents the ability to copy itself.
 */
public interface Copyable<T> {
    /**
     * Copies instance to a new instance of T.
     *
     * @return A copy of the instance.
     */
    T copy();
}
