/*
 * Keeps one AudioDeviceInfo per kind of audio endpoint (built-in earpiece and speaker, wired
 * headset or headphones, a Bluetooth SCO headset and a USB device), marks the one the OS is
 * routing audio through as active, and publishes the resulting device list to observers. OS
 * callbacks, registered in startObserving and run on the shared executor, update the device fields
 * under mMutex, call setCurrentDevice to re-mark the active device, then ask updateDeviceList for
 * a new list and notify only after the lock is released. A fixed-delay polling task catches route
 * changes that no event reports, and setAudioRoute lets callers force a route. The constructor
 * builds the initial state, stopObserving cancels the task that startObserving schedules, and
 * destroy silences every later callback and notification.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.BluetoothAdapterState;
import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.BluetoothScoAudioState;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.common.Observer;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbDevice;
import com.zalsalin.voice.devicemanagement.common.OsUsbHelper;
import com.zalsalin.voice.devicemanagement.common.WiredHeadsetPlugState;
import com.zalsalin.voice.devicemanagement.utils.Task;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Observers registered through addObserver receive the whole device list each time it changes, not
 * individual device events.
 */
public final class AudioDevicesManager extends Observable<List<AudioDeviceInfo>> {

    private static final String TAG = "AudioDevicesManager";
    /**
     * With scheduleWithFixedDelay this is the gap between the end of one poll and the start of the
     * next, so polls never overlap.
     */
    private static final long CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS = 500;
    private static final long CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS = 500;

    /**
     * Input/output ids stored on each device; they are separate from the numeric type codes (1, 2,
     * 3, 4, 7, 11) that the factory methods pass to setType and that findDeviceByType and
     * setActiveDevice match on.
     */
    private static final int EARPIECE_INPUT_DEVICE_ID = 1;
    private static final int EARPIECE_OUTPUT_DEVICE_ID = 2;
    private static final int SPEAKERPHONE_INPUT_DEVICE_ID = 3;              // Built-in microphone.
    private static final int SPEAKERPHONE_OUTPUT_DEVICE_ID = 4;             // Speaker
    private static final int HEADSET_INPUT_DEVICE_ID = 5;                   // Headset microphone.
    private static final int HEADSET_OUTPUT_DEVICE_ID = 6;                  // Headset speaker.
    private static final int HEADPHONES_OUTPUT_DEVICE_ID = 7;               // Headphones.
    private static final int BLUETOOTH_INPUT_DEVICE_ID = 8;
    private static final int BLUETOOTH_OUTPUT_DEVICE_ID = 9;
    private static final int USB_DEVICE_INPUT_DEVICE_ID = 10;               // USB device microphone.
    private static final int USB_DEVICE_OUTPUT_DEVICE_ID = 11;              // USB device speaker.

    // Unique token used to register and unregister the OS observers.
    private final Object mToken = new Object();

    /**
     * Guards the device fields and mLastDeviceList for the OS callbacks, the polling task,
     * getDevices and setAudioRoute; this is a different lock from the object monitor that the
     * synchronized lifecycle methods take.
     */
    private final Object mMutex = new Object();
    private final NLog mLog;
    private final ScheduledExecutorService mExecutor;
    private final OsAudioManagerHelper mOsAudioManagerHelper;
    private final OsBluetoothHelper mOsBluetoothHelper;
    private final OsUsbHelper mOsUsbHelper;
    /**
     * Null until startObserving schedules the polling task.
     */
    private ScheduledFuture mMonitorAudioRouteTask;

    /**
     * Kept so that a Bluetooth disconnect can fall back to another device still connected to the
     * headset profile.
     */
    private volatile BluetoothHeadset mBluetoothHeadsetProfile;
    /**
     * A null field means that kind of device is absent; enumerateDevices always creates the
     * earpiece and speaker, and handleWiredHeadsetPlugState leaves at most one of the wired
     * headset and headphones fields non-null.
     */
    private volatile AudioDeviceInfo mBuiltInEarpieceDevice;
    private volatile AudioDeviceInfo mBuiltInSpeakerDevice;
    private volatile AudioDeviceInfo mWiredHeadsetDevice;
    private volatile AudioDeviceInfo mWiredHeadphonesDevice;
    private volatile AudioDeviceInfo mBluetoothHeadsetDevice;
    private volatile AudioDeviceInfo mUsbDevice;
    /**
     * Last list handed to observers; updateDeviceList compares each rebuilt list against it with
     * equals to decide whether to notify.
     */
    private volatile List<AudioDeviceInfo> mLastDeviceList = Utils.emptyList();
    /**
     * Read before and again after taking mMutex in each callback, so that work already queued on
     * the executor when destroy runs does nothing.
     */
    private volatile boolean mDestroyed = false;

    /**
     * All five collaborators are required; requireNonNull fails fast with a NullPointerException.
     */
    public AudioDevicesManager(@NonNull final NLog logger,
                               @NonNull final OsAudioManagerHelper osAudioManagerHelper,
                               @NonNull final OsBluetoothHelper osBluetoothHelper,
                               @NonNull final OsUsbHelper osUsbHelper,
                               @NonNull final ScheduledExecutorService executor) {
        mLog = Objects.requireNonNull(logger);
        mOsAudioManagerHelper = Objects.requireNonNull(osAudioManagerHelper);
        mOsBluetoothHelper = Objects.requireNonNull(osBluetoothHelper);
        mOsUsbHelper = Objects.requireNonNull(osUsbHelper);
        mExecutor = Objects.requireNonNull(executor);

        mLog.i(TAG, "Creating Audio Device Manager");
        // Only USB and wired state are read here; a Bluetooth headset is picked up later, through
        // the headset proxy or connection callbacks.
        enumerateDevices();

        // Marks the device the OS currently routes to as active, so the first list already carries
        // an active entry.
        setCurrentDevice();

        // The returned list is dropped because no observer can be registered yet; it still seeds
        // mLastDeviceList, which getDevices serves from the start.
        updateDeviceList();
    }

    @Override
    public synchronized void addObserver(@NonNull Object token,
                                         @NonNull Observer<List<AudioDeviceInfo>> observer) {
        // After destroy a registration is silently ignored; since destroy is also synchronized, no
        // observer can slip in between its flag being set and removeAllObservers.
        if (mDestroyed) return;

        super.addObserver(token, observer);
    }

    /**
     * Registers all six OS observers under mToken with mExecutor, so every callback below runs on
     * that executor and stopObserving can remove them all with the same token.
     */
    public synchronized void startObserving() {
        synchronized (mMutex) {
            mOsAudioManagerHelper.observeWiredHeadsetPlugState(mToken, this::onWiredHeadsetPlugStateChanged, mExecutor);
            mOsBluetoothHelper.observeBluetoothHeadsetProxy(mToken, this::onBluetoothHeadsetProxyChanged, mExecutor);
            mOsBluetoothHelper.observeBluetoothAdapterState(mToken, this::onBluetoothAdapterStateChanged, mExecutor);
            mOsBluetoothHelper.observeBluetoothHeadsetConnectionState(mToken, this::onBluetoothHeadsetConnectionStateChanged, mExecutor);
            mOsBluetoothHelper.observeBluetoothScoAudioState(mToken, this::onBluetoothScoAudioStateChanged, mExecutor);
            mOsUsbHelper.observeUsbDeviceState(mToken, this::onUsbDeviceChanged, mExecutor);
        }

        // Check the current audio route in regular intervals to detect audio route changes.
        final Task task = Task.create("AudioDevicesManager.monitorAudioRouteChanges()", this::monitorAudioRouteChanges);
        // The first poll runs 500 ms after this call and each later one 500 ms after the previous
        // finishes.
        mMonitorAudioRouteTask = mExecutor.scheduleWithFixedDelay(
                task,
                CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS,
                CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS);
        mLog.i(TAG, "Start monitoring system audio route. interval=" + CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS + "[ms]");
    }

    /**
     * Relies on startObserving having run first, because it cancels the task stored there; device
     * fields and observers are left as they are.
     */
    public synchronized void stopObserving() {
        mOsBluetoothHelper.stopObserve(mToken);
        mOsAudioManagerHelper.stopObserve(mToken);
        mOsUsbHelper.stopObserve(mToken);
        // Passing true lets a poll that is running at that moment be interrupted.
        mMonitorAudioRouteTask.cancel(true);
        mLog.i(TAG, "Stop monitoring system audio route");
    }

    /**
     * Does not unregister the OS observers or cancel polling; those stay active until
     * stopObserving, but each of their entry points returns at once once mDestroyed is set.
     */
    public synchronized void destroy() {
        // Set first so that callbacks racing with the teardown below bail out on their own checks.
        mDestroyed = true;
        mLog.i(TAG, "Destroying");
        super.removeAllObservers();
        // Returns OS audio to a plain state: speakerphone off and Bluetooth SCO stopped and
        // switched off.
        mOsAudioManagerHelper.setSpeakerphoneOn(false /* enable */);

        mOsAudioManagerHelper.stopBluetoothSco();
        mOsAudioManagerHelper.setBluetoothScoOn(false /* on */);

        // From here on getDevices returns an empty list.
        mLastDeviceList = Utils.emptyList();
    }

    /**
     * Resets the device fields from scratch: earpiece and speaker are recreated as inactive,
     * Bluetooth is cleared, and USB and wired are read from the current OS state.
     */
    private void enumerateDevices() {
        mLog.d(TAG, "Enumerate devices");
        mBuiltInEarpieceDevice = createBuiltInEarpiece();
        mBuiltInSpeakerDevice = createBuiltInSpeaker();
        mWiredHeadsetDevice = null;
        mWiredHeadphonesDevice = null;
        mBluetoothHeadsetDevice = null;

        final OsUsbDevice usbDevice = mOsUsbHelper.getUsbDevice();
        mLog.d(TAG, "Handle USB device: " + (usbDevice == null ? "null" : usbDevice.toString()));
        // Sets mUsbDevice to null when the OS reports no USB device.
        handleUsbDevice(usbDevice);

        final WiredHeadsetPlugState headsetPlugState = mOsAudioManagerHelper.getWiredHeadsetPlugState();
        mLog.d(TAG, "Handle Wired Headset device: " + (headsetPlugState == null ? "null" : headsetPlugState.toString()));
        handleWiredHeadsetPlugState(headsetPlugState);
    }

    /**
     * Read under mMutex so callers never see a list half-way through replacement.
     */
    @NonNull
    public List<AudioDeviceInfo> getDevices() {
        synchronized (mMutex) {
            final List<AudioDeviceInfo> deviceList = Utils.deepCopy(mLastDeviceList);
            // Falls back to an empty list whenever Utils.deepCopy yields null.
            return deviceList == null ? Utils.emptyList() : deviceList;
        }
    }

    /**
     * newRouteType takes the type codes understood by findDeviceByType; for example, 4 (wired
     * headphones) returns false when no headphones are plugged in, and false is also returned
     * after destroy.
     */
    public boolean setAudioRoute(final int newRouteType) {
        if (mDestroyed) return false;

        List<AudioDeviceInfo> newDeviceList = null;
        synchronized (mMutex) {
            // destroy takes the object monitor, not mMutex, so the flag can change while this
            // thread waits for the lock and has to be checked again.
            if (mDestroyed) return false;

            final AudioDeviceInfo device = findDeviceByType(newRouteType);
            if (device == null) {
                return false;
            }

            mLog.i(TAG, "Force set audio route to " + device);
            // Speaker stops SCO before turning speakerphone on, Bluetooth turns speakerphone off
            // before starting SCO, and any other type turns both off, leaving the OS to pick its
            // default route.
            if (device.isTypeBuiltinSpeaker()) {
                mOsAudioManagerHelper.stopBluetoothSco();
                mOsAudioManagerHelper.setBluetoothScoOn(false /* on */);
                mOsAudioManagerHelper.setSpeakerphoneOn(true /* enable */);
            } else if (device.isTypeBluetoothSco()) {
                mOsAudioManagerHelper.setSpeakerphoneOn(false /* enable */);
                mOsAudioManagerHelper.setBluetoothScoOn(true /* on */);
                mOsAudioManagerHelper.startBluetoothSco();
            } else {
                mOsAudioManagerHelper.setSpeakerphoneOn(false /* enable */);
                mOsAudioManagerHelper.stopBluetoothSco();
                mOsAudioManagerHelper.setBluetoothScoOn(false /* on */);
            }

            // The requested device is marked active straight away; a later poll switches the flag
            // back if findCurrentAudioRoute reports a different route.
            setActiveDevice(device.type());
            newDeviceList = updateDeviceList();
        }

        if (newDeviceList != null) {
            // Observers are called after mMutex is released, so their code never runs while the
            // lock is held.
            notifyDeviceList(newDeviceList);
        }

        return true;
    }

    /**
     * Same sequence as the other device callbacks: update the field, re-mark the active device,
     * rebuild the list, notify outside the lock.
     */
    private void onWiredHeadsetPlugStateChanged(WiredHeadsetPlugState wiredHeadsetPlugState) {
        if (mDestroyed) return;

        mLog.i(TAG, "On wired plug state changed. state=" + wiredHeadsetPlugState);
        List<AudioDeviceInfo> newDeviceList = null;
        synchronized (mMutex) {
            if (mDestroyed) return;

            handleWiredHeadsetPlugState(wiredHeadsetPlugState);

            setCurrentDevice();

            newDeviceList = updateDeviceList();
        }

        if (newDeviceList != null) {
            notifyDeviceList(newDeviceList);
        }
    }

    /**
     * Null or unplugged clears both wired fields; a plug with a microphone becomes the headset
     * (type 3) and one without becomes headphones (type 4), never both.
     */
    private void handleWiredHeadsetPlugState(WiredHeadsetPlugState wiredHeadsetPlugState) {
        if (wiredHeadsetPlugState == null || !wiredHeadsetPlugState.isPlugged()) {
            mWiredHeadsetDevice = null;
            mWiredHeadphonesDevice = null;
            return;
        }

        if (wiredHeadsetPlugState.hasMicrophone()) {
            mWiredHeadsetDevice = toAudioDevice(wiredHeadsetPlugState);
            mWiredHeadphonesDevice = null;
        } else {
            mWiredHeadsetDevice = null;
            mWiredHeadphonesDevice = toAudioDevice(wiredHeadsetPlugState);
        }
    }

    /**
     * Same mapping as in onUsbDeviceChanged, used during enumeration, where no notification is
     * wanted.
     */
    private void handleUsbDevice(OsUsbDevice usbDevice) {
        if (usbDevice != null) {
            mUsbDevice = toAudioDevice(usbDevice);
        } else {
            mUsbDevice = null;
        }
    }

    /**
     * A null proxy is stored and then returns early, leaving any current Bluetooth device in place
     * and sending no notification; an empty connected list also changes nothing.
     */
    private void onBluetoothHeadsetProxyChanged(@Nullable final BluetoothHeadset bluetoothHeadsetProxy) {
        if (mDestroyed) return;

        mLog.i(TAG, "On Bluetooth headset proxy changed. proxy=" + bluetoothHeadsetProxy);
        List<AudioDeviceInfo> newDeviceList = null;
        synchronized (mMutex) {
            if (mDestroyed) return;

            mBluetoothHeadsetProfile = bluetoothHeadsetProxy;
            if (bluetoothHeadsetProxy == null) {
                return;
            }
            // Uses the Android BluetoothHeadset profile proxy to list the devices connected right
            // now.
            final List<BluetoothDevice> bluetoothDevices = bluetoothHeadsetProxy.getConnectedDevices();
            if (bluetoothDevices.isEmpty()) {
                return;
            }
            // When several devices are connected the last one wins; with connected devices [A, B],
            // B becomes the headset device.
            final int lastIndex = bluetoothDevices.size() - 1;
            final BluetoothDevice lastBluetoothDevice = bluetoothDevices.get(lastIndex);
            mBluetoothHeadsetDevice = toAudioDevice(lastBluetoothDevice);

            // setCurrentDevice returns false only when findCurrentAudioRoute yields null; the
            // Bluetooth device is then marked active directly. Storing the device alone does not
            // make it the route, since that also needs SCO to be started and connected.
            if (!setCurrentDevice()) {
                // Failure, try to set the bluetooth device anyway
                setActiveDevice(mBluetoothHeadsetDevice.type());
            }

            newDeviceList = updateDeviceList();
        }

        if (newDeviceList != null) {
            notifyDeviceList(newDeviceList);
        }
    }

    /**
     * Only TURNING_OFF and OFF are acted on; for any other adapter state the Bluetooth device
     * comes from the connection callbacks. The stored profile proxy is not cleared here.
     */
    private void onBluetoothAdapterStateChanged(BluetoothAdapterState adapterState) {
        if (mDestroyed) return;

        mLog.i(TAG, "On Bluetooth adapter state changed. state=" + adapterState);
        switch (adapterState.state()) {
            case TURNING_OFF:
            case OFF: {
                List<AudioDeviceInfo> newDeviceList = null;
                synchronized (mMutex) {
                    if (mDestroyed) return;

                    // Dropping the Bluetooth device makes findCurrentAudioRoute fall through to
                    // wired, USB or the earpiece unless speakerphone is on.
                    mBluetoothHeadsetDevice = null;

                    setCurrentDevice();

                    newDeviceList = updateDeviceList();
                }
                if (newDeviceList != null) {
                    notifyDeviceList(newDeviceList);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts only on DISCONNECTING, DISCONNECTED and CONNECTED; every other state is ignored.
     */
    private void onBluetoothHeadsetConnectionStateChanged(BluetoothHeadsetConnectionState headsetConnectionState) {
        if (mDestroyed) return;

        mLog.i(TAG, "On Bluetooth headset connection state changed. state=" + headsetConnectionState);
        switch (headsetConnectionState.state()) {
            case DISCONNECTING:
            case DISCONNECTED: {
                List<AudioDeviceInfo> newDeviceList = null;
                synchronized (mMutex) {
                    if (mDestroyed) return;
                    @Nullable AudioDeviceInfo device = null;
                    // The event carries either a BluetoothDevice or an API 23 sink/source pair,
                    // and both are mapped to the same kind of Bluetooth entry.
                    if (headsetConnectionState.bluetoothDevice() != null) {
                        device = toAudioDevice(headsetConnectionState.bluetoothDevice());
                    } else {
                        device = toAudioDevice(headsetConnectionState.sinkDevice(), headsetConnectionState.sourceDevice());
                    }

                    // When the current bluetooth device goes away (or none is set),
                    // fall back to the last device still connected to the headset profile.
                    if (mBluetoothHeadsetDevice == null || (
                            device.type() == mBluetoothHeadsetDevice.type() &&
                                    device.inputId() == mBluetoothHeadsetDevice.inputId() &&
                                    device.outputId() == mBluetoothHeadsetDevice.outputId())
                            ) {

                        // Every Bluetooth entry is built with type 7, input id 8 and output id 9,
                        // so whenever a Bluetooth device is stored the comparison above matches
                        // and any disconnect event leads to re-selection here.
                        mBluetoothHeadsetDevice = null;
                        if (mBluetoothHeadsetProfile != null) {
                            Utils.forLast(mBluetoothHeadsetProfile.getConnectedDevices(), (lastItem) ->
                                    mBluetoothHeadsetDevice = toAudioDevice(lastItem));
                        }

                        // Recomputes the active device once the Bluetooth field may have changed
                        // or gone to null.
                        setCurrentDevice();

                        newDeviceList = updateDeviceList();
                    }
                }
                if (newDeviceList != null) {
                    notifyDeviceList(newDeviceList);
                }
                break;
            }

            // A newly connected headset replaces any Bluetooth device stored before, whichever was
            // connected first.
            case CONNECTED: {
                List<AudioDeviceInfo> newDeviceList = null;
                synchronized (mMutex) {
                    if (mDestroyed) return;
                    if (headsetConnectionState.bluetoothDevice() != null) {
                        mBluetoothHeadsetDevice = toAudioDevice(headsetConnectionState.bluetoothDevice());
                    } else {
                        mBluetoothHeadsetDevice = toAudioDevice(headsetConnectionState.sinkDevice(), headsetConnectionState.sourceDevice());
                    }

                    // Same fallback as in onBluetoothHeadsetProxyChanged: on a null route, mark
                    // the Bluetooth device active anyway.
                    if (!setCurrentDevice()) {
                        // Failure, try to set the bluetooth head set device anyway
                        setActiveDevice(mBluetoothHeadsetDevice.type());
                    }

                    newDeviceList = updateDeviceList();
                }

                if (newDeviceList != null) {
                    notifyDeviceList(newDeviceList);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Changes only the OS SCO settings and never the device list; the next poll sees the resulting
     * route change and updates the active device.
     */
    private void onBluetoothScoAudioStateChanged(BluetoothScoAudioState headsetAudioState) {
        if (mDestroyed) return;

        // Skips the replay of the last SCO state that Android sends as a sticky broadcast when the
        // receiver is registered, so only real transitions are handled.
        if (headsetAudioState.isInitialStickyBroadcast()) {
            return;
        }

        mLog.i(TAG, "On Bluetooth SCO audio state changed. state=" + headsetAudioState);
        switch (headsetAudioState.state()) {
            case DISCONNECTED: {
                mLog.d(TAG, "Request turn off Bluetooth SCO headset for communications");
                synchronized (mMutex) {
                    if (mDestroyed) return;
                    // Acts only when SCO was started through the helper, so it never switches off
                    // an SCO session it did not start.
                    if (mOsAudioManagerHelper.isBluetoothScoStarted()) {
                        mOsAudioManagerHelper.setBluetoothScoOn(false /* on */);
                        mOsAudioManagerHelper.stopBluetoothSco();
                    }
                }
                break;
            }
            case CONNECTED: {
                synchronized (mMutex) {
                    if (mDestroyed) return;
                    // The audio link is now up, so communication audio is switched to the SCO
                    // headset.
                    if (mOsAudioManagerHelper.isBluetoothScoStarted()) {
                        mLog.d(TAG, "Request use of Bluetooth SCO headset for communications");
                        mOsAudioManagerHelper.setBluetoothScoOn(true /* on */);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * An attached device replaces any earlier USB entry; a null device removes it.
     */
    private void onUsbDeviceChanged(final OsUsbDevice usbDevice) {
        if (mDestroyed) return;

        mLog.i(TAG, "On USB device changed. device=" + usbDevice);
        List<AudioDeviceInfo> newDeviceList = null;
        synchronized (mMutex) {
            if (mDestroyed) return;

            if (usbDevice != null) {
                mUsbDevice = toAudioDevice(usbDevice);
            } else {
                mUsbDevice = null;
            }

            setCurrentDevice();

            newDeviceList = updateDeviceList();
        }

        if (newDeviceList != null) {
            notifyDeviceList(newDeviceList);
        }
    }

    /**
     * Runs on the executor every interval and compares the route the OS reports, through
     * findCurrentAudioRoute, with the device currently marked active.
     */
    private void monitorAudioRouteChanges() {
        if (mDestroyed) return;

        List<AudioDeviceInfo> newDeviceList = null;
        synchronized (mMutex) {
            if (mDestroyed) return;

            try {
                final AudioDeviceInfo audioRoute = findCurrentAudioRoute();
                final AudioDeviceInfo selectedDevice = getActiveDevice();
                // Example: speakerphone is turned on elsewhere while the earpiece is active; the
                // route becomes the speaker, type 2 is marked active, and the list differs in the
                // active flags, so observers are notified. A null route also counts as a change,
                // but then no device is re-marked.
                if (!selectedDevice.equals(audioRoute)) {
                    mLog.i(TAG, "Audio route change detected. New audio route " + audioRoute);

                    if (audioRoute != null) {
                        setActiveDevice(audioRoute.type());
                    }

                    newDeviceList = updateDeviceList();
                }
            } catch (Exception error) {
                mLog.e(TAG, error.toString());
            }
        }

        if (newDeviceList != null) {
            notifyDeviceList(newDeviceList);
        }
    }

    /**
     * Lists at most three entries: a single wired-style slot taken in the order wired headset,
     * headphones, USB, earpiece, then the speaker, then Bluetooth. Example: with headphones
     * plugged and a USB device attached, the list is [headphones, speaker] and USB is left out.
     */
    @NonNull
    private List<AudioDeviceInfo> buildAvailableDeviceList() {
        List<AudioDeviceInfo> devices = Utils.emptyList();

        if (mWiredHeadsetDevice != null) {
            devices.add(mWiredHeadsetDevice);
        } else if (mWiredHeadphonesDevice != null) {
            devices.add(mWiredHeadphonesDevice);
        } else if (mUsbDevice != null) {
            devices.add(mUsbDevice);
        } else if (mBuiltInEarpieceDevice != null) {
            devices.add(mBuiltInEarpieceDevice);
        }

        if (mBuiltInSpeakerDevice != null) {
            devices.add(mBuiltInSpeakerDevice);
        }

        if (mBluetoothHeadsetDevice != null) {
            devices.add(mBluetoothHeadsetDevice);
        }

        // setActiveDevice changes flags on the live device objects; the list returned here is what
        // Utils.deepCopy produces, and updateDeviceList compares it with the stored list.
        return Utils.deepCopy(devices);
    }

    /**
     * Exceptions thrown by observers are caught and logged, so they do not reach the OS callback
     * or the polling task that triggered the notification.
     */
    private void notifyDeviceList(@Nullable final List<AudioDeviceInfo> newList) {
        if (mDestroyed) return;
        if (newList == null) return;
        try {
            mLog.d(TAG, "Notify a change of device list");
            notifyOnEvent(newList);
        } catch (Exception error) {
            Log.w(TAG, error);
        }
    }

    /**
     * Callers hold mMutex, except the constructor, which runs before any callback can arrive; a
     * null result tells them there is nothing to publish.
     */
    @Nullable
    private List<AudioDeviceInfo> updateDeviceList() {
        List<AudioDeviceInfo> newDeviceList = buildAvailableDeviceList();
        // Any difference, including only a changed active flag, replaces the stored list and
        // returns it.
        if (!newDeviceList.equals(mLastDeviceList)) {
            mLog.d(TAG, "Device list changed." +
                    "\nNew list: " + newDeviceList +
                    "\nOld list: " + mLastDeviceList);
            mLastDeviceList = newDeviceList;
            return newDeviceList;
        }

        return null;
    }

    /**
     * Maps the public type codes to fields; any other code, for example 5 or 8, returns null, as
     * does a known code whose device is absent.
     */
    @Nullable
    private AudioDeviceInfo findDeviceByType(final int audioDeviceType) {
        switch (audioDeviceType) {
            case 1: // built-in earpiece
                return mBuiltInEarpieceDevice;
            case 2: // built-in speaker
                return mBuiltInSpeakerDevice;
            case 3: // wired headset
                return mWiredHeadsetDevice;
            case 4: // wired headphones
                return mWiredHeadphonesDevice;
            case 7: // bluetooth SCO
                return mBluetoothHeadsetDevice;
            case 11: // USB device
                return mUsbDevice;
        }
        return null;
    }

    /**
     * Priority is speakerphone, then Bluetooth, then wired headset, headphones and USB, with the
     * earpiece as the last resort. Example: a headset is plugged in and Bluetooth is connected but
     * SCO is not started, so the wired headset wins. The result is null only if the field picked
     * is null.
     */
    private AudioDeviceInfo findCurrentAudioRoute() {
        AudioDeviceInfo route = null;
        if (mOsAudioManagerHelper.isSpeakerphoneOn()) {
            route = mBuiltInSpeakerDevice;
        } else if (mBluetoothHeadsetDevice != null && mOsAudioManagerHelper.isBluetoothScoAvailableOffCall()
                && mOsAudioManagerHelper.isBluetoothScoStarted() && mOsAudioManagerHelper.isBluetoothScoConnectedOrConnecting()) {
            route = mBluetoothHeadsetDevice;
        } else if (mWiredHeadsetDevice != null) {
            route = mWiredHeadsetDevice;
        } else if (mWiredHeadphonesDevice != null) {
            route = mWiredHeadphonesDevice;
        } else if (mUsbDevice != null) {
            route = mUsbDevice;
        } else {
            route = mBuiltInEarpieceDevice;
        }

        return route;
    }

    /**
     * Checks devices in a fixed order and returns the first one marked active; setActiveDevice
     * leaves at most one marked, because every field has its own type code.
     */
    @NonNull
    private AudioDeviceInfo getActiveDevice() {
        if (mBuiltInEarpieceDevice != null && mBuiltInEarpieceDevice.isActive()) {
            return mBuiltInEarpieceDevice;
        }
        if (mBuiltInSpeakerDevice != null && mBuiltInSpeakerDevice.isActive()) {
            return mBuiltInSpeakerDevice;
        }
        if (mWiredHeadsetDevice != null && mWiredHeadsetDevice.isActive()) {
            return mWiredHeadsetDevice;
        }
        if (mWiredHeadphonesDevice != null && mWiredHeadphonesDevice.isActive()) {
            return mWiredHeadphonesDevice;
        }
        if (mBluetoothHeadsetDevice != null && mBluetoothHeadsetDevice.isActive()) {
            return mBluetoothHeadsetDevice;
        }
        if (mUsbDevice != null && mUsbDevice.isActive()) {
            return mUsbDevice;
        }

        // Reached when nothing is marked active, for example after setActiveDevice was given a
        // type that no present device has; monitorAudioRouteChanges catches it.
        throw new IllegalStateException("No device is selected. The state is not allowed.");
    }

    /**
     * Marks active the present device whose type equals activeDeviceType and clears every other; a
     * code matching no present device, such as 11 with no USB device, clears all of them.
     */
    private void setActiveDevice(final int activeDeviceType) {
        if (mBuiltInEarpieceDevice != null) {
            mBuiltInEarpieceDevice.setIsActive(mBuiltInEarpieceDevice.type() == activeDeviceType);
        }
        if (mBuiltInSpeakerDevice != null) {
            mBuiltInSpeakerDevice.setIsActive(mBuiltInSpeakerDevice.type() == activeDeviceType);
        }
        if (mWiredHeadsetDevice != null) {
            mWiredHeadsetDevice.setIsActive(mWiredHeadsetDevice.type() == activeDeviceType);
        }
        if (mWiredHeadphonesDevice != null) {
            mWiredHeadphonesDevice.setIsActive(mWiredHeadphonesDevice.type() == activeDeviceType);
        }
        if (mBluetoothHeadsetDevice != null) {
            mBluetoothHeadsetDevice.setIsActive(mBluetoothHeadsetDevice.type() == activeDeviceType);
        }
        if (mUsbDevice != null) {
            mUsbDevice.setIsActive(mUsbDevice.type() == activeDeviceType);
        }
    }

    /**
     * Set correct current device based on the audio route.
     *
     * @return true in a case of success
     */
    private boolean setCurrentDevice() {
        mLog.d(TAG, "Setting current device");
        final AudioDeviceInfo currentAudioRoute = findCurrentAudioRoute();

        // The route is null only when the device findCurrentAudioRoute picked is absent; the
        // earpiece fallback otherwise always gives a result after construction.
        if (currentAudioRoute != null) {
            mLog.d(TAG, "Current device is: " + currentAudioRoute.toString());
            setActiveDevice(currentAudioRoute.type());
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "AudioDevicesManager{" +
                "mToken=" + mToken +
                ", mExecutor=" + mExecutor +
                ", mOsAudioManagerHelper=" + mOsAudioManagerHelper +
                ", mOsBluetoothHelper=" + mOsBluetoothHelper +
                ", mMonitorAudioRouteTask=" + mMonitorAudioRouteTask +
                ", mBluetoothHeadsetProfile=" + mBluetoothHeadsetProfile +
                ", mBuiltInEarpieceDevice=" + mBuiltInEarpieceDevice +
                ", mBuiltInSpeakerDevice=" + mBuiltInSpeakerDevice +
                ", mWiredHeadsetDevice=" + mWiredHeadsetDevice +
                ", mWiredHeadphonesDevice=" + mWiredHeadphonesDevice +
                ", mBluetoothHeadsetDevice=" + mBluetoothHeadsetDevice +
                ", mUsbDevice=" + mUsbDevice +
                ", mLastDeviceList=" + mLastDeviceList +
                ", mDestroyed=" + mDestroyed +
                '}';
    }

    /**
     * The ChannelLayout values are inner-class instances, so a throwaway AudioDeviceInfo serves as
     * their enclosing instance; the other factory methods build them the same way.
     */
    @NonNull
    private static AudioDeviceInfo createBuiltInEarpiece() {
        // Earpiece is type 1 with ids 1 and 2, mono in both directions.
        return new AudioDeviceInfo()
                .setName("Earpiece")
                .setType(1)
                .setInputId(EARPIECE_INPUT_DEVICE_ID)
                .setOutputId(EARPIECE_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x10)) // CHANNEL_IN_FRONT = 0x10
                .setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x04)); // CHANNEL_OUT_MONO = 0x04
    }

    @NonNull
    private static AudioDeviceInfo createBuiltInSpeaker() {
        // Speaker is type 2, while its ids are 3 and 4, so type codes and ids must not be mixed
        // up.
        return new AudioDeviceInfo()
                .setName("Speaker")
                .setType(2)
                .setInputId(SPEAKERPHONE_INPUT_DEVICE_ID)
                .setOutputId(SPEAKERPHONE_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x10)) // CHANNEL_IN_FRONT = 0x10
                .setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x04)); // CHANNEL_OUT_MONO = 0x04
    }

    /**
     * Each Bluetooth device gets type 7 and the same ids 8 and 9, so two Bluetooth entries can
     * differ only in name.
     */
    @NonNull
    private static AudioDeviceInfo toAudioDevice(BluetoothDevice bluetoothDevice) {
        return new AudioDeviceInfo()
                .setName(bluetoothDevice.getName())
                .setType(7)
                .setInputId(BLUETOOTH_INPUT_DEVICE_ID)
                .setOutputId(BLUETOOTH_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x10)) // CHANNEL_IN_FRONT = 0x10
                .setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x04)); // CHANNEL_OUT_MONO = 0x04
    }

    /**
     * android.media.AudioDeviceInfo exists only from API 23; the name is taken from the sink, and
     * the source is not read.
     */
    @TargetApi(23)
    @NonNull
    private static AudioDeviceInfo toAudioDevice(android.media.AudioDeviceInfo sink, android.media.AudioDeviceInfo source) {
        return new AudioDeviceInfo()
                .setName(sink.getProductName().toString())
                .setType(7)
                .setInputId(BLUETOOTH_INPUT_DEVICE_ID)
                .setOutputId(BLUETOOTH_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x10)) // CHANNEL_IN_FRONT = 0x10
                .setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x04)); // CHANNEL_OUT_MONO = 0x04
    }

    @NonNull
    private static AudioDeviceInfo toAudioDevice(WiredHeadsetPlugState wiredDevice) {
        // Headphones have no microphone, so they reuse the earpiece input id, while a headset has
        // its own ids 5 and 6; both kinds get two output channels.
        return new AudioDeviceInfo()
                .setType(wiredDevice.hasMicrophone() ? 3 : 4)
                .setName(wiredDevice.getName())
                .setInputId(wiredDevice.hasMicrophone() ? HEADSET_INPUT_DEVICE_ID : EARPIECE_INPUT_DEVICE_ID)
                .setOutputId(wiredDevice.hasMicrophone() ? HEADSET_OUTPUT_DEVICE_ID : HEADPHONES_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x10)) // CHANNEL_IN_FRONT = 0x10
                .setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(2, 0x0C)); //CHANNEL_OUT_FRONT_LEFT |  CHANNEL_OUT_FRONT_RIGHT
    }

    @NonNull
    private static AudioDeviceInfo toAudioDevice(OsUsbDevice usbDevice) {
        // Type 11 is the code findDeviceByType maps to USB; the USB vendor and product ids are
        // kept on the entry.
        return new AudioDeviceInfo()
                .setType(11)
                .setName(usbDevice.getProductName())
                .setInputId(USB_DEVICE_INPUT_DEVICE_ID)
                .setOutputId(USB_DEVICE_OUTPUT_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo().new ChannelLayout(1, 0x10)) // CHANNEL_IN_FRONT = 0x10
                .setOutputChannelLayout(new AudioDeviceInfo().new ChannelLayout(2, 0x0C)) //CHANNEL_OUT_FRONT_LEFT |  CHANNEL_OUT_FRONT_RIGHT
                .setVendorId(usbDevice.getVendorId())
                .setProductId(usbDevice.getProductId());
    }

}
