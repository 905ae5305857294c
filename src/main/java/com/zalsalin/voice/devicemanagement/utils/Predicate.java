package com.zalsalin.voice.devicemanagement.utils;

/**
 * Represents a function which tests an element to see if it matches a given criteria by returning
 * a value of true when it does, and false otherwise.
 */
public interface Predicate<T> {
  /**
   * Tests {@code item} if it matches a given criteria by returning true/false.
   *
   * @param item an element of type T
   * @return true when the given item matches a criteria. false otherwise
   */
  boolean test(T item);
}
