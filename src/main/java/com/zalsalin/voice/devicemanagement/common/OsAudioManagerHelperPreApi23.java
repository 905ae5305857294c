package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;
import java.util.concurrent.Executor;

/** Helper class to manage the AudioManager support below API 23, through headset broadcasts. */
public class OsAudioManagerHelperPreApi23 extends OsAudioManagerHelperBase {

    private static final String TAG = "OsAudioManagerHelperPreApi23";

    public OsAudioManagerHelperPreApi23(@NonNull Context context, @NonNull NLog logger) {
        super(context, logger);
        mLog.i(TAG, "Creating Audio Manager Helper");
    }

    /**
     * Returns the state of the last headset plug broadcast, or null when there is none or it does
     * not parse.
     */
    @Nullable
    public WiredHeadsetPlugState getWiredHeadsetPlugState() {
        try {
            return WiredHeadsetPlugState.parse(mIntentReceivers.receive(Intent.ACTION_HEADSET_PLUG));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Each headset plug broadcast that parses goes to the observer; one that does not is dropped.
     */
    public void observeWiredHeadsetPlugState(@NonNull Object token,
                                             @NonNull Observer<WiredHeadsetPlugState> observer,
                                             @NonNull Executor executor) {
        Objects.requireNonNull(observer);

        IntentReceivers.OnIntentReceivedListener handler = (intent, isInitialStickyBroadcast) -> {
            WiredHeadsetPlugState state;
            try {
                state = WiredHeadsetPlugState.parse(intent);
            } catch (ParseException e) {
                return;
            }
            observer.onEvent(state);
        };
        mIntentReceivers.register(token, Intent.ACTION_HEADSET_PLUG, handler, executor);
    }
}
