/*
 * Directions for pausing or resuming audio, each tied to a fixed integer id from 0 to 3 for
 * lookup.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.support.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.common.IntegerEnumerable;

/**
 * Audio route direction, for which we can pause or resume audio.
 */
public enum AudioRouteDirection implements IntegerEnumerable {
    NONE(0),
    INPUT(1),
    OUTPUT(2),
    INPUT_AND_OUTPUT(3);

    private final int mId;

    AudioRouteDirection(int id) {
        mId = id;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Nullable
    public static AudioRouteDirection findById(int rawValue) {
        // Lookup by raw id, with null passed as the default.
        return IntegerEnumerable.findById(rawValue, AudioRouteDirection.class, null);
    }

    @Override
    public String toString() {
        // Gives, for example, "INPUT(1)".
        return super.toString() + "(" + mId + ")";
    }
}
