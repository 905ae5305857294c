/*
 * Turns a headset audio state broadcast into an immutable value holding one of three audio states.
 * parse checks for null and for the action before it reads the state extra, and the constructor is
 * private, so parse is the only way to build one.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.zalsalin.voice.devicemanagement.utils.ExtraUtils;

/**
 * The meaningful part of a {@link BluetoothHeadset#ACTION_AUDIO_STATE_CHANGED} broadcast.
 */
public final class BluetoothHeadsetAudioState {

    /** The headset audio states, with BluetoothHeadset's ids. */
    public enum State implements IntegerEnumerable {
        DISCONNECTED(BluetoothHeadset.STATE_AUDIO_DISCONNECTED),
        CONNECTING(BluetoothHeadset.STATE_AUDIO_CONNECTING),
        CONNECTED(BluetoothHeadset.STATE_AUDIO_CONNECTED);

        private final int mId;

        State(int id) {
            mId = id;
        }

        @Override
        public int getId() {
            return mId;
        }
    }

    private final State mState;

    private BluetoothHeadsetAudioState(State state) {
        mState = state;
    }

    /**
     * Another action, a missing state or an unknown state throws.
     */
    public static BluetoothHeadsetAudioState parse(Intent intent) throws ParseException {
        if (intent == null) {
            throw new ParseException("Null parameter");
        }
        // The action is checked first, so an intent of another kind is rejected before any extra
        // is read, even if it carries the same state extra.
        if (!BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
            throw new ParseException("Intent - missing action");
        }
        return new BluetoothHeadsetAudioState(
                ExtraUtils.getIntEnumExtras(intent, BluetoothProfile.EXTRA_STATE, State.class));
    }

    public State state() {
        return mState;
    }

    @Override
    public String toString() {
        return "BluetoothHeadsetAudioState{mState=" + mState + '}';
    }
}
