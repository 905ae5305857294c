/*
 * Builds and keeps the audio device set on API 23 and later from the OS device list. The
 * constructor first enumerates devices: the built-in earpiece and speaker come from the OS list,
 * each paired with the first built-in mic as input. USB, wired-headset and Bluetooth state are
 * then read from the helpers and passed to the base handlers, after which the fallback, current
 * device and device list are set up. startObserving registers wired, Bluetooth and USB callbacks
 * under mToken on mExecutor, and stopObserving removes them with that token before the base stop.
 * Most other public methods hand off to the base unchanged.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbDevice;
import com.zalsalin.voice.devicemanagement.common.OsUsbHelper;
import com.zalsalin.voice.devicemanagement.common.WiredHeadsetPlugState;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Controls audio routes (Earpiece, Speakerphone, Bluetooth Headset,
 * USB Headset, Wired Headset) and monitor audio devices inside the system.
 *
 * User is notified about devices list changes by an {@code Observer} object.
 */
public final class AudioDevicesManagerApi23To30 extends AudioDevicesManagerBase
        implements AudioDevicesManagerInterface {
    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = "AudioDevManApiAbove23";

    /**
     * Created by this instance in the constructor rather than passed in; it is the USB state
     * source for enumeration, observation and dump.
     */
    @NonNull private final OsUsbHelper mOsUsbHelper;

    /**
     * Kept as the concrete helper type for the device list, the wired-headset query and observer
     * registration; the same object is also handed to the base.
     */
    @NonNull private final OsAudioManagerHelper mOsAudioManagerHelper;

    @NonNull private final OsBluetoothHelper mOsBluetoothHelper;

    /**
     * Initializes this instance.
     *
     * @param context           Owner context.
     * @param log               Logger instance.
     * @param osAudioManagerHelper Audio Manager.
     * @param osBluetoothHelper    Bluetooth manager.
     * @param external_audio_device_change_mode External device change mode flag.
     * @param fallbackDevice    Initial fallback device type.
     * @param executor          Executor for observer callbacks.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.M)
    public AudioDevicesManagerApi23To30(@NonNull Context context, @NonNull NLog log,
                                        @NonNull OsAudioManagerHelper osAudioManagerHelper,
                                        @NonNull OsBluetoothHelper osBluetoothHelper,
                                        boolean external_audio_device_change_mode,
                                        int fallbackDevice, @NonNull ScheduledExecutorService executor) {
        super(context, log, osAudioManagerHelper, osBluetoothHelper,
                external_audio_device_change_mode, executor);
        // mLog is read from the base, so this can only run after the super call has set it.
        mOsUsbHelper = new OsUsbHelper(context, mLog);
        mOsAudioManagerHelper = Objects.requireNonNull(osAudioManagerHelper);
        mOsBluetoothHelper = Objects.requireNonNull(osBluetoothHelper);

        mLog.i(TAG,"Creating Audio Device Manager for Api above 23");
        // enumerateDevices fills the built-in, USB, wired and Bluetooth fields first; the three
        // calls after it then work on that filled state.
        enumerateDevices();
        initFallbackDevice(fallbackDevice);
        setCurrentDevice();
        updateDeviceList();
    }

    /**
     * Enumerates speaker, built-in earpiece, usb devices, wired headsets and bluetooth headsets.
     */
    @RequiresApi(android.os.Build.VERSION_CODES.M)
    private void enumerateDevices() {
        // These stay null when the OS reports no device of that type, and the null is passed on
        // into the created records.
        android.media.AudioDeviceInfo outputDeviceEarpiece = null;
        android.media.AudioDeviceInfo outputDeviceSpeaker = null;
        android.media.AudioDeviceInfo inputDeviceMicBuiltin = null;
        mLog.i(TAG, "Enumerating devices");

        android.media.AudioDeviceInfo[] audioDevices =
                mOsAudioManagerHelper.getDevices();
        String devicesInit = Utils.printAudioDeviceInfoList("Audio device: ", audioDevices);
        mLog.d(TAG, "Initial device list : " + devicesInit);
        // An empty list is only logged: the loop then sets nothing, and the check further down
        // still gives a speaker entry.
        if (audioDevices.length == 0) {
            mLog.e(TAG, "AudioManager.getDevices() return empty list");
        }
        for (android.media.AudioDeviceInfo audioDevice : audioDevices) {
            int type = audioDevice.getType();
            switch (type) {
                case android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC:
                    // Only the first built-in mic is kept, while a later earpiece or speaker
                    // overwrites an earlier one; for example, mics 5 then 9 and speakers 2 then 3
                    // give input 5 and output 3.
                    if (inputDeviceMicBuiltin == null) {
                        inputDeviceMicBuiltin = audioDevice;
                    }
                    break;
                case android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    outputDeviceEarpiece = audioDevice;
                    break;
                case android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    outputDeviceSpeaker = audioDevice;
                    break;
            }
        }

        // Earpiece and speaker share the same mic as input, or null input when no built-in mic was
        // listed.
        if (outputDeviceEarpiece != null) {
            mBuiltInEarpieceDevice =
                    createBuiltInEarpiece(outputDeviceEarpiece, inputDeviceMicBuiltin);
        }

        if (outputDeviceSpeaker != null) {
            mBuiltInSpeakerDevice =
                    createBuiltInSpeaker(outputDeviceSpeaker, inputDeviceMicBuiltin);
        }

        // This guarantees a speaker entry exists even when the OS list has neither built-in
        // output.
        if (mBuiltInEarpieceDevice == null && mBuiltInSpeakerDevice == null) {
            String devices = Utils.printAudioDeviceInfoList("Audio devices: ", audioDevices);
            mLog.e(TAG, "Cannot find Earpiece and Speakerphone on audio device list : " + devices);

            mBuiltInSpeakerDevice = createBuiltInSpeaker();
        }

        // Cleared before the queries below, so no entry from earlier state survives unless a
        // handler sets it again.
        mWiredHeadsetDevice = null;
        mWiredHeadphonesDevice = null;

        mBluetoothHeadsetDevice = null;
        // A null USB device is logged as "null" and still passed to handleUsbDevice.
        OsUsbDevice osUsbDevice = mOsUsbHelper.getUsbDevice();
        mLog.i(TAG,
                "Handle USB device: " + (osUsbDevice == null ? "null" : osUsbDevice.toString()));
        handleUsbDevice(osUsbDevice);

        WiredHeadsetPlugState headsetPlugState =
                mOsAudioManagerHelper.getWiredHeadsetPlugState();
        mLog.i(TAG, "Handle Wired Headset device: " + (headsetPlugState == null ? "null" :
                headsetPlugState.toString()));
        handleWiredHeadsetPlugState(headsetPlugState);

        // Bluetooth is queried only when supported and SCO is available off-call; otherwise
        // mBluetoothHeadsetDevice stays null from the reset above.
        if (mOsBluetoothHelper.isSupported() && mOsBluetoothHelper.isBluetoothScoAvailableOffCall())
        {
            BluetoothHeadsetConnectionState bluetoothHeadsetConnectionState =
                    mOsBluetoothHelper.getBluetoothDevice();
            mLog.i(TAG, "Handle Bluetooth device: " + (bluetoothHeadsetConnectionState == null ?
                "null" : bluetoothHeadsetConnectionState.toString()));
            handleBluetoothHeadsetConnectionStateChanged(
                    bluetoothHeadsetConnectionState);
        }
    }

    /**
     * Starts observing for media routes (Earpiece, Speakerphone,
     * Bluetooth Headset, USB Headset, Wired Headset).
     *
     * User is notified about devices list changes by a callback.
     */
    @Override
    @RequiresApi(android.os.Build.VERSION_CODES.M)
    synchronized public void startObserving() {
        // The base start runs first, then each helper registration, all while holding mMutex.
        synchronized (mMutex) {
            super.startObserving();
            mOsAudioManagerHelper.observeWiredHeadsetPlugState(
                    mToken, this::onWiredHeadsetPlugStateChanged, mExecutor);

            if (mOsBluetoothHelper.isSupported() && mOsBluetoothHelper.isBluetoothScoAvailableOffCall()
            ) {
                // A missing permission only warns here; the Bluetooth observer is still registered
                // below.
                if (!mOsPermissionHelper.hasBluetoothHeadsetPermission()) {
                    mLog.w(TAG,"Missing Manifest.permission.BLUETOOTH_CONNECT permission. Working in less accurate legacy mode.");
                }

                mOsBluetoothHelper.observeBluetoothHeadsetConnectionState(
                        mToken,
                        this::onBluetoothHeadsetConnectionStateChanged,
                        mExecutor);
            }

            // USB observation is registered whether or not the Bluetooth branch ran.
            mOsUsbHelper.observeUsbDeviceState(mToken,
                    this::onUsbDeviceChanged, mExecutor);
        }
    }

    /**
     * Stop observing for media routes (Earpiece, Speakerphone,
     * Bluetooth Headset, USB Headset and wired headset).
     */
    @Override
    @RequiresApi(android.os.Build.VERSION_CODES.M)

    synchronized public void stopObserving() {
        // Every helper is unregistered with the same mToken used to register, and only then does
        // the base stop.
        mOsUsbHelper.stopObserve(mToken);
        mOsBluetoothHelper.stopObserve(mToken);
        mOsAudioManagerHelper.stopObserve(mToken);
        super.stopObserving();
    }

    /**
     * Destroy devices manager. After this call all manager functions become unusable.
     */
    @Override
    synchronized public void destroy() {
        super.destroy();
    }

    @NonNull
    @Override
    public List<AudioDeviceInfo> getDevices() {
        return super.getDevices();
    }

    /**
     * The result is whatever the base setAudioRoute returns; nothing is added here.
     */
    @Override
    public int setAudioRoute(int deviceType,
                             Runnable onBeforeRouteChange, Runnable onAfterRouteChange) {
        return(super.setAudioRoute(deviceType, onBeforeRouteChange, onAfterRouteChange));
    }

    /**
     * Pause Audio routing.
     */
    @Override
    public void pauseAudio(AudioRouteDirection audioRouteDirection) {
        super.pauseAudio(audioRouteDirection);
    }

    /**
     * Resume Audio routing.
     */
    @Override
    public void resumeAudio(AudioRouteDirection audioRouteDirection) {
        super.resumeAudio(audioRouteDirection);
    }

    @Override
    public String dump(String padding, String delim) {
        StringBuilder sb = new StringBuilder();
        // The USB helper dump is nested one level deeper by passing padding + delim, e.g. "  " +
        // "  " gives four spaces.
        sb.append(super.dump(padding, delim));
        // The USB helper section is appended after the base dump and wrapped in braces at the
        // outer padding.
        sb.append(padding).append("OsUsbHelper: ").append('\n');
        sb.append(padding).append("{").append('\n');
        sb.append(mOsUsbHelper.dump(padding + delim, delim)).append('\n');
        sb.append(padding).append("}").append('\n');
        return sb.toString();
    }

    /**
     * Returns user friendly string representation of the class.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Ids come from the OS devices, or UNKNOWN_DEVICE_ID when one is null; for example, mic id 7
     * and earpiece id 3 give input 7 and output 3. The record starts inactive, with mono
     * one-channel layouts both ways.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    private static AudioDeviceInfo createBuiltInEarpiece(android.media.AudioDeviceInfo outputDevice,
                                                         android.media.AudioDeviceInfo inputDevice) {
        return new AudioDeviceInfo()
                .setName("Earpiece")
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                .setInputId((inputDevice != null) ? inputDevice.getId() : UNKNOWN_DEVICE_ID)
                .setOutputId((outputDevice != null) ? outputDevice.getId() : UNKNOWN_DEVICE_ID)
                .setInputDevice(inputDevice)
                .setOutputDevice(outputDevice)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * Same fields as the earpiece record but with the speaker name and type; also mono and
     * inactive at creation.
     */
    @TargetApi(android.os.Build.VERSION_CODES.M)
    private static AudioDeviceInfo createBuiltInSpeaker(android.media.AudioDeviceInfo outputDevice,
                                                        android.media.AudioDeviceInfo inputDevice) {
        return new AudioDeviceInfo()
                .setName("Speakerphone")
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .setInputId((inputDevice != null) ? inputDevice.getId() : UNKNOWN_DEVICE_ID)
                .setOutputId((outputDevice != null) ? outputDevice.getId() : UNKNOWN_DEVICE_ID)
                .setInputDevice(inputDevice)
                .setOutputDevice(outputDevice)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }
}
