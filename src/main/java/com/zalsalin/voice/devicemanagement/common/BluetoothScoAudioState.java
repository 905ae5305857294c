/*
 * Turns a SCO audio state broadcast into an immutable value: one of four SCO states, plus whether
 * the broadcast was the sticky one replayed at registration. The sticky flag is not inside the
 * intent, so the caller passes it in, in the form IntentReceivers' listener receives it. parse
 * checks for null and for the action before it reads the state.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Intent;
import android.media.AudioManager;

import com.zalsalin.voice.devicemanagement.utils.ExtraUtils;

/**
 * The meaningful part of an {@link AudioManager#ACTION_SCO_AUDIO_STATE_UPDATED} broadcast.
 */
public final class BluetoothScoAudioState {

    /** The SCO audio states, with AudioManager's ids. */
    public enum State implements IntegerEnumerable {
        /**
         * ERROR mirrors the platform's error state, so a reported error parses to a constant like
         * any other state.
         */
        ERROR(AudioManager.SCO_AUDIO_STATE_ERROR),
        DISCONNECTED(AudioManager.SCO_AUDIO_STATE_DISCONNECTED),
        CONNECTED(AudioManager.SCO_AUDIO_STATE_CONNECTED),
        CONNECTING(AudioManager.SCO_AUDIO_STATE_CONNECTING);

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
    /**
     * True when the value came from the sticky broadcast delivered at registration, which reports
     * a state that already held before observing started rather than a fresh change.
     */
    private final boolean mIsInitialStickyBroadcast;

    private BluetoothScoAudioState(State state, boolean isInitialStickyBroadcast) {
        mState = state;
        mIsInitialStickyBroadcast = isInitialStickyBroadcast;
    }

    /**
     * Another action, a missing state or an unknown state throws.
     */
    public static BluetoothScoAudioState parse(Intent intent, boolean isInitialStickyBroadcast) throws ParseException {
        if (intent == null) {
            throw new ParseException("Null parameter");
        }
        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            throw new ParseException("Intent - missing action");
        }
        State state = ExtraUtils.getIntEnumExtras(intent, AudioManager.EXTRA_SCO_AUDIO_STATE, State.class);
        return new BluetoothScoAudioState(state, isInitialStickyBroadcast);
    }

    public State state() {
        return mState;
    }

    public boolean isInitialStickyBroadcast() {
        return mIsInitialStickyBroadcast;
    }

    @Override
    public String toString() {
        return "BluetoothScoAudioState{" +
                "mState=" + mState + ", " +
                "mIsInitialStickyBroadcast=" + mIsInitialStickyBroadcast +
                '}';
    }
}
