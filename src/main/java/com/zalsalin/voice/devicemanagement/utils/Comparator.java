package com.zalsalin.voice.devicemanagement.utils;

/**
 * Represents a high-order function to compare values for equality.
 */
public interface Comparator<T> {
    /**
     * Returns true if the values are equal.
     */
    boolean compare(T value, T other);
}
