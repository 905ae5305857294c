/*
 * Reports wired headsets from the platform's audio device list, from API 23 on.
 * getWiredHeadsetPlugState scans the current devices once. observeWiredHeadsetPlugState registers
 * a device callback that turns each batch of added or removed devices into a plugged or unplugged
 * state and posts it to the observer's executor. Both paths share toPlugState, which picks the
 * wired output and input out of a device array. Only one callback is held at a time, and
 * stopObserve drops it along with the speakerphone receivers of the base class.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.Executor;

/** Helper class to manage the AudioManager support from API 23 on. */
public final class OsAudioManagerHelper extends OsAudioManagerHelperBase {

    private static final String TAG = "OsAudioManagerHelper";

    @Nullable
    private WiredDeviceCallback mAudioDeviceCallback = null;

    public OsAudioManagerHelper(@NonNull Context context, @NonNull NLog logger) {
        super(context, logger);
        mLog.i(TAG, "Creating Audio Manager Helper");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public AudioDeviceInfo[] getDevices() {
        return mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
    }

    /**
     * Returns the wired headset or headphones present now, or null when there is none.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable
    public WiredHeadsetPlugState getWiredHeadsetPlugState() {
        // Passes true because every device listed now is plugged in.
        return toPlugState(getDevices(), true);
    }

    /**
     * A headset may be listed as one device or as a separate output and input; the output decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Nullable
    private static WiredHeadsetPlugState toPlugState(AudioDeviceInfo[] devices, boolean isPlugged) {
        AudioDeviceInfo sinkDevice = null;
        AudioDeviceInfo sourceDevice = null;
        // When several wired outputs or inputs are listed, the last one of each kind in the array
        // wins.
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                // A device that is both sink and source counts as the sink, so a headset listed as
                // one device has no separate source.
                if (device.isSink()) {
                    sinkDevice = device;
                } else if (device.isSource()) {
                    sourceDevice = device;
                }
            }
        }
        // With only an input listed there is nothing to report, so a lone wired microphone gives
        // null.
        if (sinkDevice == null) {
            return null;
        }
        try {
            return sourceDevice == null
                    ? WiredHeadsetPlugState.parse(sinkDevice, isPlugged)
                    : WiredHeadsetPlugState.parse(sinkDevice, sourceDevice, isPlugged);
        } catch (ParseException e) {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private class WiredDeviceCallback extends AudioDeviceCallback {
        private final Observer<WiredHeadsetPlugState> mObserver;
        private final Executor mExecutor;
        /**
         * volatile since stop() and the platform callbacks may run on different threads.
         */
        private volatile boolean mStopped = false;

        WiredDeviceCallback(@NonNull Observer<WiredHeadsetPlugState> observer, @NonNull Executor executor) {
            mObserver = observer;
            mExecutor = executor;
        }

        public void stop() {
            mStopped = true;
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            post("OsAudioManagerHelper: onAudioDevicesAdded", toPlugState(addedDevices, true));
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            // Removed devices are passed with isPlugged false, so an unplug yields a state built
            // from the removed devices themselves.
            post("OsAudioManagerHelper: onAudioDevicesRemoved", toPlugState(removedDevices, false));
        }

        private void post(String taskName, WiredHeadsetPlugState state) {
            // A batch with no wired output is dropped, and the stop flag keeps a callback that was
            // replaced or unregistered from reaching the observer.
            if (state != null && !mStopped) {
                mExecutor.execute(Task.create(taskName, () -> mObserver.onEvent(state)));
            }
        }
    }

    /**
     * Wired devices added give the plugged state and removed ones the unplugged state, on the
     * executor. The platform first reports the devices already present as added.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void observeWiredHeadsetPlugState(@NonNull Object token,
                                             @NonNull Observer<WiredHeadsetPlugState> observer,
                                             @NonNull Executor executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(observer);
        Objects.requireNonNull(executor);

        // A new registration replaces the previous one, which is stopped and unregistered first.
        unregisterAudioDeviceCallback();
        mAudioDeviceCallback = new WiredDeviceCallback(observer, executor);
        // The handler is null, so callbacks arrive on the platform's default thread; post then
        // moves each state to the executor.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
    }

    @Override
    public synchronized void stopObserve(@NonNull Object token) {
        super.stopObserve(token);
        unregisterAudioDeviceCallback();
    }

    private void unregisterAudioDeviceCallback() {
        if (mAudioDeviceCallback != null) {
            // Stopped before it is unregistered, so a callback already under way is ignored once
            // it reaches post.
            mAudioDeviceCallback.stop();
            mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
            mAudioDeviceCallback = null;
        }
    }
}
