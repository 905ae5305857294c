/*
 * Each constant holds a fixed integer id returned by getId. findById turns an id back into its
 * constant and may return null.
 */
package com.zalsalin.voice.devicemanagement.mode;

import android.support.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.common.IntegerEnumerable;

/**
 * Enum for Audio Mode which mirrors the Android constants.
 */
public enum AudioMode implements IntegerEnumerable {
  INVALID(-2),
  CURRENT(-1),
  NORMAL(0),
  RINGTONE(1),
  IN_CALL(2),
  IN_COMMUNICATION(3);

  private final int mId;

  AudioMode(int id) {
    mId = id;
  }

  @Override
  public int getId() {
    return mId;
  }

  @Nullable
  public static AudioMode findById(int id) {
    return IntegerEnumerable.findById(id, AudioMode.class, null);
  }

  @Override
  public String toString() {
    // Adds the id after the name, so IN_CALL prints as IN_CALL(2).
    return super.toString() + "(" + mId + ")";
  }
}
