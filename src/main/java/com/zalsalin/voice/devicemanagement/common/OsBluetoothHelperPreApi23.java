/*
 * Reports headset connection changes on Android versions before API 23, using the headset
 * connection-state broadcast rather than the audio device callback. Each parsed broadcast is
 * stored in the inherited mHeadsetConnectionState and then passed to the observer. stopObserve
 * relies on the base class to remove the handler by token and close the profile proxy.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/** Helper class to manage API level dependent bluetooth support. */
public class OsBluetoothHelperPreApi23 extends OsBluetoothHelperBase {

    private static final String TAG = "OsBluetoothHelperPreApi23";

    /**
     * Class constructor.
     *
     * @param context Context.
     * @param executor Executor.
     * @param logger NLog instance.
     */
    public OsBluetoothHelperPreApi23(
            @NonNull Context context, @NonNull ExecutorService executor, @NonNull NLog logger) {
        super(context, executor, logger);

        mLog.i(TAG, "Creating Bluetooth Helper");
    }

    public synchronized void observeBluetoothHeadsetConnectionState(
            @NonNull Object token,
            @NonNull Observer<BluetoothHeadsetConnectionState> onBluetoothHeadsetConnectionState,
            @NonNull ExecutorService executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(onBluetoothHeadsetConnectionState);
        Objects.requireNonNull(executor);

        if (!isSupported()) {
            return;
        }

        // Each call creates a new handler, and every handler writes the same shared field.
        IntentReceivers.OnIntentReceivedListener handler =
                (intent, isInitialStickyBroadcast) -> {
                    try {
                        // An intent that fails to parse leaves the stored state untouched and
                        // notifies no one. Storing before notifying lets dump show the same state
                        // the observer just received.
                        mHeadsetConnectionState = BluetoothHeadsetConnectionState.parse(intent);
                    } catch (ParseException e) {
                        return;
                    }
                    onBluetoothHeadsetConnectionState.onEvent(mHeadsetConnectionState);
                };

        mIntentReceivers.register(
                token, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, handler, executor);
    }

    @Override
    public synchronized void stopObserve(@NonNull Object token) {
        Objects.requireNonNull(token);
        // Only a null check is added before the base cleanup.
        super.stopObserve(token);
    }

    @Override
    public String dump(String padding, String delim) {
        return super.dump(padding, delim);
    }
}
