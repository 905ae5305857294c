/*
 * Tracks a Bluetooth SCO headset through the platform's audio device list on API 23 and later, on
 * top of the broadcast and profile handling it inherits from the base helper. getBluetoothDevice
 * takes a one-off snapshot of the device list. observeBluetoothHeadsetConnectionState registers an
 * AudioDeviceCallback that pairs an SCO input with an SCO output and posts connected or
 * disconnected states to the caller's executor. Both paths write the inherited
 * mHeadsetConnectionState, which the base dump prints. Only one device callback is registered at a
 * time, and a new observe call or stopObserve stops and unregisters it.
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
import java.util.concurrent.ExecutorService;

/** Helper class to manage API level dependent bluetooth support. */
public final class OsBluetoothHelper extends OsBluetoothHelperBase {

    private static final String TAG = "OsBluetoothHelper";

    /**
     * Class constructor.
     *
     * @param context Context.
     * @param executor Executor.
     * @param logger NLog instance.
     */
    public OsBluetoothHelper(@NonNull Context context, @NonNull ExecutorService executor, @NonNull NLog logger) {
        super(context, executor, logger);

        mLog.i(TAG, "Creating Bluetooth Helper");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public BluetoothHeadsetConnectionState getBluetoothDevice() {
        // GET_DEVICES_ALL lists inputs and outputs together, so one scan can find both the SCO
        // input and the SCO output.
        AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        AudioDeviceInfo sinkDevice = null;
        AudioDeviceInfo sourceDevice = null;

        // Returns as soon as an SCO source and an SCO sink have both been seen. For example, with
        // the list [speaker, SCO sink, SCO source] it returns at the third entry. If the scan ends
        // without both, null is returned and the stored state is left as it was.
        for (AudioDeviceInfo audioDev : devices) {
            int type = audioDev.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                if (audioDev.isSource()) {
                    sourceDevice = audioDev;
                }
                if (audioDev.isSink()) {
                    sinkDevice = audioDev;
                }
                if (sourceDevice != null && sinkDevice != null) {
                    // The new state is also stored in the shared field, so dump shows the last
                    // headset found.
                    mHeadsetConnectionState =
                            new BluetoothHeadsetConnectionState(sinkDevice, sourceDevice,
                                    BluetoothHeadsetConnectionState.State.CONNECTED,
                                    BluetoothHeadsetConnectionState.State.DISCONNECTED);

                    return mHeadsetConnectionState;
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private class BluetoothAudioDeviceCallback extends AudioDeviceCallback {
        Observer<BluetoothHeadsetConnectionState> mObserver;
        /**
         * The found and removed devices persist across callbacks, so a sink reported in one call
         * and a source in a later call still form a pair.
         */
        AudioDeviceInfo mSinkDevice = null;
        AudioDeviceInfo mSourceDevice = null;
        AudioDeviceInfo mRemovedSinkDevice = null;
        AudioDeviceInfo mRemovedSourceDevice = null;
        private Executor mExecutor;
        private boolean mStopped;

        BluetoothAudioDeviceCallback(
                @NonNull Observer<BluetoothHeadsetConnectionState> onBluetoothHeadsetConnectionState,
                @NonNull Executor executor) {
            mObserver = onBluetoothHeadsetConnectionState;
            mExecutor = executor;
            mStopped = false;
        }

        /**
         * Only blocks new tasks; tasks already handed to the executor still run.
         */
        public void stop() {
            mStopped = true;
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Once both SCO halves are known, each further SCO device in an added batch replaces
            // its half and posts another connected event.
            for (AudioDeviceInfo audioDev : addedDevices) {
                int type = audioDev.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    if (audioDev.isSource()) {
                        mSourceDevice = audioDev;
                    }
                    if (audioDev.isSink()) {
                        mSinkDevice = audioDev;
                    }

                    if (mSourceDevice != null && mSinkDevice != null) {
                        mHeadsetConnectionState =
                                new BluetoothHeadsetConnectionState(mSinkDevice, mSourceDevice,
                                        BluetoothHeadsetConnectionState.State.CONNECTED,
                                        BluetoothHeadsetConnectionState.State.DISCONNECTED);

                        String taskName = "OsBluetoothHelper: onAudioDevicesAdded";
                        // The lambda reads the outer mHeadsetConnectionState when the executor
                        // runs it, so it reports whatever state is current at that moment.
                        Runnable runnable = () -> mObserver.onEvent(mHeadsetConnectionState);
                        if (!mStopped) {
                            mExecutor.execute(Task.create(taskName, runnable));
                        }
                    }
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo audioDev : removedDevices) {
                if (audioDev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    if (audioDev.isSource()) {
                        mRemovedSourceDevice = audioDev;
                    }
                    if (audioDev.isSink()) {
                        mRemovedSinkDevice = audioDev;
                    }

                    // A disconnect is reported only when both removed halves have been seen. The
                    // state holds the removed devices, with the two State values swapped from the
                    // connected case.
                    if (mRemovedSourceDevice != null && mRemovedSinkDevice != null) {
                        mHeadsetConnectionState =
                                new BluetoothHeadsetConnectionState(mRemovedSinkDevice, mRemovedSourceDevice,
                                        BluetoothHeadsetConnectionState.State.DISCONNECTED,
                                        BluetoothHeadsetConnectionState.State.CONNECTED);

                        // Clearing all four fields lets the next connection start a fresh pairing.
                        mSinkDevice = null;
                        mSourceDevice = null;
                        mRemovedSinkDevice = null;
                        mRemovedSourceDevice = null;

                        String taskName = "OsBluetoothHelper: onAudioDevicesRemoved";
                        Runnable runnable = () -> mObserver.onEvent(mHeadsetConnectionState);
                        if (!mStopped) {
                            mExecutor.execute(Task.create(taskName, runnable));
                        }

                    }
                }
            }
        }
    }

    /**
     * Callback currently registered with the audio manager; null until the first observe call on a
     * device with a Bluetooth adapter.
     */
    @Nullable
    private BluetoothAudioDeviceCallback mAudioDeviceCallback = null;

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void observeBluetoothHeadsetConnectionState(
            @NonNull Object token,
            @NonNull Observer<BluetoothHeadsetConnectionState> onBluetoothHeadsetConnectionState,
            @NonNull ExecutorService executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(onBluetoothHeadsetConnectionState);
        Objects.requireNonNull(executor);

        // Without a Bluetooth adapter nothing is registered, so the observer never fires.
        if (!isSupported()) {
            return;
        }

        // A new registration replaces the previous one, which is stopped and unregistered first.
        if (mAudioDeviceCallback != null) {
            mAudioDeviceCallback.stop();
            mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        }
        mAudioDeviceCallback = new BluetoothAudioDeviceCallback(onBluetoothHeadsetConnectionState, executor);
        // A null handler makes the platform deliver callbacks on the main looper. Right after
        // registration, the platform also reports devices that are already present through
        // onAudioDevicesAdded.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public synchronized void stopObserve(@NonNull Object token) {
        Objects.requireNonNull(token);

        // The base call runs first, so broadcast receivers for this token are removed and the
        // headset profile proxy is closed even when no device callback exists.
        super.stopObserve(token);

        if (!isSupported()) {
            return;
        }
        // The field keeps the stopped callback until the next observe call replaces it.
        if (mAudioDeviceCallback != null) {
            mAudioDeviceCallback.stop();
            mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        }
    }

    @Override
    public String dump(String padding, String delim) {
        // Adds nothing of its own; the headset state printed by the base dump is the one the
        // device callback last stored.
        return super.dump(padding, delim);
    }
}
