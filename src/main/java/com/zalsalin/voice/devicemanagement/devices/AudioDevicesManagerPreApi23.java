/*
 * Keeps the audio device set on Android versions before API 23, which lack an OS device list. The
 * earpiece and speaker are therefore built without OS device info, and USB and wired-headset state
 * come from the pre-23 helpers at construction. Bluetooth is not queried at construction: its
 * device is set only by the headset-proxy callback, which picks the last connected headset,
 * updates the route and notifies observers after leaving the mutex. startObserving registers the
 * Bluetooth callbacks only when the headset permission is present.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsUsbDevice;
import com.zalsalin.voice.devicemanagement.common.OsUsbHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.WiredHeadsetPlugState;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Controls audio routes (Earpiece, Speakerphone, Bluetooth Headset,
 * USB Headset, Wired Headset) and monitor audio devices inside the system.
 *
 * User is notified about devices list changes by an {@code Observer} object.
 */
public class AudioDevicesManagerPreApi23 extends AudioDevicesManagerBase
        implements AudioDevicesManagerInterface {
    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = "AudioDevManPreApi23";

    /**
     * Created by this instance in the constructor; it supplies USB state for enumeration,
     * observation and dump.
     */
    private final OsUsbHelperPreApi23 mOsUsbHelper;

    private final OsAudioManagerHelperPreApi23 mOsAudioManagerHelperPreApi23;

    private final OsBluetoothHelperPreApi23 mOsBluetoothHelperPreApi23;

    /**
     * Initializes this instance.
     *
     * @param context           Owner context.
     * @param log               Logger instance.
     * @param osAudioManagerHelper Audio Manager.
     * @param osBluetoothHelper    Bluetooth manager.
     */
    public AudioDevicesManagerPreApi23(
            @NonNull Context context, @NonNull NLog log,
            @NonNull OsAudioManagerHelperPreApi23 osAudioManagerHelper,
                                       @NonNull OsBluetoothHelperPreApi23 osBluetoothHelper,
                                       boolean external_audio_device_change_mode,
                                       int fallback_audio_device, @NonNull ScheduledExecutorService executor) {
        super(context, log, osAudioManagerHelper, osBluetoothHelper, external_audio_device_change_mode, executor);
        mOsUsbHelper = new OsUsbHelperPreApi23(context, mLog);
        mOsAudioManagerHelperPreApi23 = Objects.requireNonNull(osAudioManagerHelper);
        mOsBluetoothHelperPreApi23 = Objects.requireNonNull(osBluetoothHelper);

        mLog.i(TAG,"Creating Audio Device Manager for Api pre 23");
        // Same order as the API 23 variant: device fields are filled before the fallback, current
        // device and list are set up.
        enumerateDevices();
        initFallbackDevice(fallback_audio_device);
        setCurrentDevice();
        updateDeviceList();
    }

    private void enumerateDevices() {
        // The built-ins are created only when not already set, with no OS device behind them.
        if (mBuiltInEarpieceDevice == null) {
            mBuiltInEarpieceDevice = createBuiltInEarpiece();
        }

        if (mBuiltInSpeakerDevice == null) {
            mBuiltInSpeakerDevice = createBuiltInSpeaker();
        }

        mWiredHeadsetDevice = null;
        mWiredHeadphonesDevice = null;

        // Bluetooth starts empty here and is filled only later by onBluetoothHeadsetProxyChanged.
        mBluetoothHeadsetDevice = null;
        OsUsbDevice osUsbDevice = mOsUsbHelper.getUsbDevice();
        mLog.d(TAG,
                "Handle USB device: " + (osUsbDevice == null ? "null" : osUsbDevice.toString()));
        handleUsbDevice(osUsbDevice);

        WiredHeadsetPlugState headsetPlugState =
                mOsAudioManagerHelperPreApi23.getWiredHeadsetPlugState();
        mLog.d(TAG, "Handle Wired Headset device: " + (headsetPlugState == null ? "null" :
                headsetPlugState.toString()));
        handleWiredHeadsetPlugState(headsetPlugState);
    }

    /**
     * Starts observing for media routes (Earpiece, Speakerphone,
     * Bluetooth Headset, USB Headset, Wired Headset).
     *
     * User is notified about devices list changes by a callback.
     */
    @Override
    public void startObserving() {
        // Registrations happen under mMutex, after the base start.
        synchronized (mMutex) {
            super.startObserving();
            mOsAudioManagerHelperPreApi23.observeWiredHeadsetPlugState(
                    mToken, this::onWiredHeadsetPlugStateChanged, mExecutor);
            if (mOsBluetoothHelperPreApi23.isSupported() && mOsBluetoothHelperPreApi23.isBluetoothScoAvailableOffCall()
            ) {
                // Without the permission neither Bluetooth observer is registered. The USB observer
                // below still is.
                if (!mOsPermissionHelper.hasBluetoothHeadsetPermission()) {
                    mLog.e(TAG,"Missing Manifest.permission.BLUETOOTH_CONNECT permission.");
                } else {
                    mOsBluetoothHelperPreApi23.observeBluetoothHeadsetConnectionState(
                            mToken,
                            this::onBluetoothHeadsetConnectionStateChanged,
                            mExecutor);

                    // This proxy callback is the only place in this class that sets
                    // mBluetoothHeadsetDevice from a connected device.
                    mOsBluetoothHelperPreApi23.observeBluetoothHeadsetProxy(
                            mToken, this::onBluetoothHeadsetProxyChanged, mExecutor);
                }
            }

            // super:: binds the base version of onUsbDeviceChanged even if a subclass overrides
            // it.
            mOsUsbHelper.observeUsbDeviceState(mToken,
                    super::onUsbDeviceChanged, mExecutor);
        }
    }

    /**
     * Stop observing for media routes (Earpiece, Speakerphone,
     * Bluetooth Headset, USB Headset and wired headset).
     */
    @Override
    public void stopObserving() {
        // Each helper is unregistered with the registration token before the base stop.
        mOsUsbHelper.stopObserve(mToken);
        mOsBluetoothHelperPreApi23.stopObserve(mToken);
        mOsAudioManagerHelperPreApi23.stopObserve(mToken);
        super.stopObserving();
    }

    /**
     * Destroy devices manager. After this call all manager functions become unusable.
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    @NonNull
    @Override
    public List<AudioDeviceInfo> getDevices() {
        return super.getDevices();
    }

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

    /**
     * mDestroyed is checked before and again inside the mutex, so a destroy that lands between the
     * two checks is still caught. A null proxy or an empty connected list returns early without
     * notifying.
     */
    private void onBluetoothHeadsetProxyChanged(
            BluetoothHeadset bluetoothHeadsetProxy) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On Bluetooth headset proxy changed. proxy=" + bluetoothHeadsetProxy);

        List<AudioDeviceInfo> deviceList = null;
        synchronized (mMutex) {
            if (mDestroyed) {
                return;
            }

            // The proxy is stored even when null, so a null proxy replaces the previous one before
            // the early return.
            mBluetoothHeadsetProfile = bluetoothHeadsetProxy;
            if (mBluetoothHeadsetProfile == null) {
                return;
            }

            List<BluetoothDevice> bluetoothHeadsetDevices =
                    mBluetoothHeadsetProfile.getConnectedDevices();

            if (bluetoothHeadsetDevices.isEmpty()) {
                return;
            }

            // The most recently connected headset is last in the list
            int index = bluetoothHeadsetDevices.size() - 1;
            // For example, connected devices [A, B] give size 2 and index 1, so B is chosen.
            BluetoothDevice bluetoothHeadsetDevice =
                    bluetoothHeadsetDevices.get(index);

            mBluetoothHeadsetDevice =
                    toBluetoothAudioDevice(bluetoothHeadsetDevice);

            // If setCurrentDevice reports no route change, the Bluetooth device is marked active
            // directly.
            boolean routeUpdated = setCurrentDevice();

            if (!routeUpdated) {
                setActiveDevice(mBluetoothHeadsetDevice.type());
            }

            deviceList = updateDeviceList();
        }

        // Observers are notified after the mutex is released, and only if updateDeviceList
        // returned a list.
        if (deviceList != null) {
            notifyDeviceList(deviceList);
        }
    }

    @Override
    public String dump(String padding, String delim) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.dump(padding, delim));
        // The USB helper dump follows the base dump, nested one delim deeper inside braces.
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
}
