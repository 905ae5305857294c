/*
 * Holds the audio manager, logger and broadcast receivers that the API-level helpers share, and
 * tracks the speakerphone state. The state is read once at construction and set directly by
 * setSpeakerphoneOn. While observed, it is read again from the audio manager after each
 * speakerphone broadcast, and stopObserve removes that receiver by token. getSpeakerphoneOnState
 * returns the cached value; dump prints it beside a fresh read so the two can be compared.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Helper class to share the AudioManager support between the supported API levels. It keeps the
 * speakerphone state, which a speakerphone broadcast refreshes while observed.
 */
public class OsAudioManagerHelperBase {

    private static final String TAG = "OsAudioManagerHelperBase";

    protected final Context mContext;
    protected final NLog mLog;
    protected final AudioManager mAudioManager;
    protected final IntentReceivers mIntentReceivers;

    /**
     * Cached value; volatile because the broadcast handler writes it on the executor's thread
     * while callers read it elsewhere.
     */
    private volatile boolean mSpeakerphoneOn;

    public OsAudioManagerHelperBase(@NonNull Context context, @NonNull NLog logger) {
        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(logger);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mIntentReceivers = new IntentReceivers(context);
        mSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
    }

    public void setSpeakerphoneOn(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
        // The cache takes the requested value at once rather than waiting for a broadcast.
        mSpeakerphoneOn = on;
    }

    public boolean getSpeakerphoneOnState() {
        return mSpeakerphoneOn;
    }

    /**
     * Reads the speakerphone state again each time it is reported changed, on the given executor.
     */
    public void observeSpeakerphoneState(@NonNull Object token, @NonNull Executor executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(executor);

        IntentReceivers.OnIntentReceivedListener handler = (intent, isInitialStickyBroadcast) -> {
            // The broadcast carries no state of its own, so the audio manager is asked again.
            mSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            mLog.i(TAG, "Speakerphone state changed. on=" + mSpeakerphoneOn);
        };
        mIntentReceivers.register(token, AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED, handler, executor);
    }

    public void stopObserve(@NonNull Object token) {
        Objects.requireNonNull(token);
        mIntentReceivers.unregister(token);
    }

    public String dump(String padding, String delim) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(padding).append("Speakerphone On State: ").append(mSpeakerphoneOn).append('\n');
        stringBuilder.append(padding).append("Is Speakerphone On: ").append(mAudioManager.isSpeakerphoneOn()).append('\n');

        return stringBuilder.toString();
    }
}
