/*
 * Tracks which audio devices a voice session can use (built-in earpiece and speaker, a wired
 * headset or headphones, USB, and a Bluetooth SCO headset), marks one of them active, and drives
 * the OS speakerphone and SCO switches to match the chosen route. Wired, USB, Bluetooth connection
 * and SCO audio events each update a device slot under mMutex, recompute the active device through
 * setCurrentDevice, and rebuild the list with updateDeviceList; when the list changed, observers
 * are notified after the lock is released. startObserving also schedules a 500 ms fixed-delay task
 * that, while audio is not paused, compares the OS route with the active device and adopts any
 * external change. Per-direction pause and resume decide when the remembered route is pushed to
 * the OS. destroy sets a flag that makes setAudioRoute, addObserver, the event handlers and the
 * monitor return early.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioFormat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.BluetoothScoAudioState;
import com.zalsalin.voice.devicemanagement.common.MediaRouteFallbackToDefault;
import com.zalsalin.voice.devicemanagement.common.Observable;
import com.zalsalin.voice.devicemanagement.common.Observer;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperBase;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperBase;
import com.zalsalin.voice.devicemanagement.common.OsPermissionHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbDevice;
import com.zalsalin.voice.devicemanagement.common.WiredHeadsetPlugState;
import com.zalsalin.voice.devicemanagement.utils.Task;
import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioDevicesManagerBase extends Observable<List<AudioDeviceInfo>> {

    private static final String  TAG                                  = "AudioDevicesManagerBase";
    /**
     * Fixed delay: each monitor run starts 500 ms after the previous run ends, not on a fixed
     * clock.
     */
    private static final long    CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS      = 500L;
    private static final long    CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS    = 500L;

    /**
     * Used as both input and output id for devices with no OS device id (built-in earpiece and
     * speaker, Bluetooth built from a BluetoothDevice), so two such entries of the same type match
     * by type alone.
     */
    protected static final int   UNKNOWN_DEVICE_ID                           = 0;

    /**
     * Fallback codes stored in mFallbackDevice; only FALLBACK_DEVICE_SPEAKERPHONE changes
     * behaviour here, by redirecting an earpiece route to the speaker in setCurrentDevice and
     * monitorAudioRouteChanges.
     */
    protected static final int   FALLBACK_DEVICE_DEFAULT                     = 0;
    protected static final int   FALLBACK_DEVICE_EARPIECE                    = 1;
    protected static final int   FALLBACK_DEVICE_SPEAKERPHONE                = 2;

    protected final NLog            mLog;
    protected final Context         mContext;
    protected final ScheduledExecutorService mExecutor;

    /**
     * When true, destroy, pauseAudio and resumeAudio leave the OS speakerphone and SCO switches
     * alone, and setCurrentDevice does not keep a paused speaker or Bluetooth choice.
     */
    protected boolean m_external_device_change_mode = false;

    private  final OsAudioManagerHelperBase  mOsAudioManagerHelperBase;
    private  final OsBluetoothHelperBase     mOsBluetoothHelperBase;
    protected final OsPermissionHelper       mOsPermissionHelper;

    /**
     * Created on the first startObserving and kept after stopObserving; stopObserving, pauseAudio
     * and resumeAudio dereference it, so they must come after startObserving.
     */
    protected MediaRouteFallbackToDefault mMediaRouteFallback;

    /**
     * Identity under which this instance registers with the OS helpers; stopObserving must pass
     * the same object to unregister.
     */
    protected final Object              mToken                  = new Object();
    /**
     * Guards the device slots, the pause flags, mCurrentAudioRoute and mLastDeviceList; handlers
     * release it before notifying observers.
     */
    protected final Object              mMutex                  = new Object();
    protected ScheduledFuture           mMonitorAudioRouteTask  = null;

    protected volatile boolean          mDestroyed              = false;

    /**
     * The list last sent to observers; updateDeviceList compares against it to decide whether a
     * notification is due.
     */
    protected volatile List<AudioDeviceInfo> mLastDeviceList    = Utils.emptyList();
    /**
     * The route chosen by the app or adopted from the OS. While paused it is only remembered and
     * may differ from what the OS state reports.
     */
    protected AudioDeviceInfo mCurrentAudioRoute                = null;
    protected int mFallbackDevice                               = FALLBACK_DEVICE_DEFAULT;
    /**
     * Both directions start paused, so a route set before any resume is only remembered; isPaused
     * is true only while both flags are true.
     */
    protected boolean mInputPaused = true;
    protected boolean mOutputPaused = true;


    protected volatile BluetoothHeadset         mBluetoothHeadsetProfile        = null;

    /**
     * One slot per device kind; null means the device is absent. findDeviceByType,
     * findCurrentAudioRoute and setActiveDevice read these slots, and the observer list is built
     * from them.
     */
    protected volatile AudioDeviceInfo          mBuiltInEarpieceDevice          = null;
    protected volatile AudioDeviceInfo          mBuiltInSpeakerDevice           = null;
    protected volatile AudioDeviceInfo          mWiredHeadsetDevice             = null;
    protected volatile AudioDeviceInfo          mWiredHeadphonesDevice          = null;
    protected volatile AudioDeviceInfo          mBluetoothHeadsetDevice         = null;
    protected volatile AudioDeviceInfo          mUsbDevice                      = null;

    /**
     * Results of setAudioRoute: applied and list changed, rejected before any change, or changed
     * without a new list.
     */
    public static final int AUDIO_ROUTE_APPLIED = 0;
    public static final int AUDIO_ROUTE_NOT_APPLIED = -1;
    public static final int FAILED_TO_APPLY_AUDIO_ROUTE = -2;

    public AudioDevicesManagerBase(@NonNull Context                 context,
                                   @NonNull NLog                    logger,
                                   @NonNull OsAudioManagerHelperBase     osAudioManagerHelper,
                                   @NonNull OsBluetoothHelperBase   osBluetoothHelper,
                                   boolean external_device_change_mode,
                                   @NonNull ScheduledExecutorService     executor) {

        // Nothing is observed yet; startObserving begins OS observation and route polling.
        mContext                = Objects.requireNonNull(context);
        mLog                    = Objects.requireNonNull(logger);
        mOsAudioManagerHelperBase    = Objects.requireNonNull(osAudioManagerHelper);
        mOsBluetoothHelperBase  = Objects.requireNonNull(osBluetoothHelper);
        m_external_device_change_mode = external_device_change_mode;
        mExecutor = Objects.requireNonNull(executor);

        mOsPermissionHelper = new OsPermissionHelper(context);
    }

    /**
     * Normalizes the requested fallback against the hardware: DEFAULT becomes EARPIECE when an
     * earpiece slot exists and SPEAKERPHONE otherwise, and EARPIECE without an earpiece becomes
     * SPEAKERPHONE. For example, on a device with no earpiece, initFallbackDevice(1) stores 2. Any
     * other value is stored unchecked, so the earpiece slot must be filled before this is called.
     */
    protected void initFallbackDevice(int fallbackDevice) {
        if (fallbackDevice == FALLBACK_DEVICE_DEFAULT) {
            if (mBuiltInEarpieceDevice == null) {
                mFallbackDevice = FALLBACK_DEVICE_SPEAKERPHONE;
            } else {
                mFallbackDevice = FALLBACK_DEVICE_EARPIECE;
            }
        } else if (fallbackDevice == FALLBACK_DEVICE_EARPIECE) {
            if (mBuiltInEarpieceDevice == null) {
                mFallbackDevice = FALLBACK_DEVICE_SPEAKERPHONE;
            } else {
                mFallbackDevice = fallbackDevice;
            }
        }  else {
            mFallbackDevice = fallbackDevice;
        }
    }

    /**
     * Like initFallbackDevice, except that asking for EARPIECE with no earpiece returns false and
     * leaves the current fallback unchanged instead of switching to the speaker.
     */
    public boolean setFallbackDevice(int fallbackDevice) {
        if (fallbackDevice == FALLBACK_DEVICE_DEFAULT) {
            if (mBuiltInEarpieceDevice == null) {
                mFallbackDevice = FALLBACK_DEVICE_SPEAKERPHONE;
            } else {
                mFallbackDevice = FALLBACK_DEVICE_EARPIECE;
            }
        } else {
            if (fallbackDevice == FALLBACK_DEVICE_EARPIECE && mBuiltInEarpieceDevice == null) {
                return false;
            }
            mFallbackDevice = fallbackDevice;
        }
        return true;
    }

    public int getFallbackDevice() {
        return mFallbackDevice;
    }

    @Override
    public synchronized void addObserver(@NonNull Object token, @NonNull Observer<List<AudioDeviceInfo>> observer) {
        // Registrations after destroy are silently dropped, since destroy has already removed all
        // observers and no more notifications will be sent.
        if (mDestroyed) {
            return;
        }
        super.addObserver(token, observer);
    }

    @Override
    public void removeObserver(@NonNull Object token) {
        super.removeObserver(token);
    }

    protected synchronized void startObserving() {

        // Observe Bluetooth SCO audio state only when SCO can be used off call
        if (mOsBluetoothHelperBase.isSupported() && mOsBluetoothHelperBase.isBluetoothScoAvailableOffCall()) {
            mOsBluetoothHelperBase.observeBluetoothScoAudioState(mToken, this::onBluetoothScoAudioStateChanged, mExecutor);
        }

        mOsAudioManagerHelperBase.observeSpeakerphoneState(mToken, mExecutor);

        // A second start without a stop keeps the fallback that resumeAudio may have started, and
        // replaces the monitor task, so the old task is cancelled.
        if (mMediaRouteFallback == null) {
            mMediaRouteFallback = new MediaRouteFallbackToDefault(mContext, mLog);
        }
        if (mMonitorAudioRouteTask != null) {
            mMonitorAudioRouteTask.cancel(true);
        }

        String monitorAudioRouteTask = "AudioDevicesManagerBase.monitorAudioRouteChanges()";
        // The first poll runs 500 ms after start; the task is wrapped by Task.create under the
        // given name.
        mMonitorAudioRouteTask = mExecutor.scheduleWithFixedDelay(Task.create(monitorAudioRouteTask, this::monitorAudioRouteChanges), CHECK_AUDIO_ROUTE_TASK_INIT_DELAY_MILLIS, CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        mLog.i(TAG, "Start monitoring system audio route. interval=" + CHECK_AUDIO_ROUTE_TASK_INTERVAL_MILLIS + "[ms]");
    }

    /**
     * Must follow startObserving, because both mMediaRouteFallback and mMonitorAudioRouteTask are
     * dereferenced.
     */
    protected synchronized void stopObserving() {
        mMediaRouteFallback.stopObserving();

        mOsBluetoothHelperBase.stopObserve(mToken);
        mOsAudioManagerHelperBase.stopObserve(mToken);

        // cancel(true) also interrupts a monitor run in progress.
        mMonitorAudioRouteTask.cancel(true);

        mLog.i(TAG, "Stop monitoring system audio route");
    }

    protected synchronized void destroy() {
        // Set first so that handlers racing with destroy see it at their checks before or inside
        // mMutex and return.
        mDestroyed = true;

        mLog.i(TAG, "Destroying");

        // Observers are removed before routing is reset, so the reset produces no notification.
        super.removeAllObservers();
        if (!m_external_device_change_mode) {
            mOsBluetoothHelperBase.setBluetoothScoAudioConnected(false);
            // Clears SCO and speakerphone; skipped in external device change mode, where the OS
            // routing is left as it is.
            setActualRoute(null);
        }
        mLastDeviceList = Utils.emptyList();
    }

    @NonNull
    protected List<AudioDeviceInfo> getDevices() {
        // Taken under mMutex so the list is read consistently with updateDeviceList; a null result
        // from Utils.deepCopy is replaced with an empty list.
        synchronized (mMutex) {
            final List<AudioDeviceInfo> deviceList = Utils.deepCopy(mLastDeviceList);
            return deviceList == null ? Utils.emptyList() : deviceList;
        }
    }

    protected int setAudioRoute(int newRouteType, Runnable onBeforeRouteChange, Runnable onAfterRouteChange) {
        // mDestroyed is checked again inside the lock, because destroy can run between this check
        // and acquiring mMutex.
        if (mDestroyed) {
            return AUDIO_ROUTE_NOT_APPLIED;
        }

        List<AudioDeviceInfo> newDeviceList = null;

        synchronized (mMutex) {
            if (mDestroyed) {
                return AUDIO_ROUTE_NOT_APPLIED;
            }

            // A type whose slot is empty, or one findDeviceByType does not know, is rejected
            // without running either callback.
            final AudioDeviceInfo newAudioRoute = findDeviceByType(newRouteType);
            if (newAudioRoute == null) {
                return AUDIO_ROUTE_NOT_APPLIED;
            }

            // While audio runs, the comparison uses the route derived from OS state; while paused,
            // it uses the remembered mCurrentAudioRoute, since the OS state then does not reflect
            // the choice.
            if (!isPaused()) {
                AudioDeviceInfo currentAudioRoute = findCurrentAudioRoute();
                if (currentAudioRoute.equals(newAudioRoute)) {
                    Log.i(TAG, "Audio route already set: "+newAudioRoute);
                    return AUDIO_ROUTE_NOT_APPLIED;
                }

                mLog.i(TAG, "Audio resumed - set audio route to " + newAudioRoute);
                if (onBeforeRouteChange != null) {
                    onBeforeRouteChange.run();
                }

                // OS routing is switched first, then the choice is remembered and the active flags
                // are moved; both callbacks run while mMutex is held.
                setActualRoute(newAudioRoute);
                mCurrentAudioRoute = newAudioRoute;
                setActiveDevice(newAudioRoute.type());
            } else {
                if (mCurrentAudioRoute != null && mCurrentAudioRoute.equals(newAudioRoute)) {
                    Log.i(TAG, "Audio route already set: "+newAudioRoute);
                    return AUDIO_ROUTE_NOT_APPLIED;
                }

                mLog.i(TAG, "Audio paused - audio route " + newAudioRoute + " will be used after resume");
                if (onBeforeRouteChange != null) {
                    onBeforeRouteChange.run();
                }

                // Only remember the selection while paused; the actual route is applied on resume.
                mCurrentAudioRoute = newAudioRoute;
                setActiveDevice(newAudioRoute.type());
            }

            if (onAfterRouteChange != null) {
                onAfterRouteChange.run();
            }

            // If the rebuilt list compares equal to mLastDeviceList, null comes back and the
            // method returns FAILED_TO_APPLY_AUDIO_ROUTE even though the route and flags above
            // were already changed.
            newDeviceList = updateDeviceList();
        }// end synchronized

        if (newDeviceList != null) {
            notifyDeviceList(newDeviceList);
            return AUDIO_ROUTE_APPLIED;
        }
        else {
            return FAILED_TO_APPLY_AUDIO_ROUTE;
        }
    }

    /**
     * Only speakerphone and SCO are switched: speaker turns SCO off before speakerphone on;
     * Bluetooth turns speakerphone off and starts SCO only if its audio is not already connected;
     * any other type (earpiece, wired, USB) turns both off. A null route turns everything off, as
     * used by pauseAudio and destroy.
     */
    protected void setActualRoute(AudioDeviceInfo newAudioRoute) {
        if (newAudioRoute != null) {
            if (newAudioRoute.isTypeBuiltinSpeaker()) {
                mOsBluetoothHelperBase.stopBluetoothSco();
                mOsBluetoothHelperBase.setBluetoothScoOn(false);
                mOsAudioManagerHelperBase.setSpeakerphoneOn(true);
            }
            else if (newAudioRoute.isTypeBluetoothSco()) {
                mOsAudioManagerHelperBase.setSpeakerphoneOn(false);
                mOsBluetoothHelperBase.setBluetoothScoOn(true);
                if (!mOsBluetoothHelperBase.isBluetoothAudioConnected()) {
                    mOsBluetoothHelperBase.startBluetoothSco();
                }
            }
            else {
                mOsAudioManagerHelperBase.setSpeakerphoneOn(false);
                mOsBluetoothHelperBase.setBluetoothScoOn(false);
                mOsBluetoothHelperBase.stopBluetoothSco();
            }
        }
        else {
            mOsBluetoothHelperBase.stopBluetoothSco();
            mOsBluetoothHelperBase.setBluetoothScoOn(false);
            mOsAudioManagerHelperBase.setSpeakerphoneOn(false);
        }
    }

    /**
     * Acts only on the transition into fully paused. For example, pausing INPUT while OUTPUT runs
     * changes no routing; a later OUTPUT pause releases speakerphone and SCO and stops the media
     * route fallback.
     */
    protected void pauseAudio(AudioRouteDirection direction) {
        synchronized (mMutex) {
            if (direction != AudioRouteDirection.NONE) {
                // mCurrentAudioRoute must be set before the first transition into pause, because
                // its name is logged.
                if (pauseDirection(direction)) {
                    Log.i(TAG, "Pausing audio route: "+mCurrentAudioRoute.name());
                    if (!m_external_device_change_mode) {
                        setActualRoute(null);
                    }
                    mMediaRouteFallback.stopObserving();
                }
            }
        }
    }

    /**
     * Acts only on the transition out of fully paused: from both paused, resuming INPUT reapplies
     * mCurrentAudioRoute, and a later OUTPUT resume does nothing more.
     */
    protected void resumeAudio(AudioRouteDirection direction) {
        synchronized (mMutex) {
            if (direction != AudioRouteDirection.NONE) {
                if(resumeDirection(direction)) {
                    Log.i(TAG, "Resuming audio route: "+mCurrentAudioRoute.name());
                    if (!m_external_device_change_mode) {
                        setActualRoute(mCurrentAudioRoute);
                    }
                    mMediaRouteFallback.startObserving();
                }
            }
        }
    }

    /**
     * Returns true only when this call moves the state from running to fully paused; NONE changes
     * no flag and so returns false.
     */
    protected boolean pauseDirection(AudioRouteDirection direction) {
        boolean prev_pause = isPaused();
        switch (direction) {
            case INPUT:
                mInputPaused = true;
                break;
            case OUTPUT:
                mOutputPaused = true;
                break;
            case INPUT_AND_OUTPUT:
                mInputPaused = true;
                mOutputPaused = true;
                break;
        }
        return !prev_pause && isPaused();
    }

    /**
     * Returns true only when this call moves the state from fully paused to at least one direction
     * running.
     */
    protected boolean resumeDirection(AudioRouteDirection direction) {
        boolean prev_pause = isPaused();
        switch (direction) {
            case INPUT:
                mInputPaused = false;
                break;
            case OUTPUT:
                mOutputPaused = false;
                break;
            case INPUT_AND_OUTPUT:
                mInputPaused = false;
                mOutputPaused = false;
                break;
        }
        return prev_pause && !isPaused();
    }

    protected boolean isPaused() {
        return mInputPaused && mOutputPaused;
    }

    /**
     * Lock pattern shared by the other handlers: check mDestroyed, update state and compute the
     * list under mMutex, then notify outside it so observers run without the lock.
     */
    protected void onWiredHeadsetPlugStateChanged(WiredHeadsetPlugState wiredHeadsetPlugState) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On wired plug state changed. state=" + wiredHeadsetPlugState);

        List<AudioDeviceInfo> newDeviceList = null;

        synchronized (mMutex) {
            if (mDestroyed) {
                return;
            }

            // A null state counts as unplugged, which clears both wired slots.
            handleWiredHeadsetPlugState(wiredHeadsetPlugState);

            setCurrentDevice();

            newDeviceList = updateDeviceList();
        }

        if (newDeviceList != null) {
            notifyDeviceList(newDeviceList);
        }
    }

    //
    // Generate a list of devices: one of wired headset, wired headphones, USB or earpiece, then speaker and BT
    //
    @NonNull
    private List<AudioDeviceInfo> buildAvailableDeviceList() {
        List<AudioDeviceInfo> devices = Utils.emptyList();
        // Only one of these four enters the list; for example, with a headset plugged and no
        // Bluetooth the list is headset, speaker, and the earpiece is hidden until the headset is
        // removed.
        if (mWiredHeadsetDevice != null) {
            devices.add(mWiredHeadsetDevice);
        } else if (mWiredHeadphonesDevice != null){
            devices.add(mWiredHeadphonesDevice);
        } else if (mUsbDevice != null){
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

        // The list is passed through Utils.deepCopy before it is returned and compared.
        return Utils.deepCopy(devices);
    }

    //
    // Notify observers of a new device list.
    //
    protected void notifyDeviceList(@Nullable List<AudioDeviceInfo> newList) {
        // Returns without notifying after destroy or for a null list, which is what
        // updateDeviceList yields when nothing changed.
        if (mDestroyed) {
            return;
        }

        if (newList == null) {
            return;
        }

        // Any exception raised while notifying is logged and not rethrown, so the calling handler
        // or monitor run still completes.
        try {
            mLog.d(TAG, "Notify a change of device list");
            notifyOnEvent(newList);
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    //
    // Check if device list has changed. Returns the new list, or null if unchanged.
    //
    @Nullable
    protected List<AudioDeviceInfo> updateDeviceList() {
        // Callers hold mMutex. mLastDeviceList is replaced only when the list's equals reports a
        // difference, so the caller that gets a non-null list is the one that must notify.
        List<AudioDeviceInfo> newDeviceList = buildAvailableDeviceList();
        if (!newDeviceList.equals(mLastDeviceList)) {
            mLog.d(TAG, "Device list changed.\nNew list: " + newDeviceList + "\nOld list: " + mLastDeviceList);
            mLastDeviceList = newDeviceList;
            return newDeviceList;
        }
        return null;
    }

    @Nullable
    protected AudioDeviceInfo findDeviceByType(int type) {
        // Returns the current slot for the type, so the result is null both for an absent device
        // and for a type not listed here.
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return mBluetoothHeadsetDevice;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return mBuiltInEarpieceDevice;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return mBuiltInSpeakerDevice;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return mWiredHeadphonesDevice;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return mWiredHeadsetDevice;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return mUsbDevice;
            default:
                return null;
        }
    }

    /**
     * Derives the live route from OS state by priority: speakerphone on gives the speaker; a known
     * Bluetooth headset with SCO audio connected gives Bluetooth; otherwise headset, headphones,
     * USB, earpiece, then speaker. For example, headphones plugged, speakerphone off and no SCO
     * audio gives headphones. The result is null when the chosen speaker slot is null.
     */
    protected AudioDeviceInfo findCurrentAudioRoute() {
        AudioDeviceInfo route = null;
        if (mOsAudioManagerHelperBase.getSpeakerphoneOnState()) {
            route = mBuiltInSpeakerDevice;
        } else if (mBluetoothHeadsetDevice != null && mOsBluetoothHelperBase.isBluetoothAudioConnected()) {
            route = mBluetoothHeadsetDevice;
        } else if (mWiredHeadsetDevice != null) {
            route = mWiredHeadsetDevice;
        } else if(mWiredHeadphonesDevice != null) {
            route = mWiredHeadphonesDevice;
        } else if(mUsbDevice != null) {
            route = mUsbDevice;
        } else if(mBuiltInEarpieceDevice != null){
            route = mBuiltInEarpieceDevice;
        }else {
            route = mBuiltInSpeakerDevice;
        }

        return route;
    }

    @NonNull
    private AudioDeviceInfo getActiveDevice() {
        // Returns the first slot flagged active; setActiveDevice keeps at most one flag true.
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

        if(mUsbDevice != null && mUsbDevice.isActive()){
            return mUsbDevice;
        }

        // Reached when no present device carries the active flag; monitorAudioRouteChanges catches
        // this and skips that run.
        throw new IllegalStateException("No device is selected. The state is not allowed.");
    }

    /**
     * Each slot has its own type, so at most one device ends up active; a type with no filled
     * slot, such as Bluetooth after the headset left, clears every flag.
     */
    protected void setActiveDevice(int activeDeviceType) {
        // Make sure only one device is selected at any time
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
     * Callers hold mMutex. Returns false only when no route can be derived, and then leaves flags
     * and mCurrentAudioRoute unchanged.
     */
    protected boolean setCurrentDevice() {
        mLog.d(TAG, "Setting current device");

        AudioDeviceInfo currentAudioRoute = findCurrentAudioRoute();
        // While paused the OS speakerphone and SCO state do not hold the chosen route, so a
        // speaker or Bluetooth choice stands as long as that device is still there.
        if (isPaused() && !m_external_device_change_mode && mCurrentAudioRoute != null
                && (mCurrentAudioRoute.isTypeBuiltinSpeaker() || mCurrentAudioRoute.isTypeBluetoothSco())) {
            AudioDeviceInfo chosenAudioRoute = findDeviceByType(mCurrentAudioRoute.type());
            if (chosenAudioRoute != null) {
                currentAudioRoute = chosenAudioRoute;
            }
        }
        if (currentAudioRoute != null) {
            // Example with the speaker fallback: unplugging a wired headset while audio runs makes
            // the derived route the earpiece, so the route is moved to the speaker and the speaker
            // becomes active.
            if (mFallbackDevice == FALLBACK_DEVICE_SPEAKERPHONE) {
                if (currentAudioRoute.isTypeBuiltinEarpiece()) {
                    mLog.i(TAG, "Fallback to speakerphone");

                    // With the speaker fallback, an earpiece route is replaced by the built-in
                    // speaker. The nested setAudioRoute re-enters mMutex, which the caller already
                    // holds, and it notifies observers before that lock is released.
                    setAudioRoute(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null, null);
                    currentAudioRoute = findDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                } else if (currentAudioRoute.isTypeBuiltinSpeaker() && !isPaused()) {
                    // The route is already the speaker, so speakerphone and SCO are reapplied to
                    // keep the OS state matching the speaker choice. While paused, resumeAudio
                    // applies it.
                    setActualRoute(currentAudioRoute);
                }
            }
            mLog.i(TAG, "Current device is: " + currentAudioRoute.toString());
            // The derived route becomes both the active flag and the remembered choice, so an app
            // choice that the OS state does not show is replaced here.
            setActiveDevice(currentAudioRoute.type());
            mCurrentAudioRoute = currentAudioRoute;
            return true;
        }

        mLog.i(TAG, "Fail to set current device");
        return false;
    }

    /**
     * Exactly one wired slot is filled when plugged: a microphone makes it a headset, otherwise
     * headphones. Only the slots change; callers recompute the active device and list.
     */
    protected void handleWiredHeadsetPlugState(WiredHeadsetPlugState wiredHeadsetPlugState) {
        if (wiredHeadsetPlugState == null || !wiredHeadsetPlugState.isPlugged()) {
            mWiredHeadsetDevice = null;
            mWiredHeadphonesDevice = null;
        } else if (wiredHeadsetPlugState.hasMicrophone()) {
            mWiredHeadsetDevice = toAudioDevice(wiredHeadsetPlugState);
            mWiredHeadphonesDevice = null;
        } else {
            mWiredHeadsetDevice = null;
            mWiredHeadphonesDevice = toAudioDevice(wiredHeadsetPlugState);
        }
    }

    /**
     * Sets or clears the USB slot only; no lock is taken and no list is rebuilt here, so callers
     * do that.
     */
    protected void handleUsbDevice(OsUsbDevice usbDevice) {
        if (usbDevice != null) {
            mUsbDevice = toAudioDevice(usbDevice);
        } else {
            mUsbDevice = null;
        }
    }

    /**
     * Updates only the Bluetooth slot, with no lock, recompute or notification. DISCONNECTING is
     * ignored here, while onBluetoothHeadsetConnectionStateChanged handles it like DISCONNECTED.
     */
    protected void handleBluetoothHeadsetConnectionStateChanged(BluetoothHeadsetConnectionState headsetConnectionState) {
        if(headsetConnectionState == null){
            return;
        }

        switch (headsetConnectionState.state()) {
            case CONNECTED:
                if (headsetConnectionState.bluetoothDevice() != null) {
                    mBluetoothHeadsetDevice = toBluetoothAudioDevice(headsetConnectionState.bluetoothDevice());
                } else {
                    mBluetoothHeadsetDevice = toBluetoothAudioDevice(headsetConnectionState.sinkDevice(), headsetConnectionState.sourceDevice());
                }
                break;

            case DISCONNECTED:
                AudioDeviceInfo device = null;
                if (headsetConnectionState.bluetoothDevice() != null) {
                    device = toBluetoothAudioDevice(headsetConnectionState.bluetoothDevice());
                } else {
                    device = toBluetoothAudioDevice(headsetConnectionState.sinkDevice(), headsetConnectionState.sourceDevice());
                }

                // The slot is cleared only if it matches by type, input id and output id. Entries
                // built from a BluetoothDevice carry id 0 on both sides, so any such disconnect
                // clears any such slot.
                if (mBluetoothHeadsetDevice == null || (device.type() == mBluetoothHeadsetDevice.type()
                        && device.inputId() == mBluetoothHeadsetDevice.inputId()
                        && device.outputId() == mBluetoothHeadsetDevice.outputId())) {
                    mBluetoothHeadsetDevice = null;
                }
                break;

            default:
                // Do nothing
        }
    }

    /**
     * Entry point for Bluetooth headset connection events; a connect replaces any earlier headset,
     * since there is only one Bluetooth slot.
     */
    protected void onBluetoothHeadsetConnectionStateChanged(BluetoothHeadsetConnectionState headsetConnectionState) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On Bluetooth headset connection state changed. state=" + headsetConnectionState);

        switch (headsetConnectionState.state()) {
            case CONNECTED:
            {
                List<AudioDeviceInfo> newDeviceList = null;

                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }

                    if (headsetConnectionState.bluetoothDevice() != null) {
                        mBluetoothHeadsetDevice = toBluetoothAudioDevice(headsetConnectionState.bluetoothDevice());
                    } else {
                        mBluetoothHeadsetDevice = toBluetoothAudioDevice(headsetConnectionState.sinkDevice(), headsetConnectionState.sourceDevice());
                    }

                    // findCurrentAudioRoute picks Bluetooth only once SCO audio is connected, so a
                    // new headset does not by itself become active. The Bluetooth flag is set
                    // directly only when no route could be derived.
                    if (!setCurrentDevice()) {
                        setActiveDevice(mBluetoothHeadsetDevice.type());
                    }

                    newDeviceList = updateDeviceList();
                }

                if (newDeviceList != null) {
                    notifyDeviceList(newDeviceList);
                }
            }
            break;

            case DISCONNECTED:
            case DISCONNECTING:
            {
                List<AudioDeviceInfo> newDeviceList = null;

                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }

                    AudioDeviceInfo device = null;
                    if (headsetConnectionState.bluetoothDevice() != null) {
                        device = toBluetoothAudioDevice(headsetConnectionState.bluetoothDevice());
                    } else {
                        device = toBluetoothAudioDevice(headsetConnectionState.sinkDevice(), headsetConnectionState.sourceDevice());
                    }

                    // A disconnect for a different headset than the one held leaves state and the
                    // list untouched, so no notification follows.
                    if (mBluetoothHeadsetDevice == null || (device.type() == mBluetoothHeadsetDevice.type()
                            && device.inputId() == mBluetoothHeadsetDevice.inputId()
                            && device.outputId() == mBluetoothHeadsetDevice.outputId())) {
                        mBluetoothHeadsetDevice = null;
                        setCurrentDevice();
                        newDeviceList = updateDeviceList();
                    }
                }

                if (newDeviceList != null) {
                    notifyDeviceList(newDeviceList);
                }
            }
            break;

            default:
                // Do nothing
        }
    }

    private void onBluetoothScoAudioStateChanged(BluetoothScoAudioState headsetAudioState) {
        if (mDestroyed) {
            return;
        }

        // The sticky broadcast delivered on registration carries an old state, so it is ignored.
        if (headsetAudioState.isInitialStickyBroadcast()) {
            return;
        }

        mLog.i(TAG, "On Bluetooth SCO audio state changed. state=" + headsetAudioState);

        switch (headsetAudioState.state()) {
            case CONNECTED:
            {
                // The connected state is recorded before mMutex is taken, even when destroy runs
                // in between.
                mOsBluetoothHelperBase.setBluetoothScoAudioConnected(true);

                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }
                    // SCO is switched on only if SCO was started through the helper, for example
                    // by setActualRoute choosing Bluetooth.
                    if (mOsBluetoothHelperBase.isBluetoothScoStarted()) {
                        mLog.d(TAG, "Request use of Bluetooth SCO headset for communications");
                        mOsBluetoothHelperBase.setBluetoothScoOn(true);
                    }
                }
            }
            break;

            case DISCONNECTED:
            {
                mOsBluetoothHelperBase.setBluetoothScoAudioConnected(false);

                synchronized (mMutex) {
                    if (mDestroyed) {
                        return;
                    }
                    // When SCO audio drops after SCO was started, SCO is turned off and stopped.
                    // This handler changes no slot and sends no list.
                    if (mOsBluetoothHelperBase.isBluetoothScoStarted()) {
                        mLog.d(TAG, "Request turn off Bluetooth SCO headset for communications");
                        mOsBluetoothHelperBase.setBluetoothScoOn(false);
                        mOsBluetoothHelperBase.stopBluetoothSco();
                    }
                }
            }
            break;

            default:
                // Do nothing
        }
    }

    protected void onUsbDeviceChanged(OsUsbDevice usbDevice) {
        if (mDestroyed) {
            return;
        }

        mLog.i(TAG, "On USB device changed. device=" + usbDevice);

        List<AudioDeviceInfo> newDeviceList = null;

        synchronized (mMutex) {
            if (mDestroyed) {
                return;
            }

            // A null device means USB audio was removed; a non-null one replaces the previous USB
            // slot.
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
     * Runs on mExecutor every 500 ms. Skipped while fully paused, because then the OS state does
     * not reflect the chosen route.
     */
    private void monitorAudioRouteChanges() {
        if (mDestroyed) {
            return;
        }

        List<AudioDeviceInfo> newDeviceList = null;

        synchronized(mMutex) {
            if (mDestroyed) {
                return;
            }

            if (!isPaused()) {
                try {
                    // Example: Bluetooth is active and its SCO audio drops with nothing wired, so
                    // the derived route is the earpiece and the active flag still marks Bluetooth.
                    // The mismatch marks the earpiece active, or moves to the speaker when the
                    // speaker fallback is set.
                    AudioDeviceInfo currentAudioRoute = findCurrentAudioRoute();
                    AudioDeviceInfo selectedDevice = getActiveDevice();
                    if (!selectedDevice.equals(currentAudioRoute)) {
                        if (currentAudioRoute != null) {
                            if (mFallbackDevice == FALLBACK_DEVICE_SPEAKERPHONE) {
                                mLog.i(TAG, "Audio route change detected. New audio route " + currentAudioRoute);
                                if (currentAudioRoute.isTypeBuiltinEarpiece()) {
                                    mLog.i(TAG, "Fallback to speakerphone");

                                    setAudioRoute(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null, null);
                                    currentAudioRoute = findDeviceByType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                                }
                            }
                            setActiveDevice(currentAudioRoute.type());
                            mCurrentAudioRoute = currentAudioRoute;
                        }
                        // The list is rebuilt even when no route was derived; it goes to observers
                        // only if it changed.
                        newDeviceList = updateDeviceList();
                    }
                }
                catch( Exception e ) {
                    mLog.e(TAG, e.toString());
                }

            }
        }

        if (newDeviceList != null) {
            notifyDeviceList(newDeviceList);
        }
    }

    /**
     * Multi-line text for diagnostics: each nested block is indented by one more delim.
     * mMonitorAudioRouteTask is dereferenced, so this needs startObserving to have run.
     */
    public String dump(String padding, String delim) {
        StringBuilder stringBuilder = new StringBuilder() ;
        stringBuilder
                .append(padding).append("mToken: ").append(mToken.toString()).append('\n')
                .append(padding).append("mExecutor: ").append(mExecutor.toString()).append('\n')
                .append(padding).append("mDestroyed: ").append(mDestroyed).append('\n')
                .append(padding).append("LastDeviceList: ").append('\n')
                .append(padding).append("{").append('\n');
        for ( AudioDeviceInfo dev : mLastDeviceList )
            stringBuilder.append(padding + delim).append("{").append('\n')
                    .append(dev.dump(padding+delim+delim,delim)).append('\n')
                    .append(padding + delim).append("}").append('\n');

        stringBuilder
                .append(padding).append("}").append('\n')
                .append(padding).append("mBuiltInEarpieceDevice:").append('\n')
                .append(padding).append("{").append('\n')
                .append(mBuiltInEarpieceDevice == null?"null":mBuiltInEarpieceDevice.dump(padding+delim,delim)).append('\n')
                .append(padding).append("}").append('\n')
                .append(padding).append("mBuiltInSpeakerDevice:").append('\n')
                .append(padding).append("{").append('\n')
                .append(mBuiltInSpeakerDevice == null?"null":mBuiltInSpeakerDevice.dump(padding+delim,delim)).append('\n')
                .append(padding).append("}").append('\n')
                .append(padding).append("OsAudioManagerHelper: ").append('\n')
                .append(padding).append("{").append('\n')
                .append(mOsAudioManagerHelperBase.dump(padding + delim,delim)).append('\n')
                .append(padding).append("}").append('\n')
                .append(padding).append("OsBluetoothHelper: ").append('\n')
                .append(padding).append("{").append('\n')
                .append(mOsBluetoothHelperBase.dump(padding + delim,delim)).append('\n')
                .append(padding).append("}").append('\n')
                .append(padding).append("Monitor Audio Route Task: ").append('\n')
                .append(padding).append("{").append('\n')
                .append(padding + delim).append(mMonitorAudioRouteTask.toString()).append('\n')
                .append(padding).append("}").append('\n') ;

        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        // Single-line form; unlike dump it includes every device slot and does not call the
        // helpers' dump.
        return "AudioDevicesManagerBase{" +
                "mToken=" + mToken +
                ", mExecutor=" + mExecutor +
                ", mOsAudioManagerHelperBase=" + mOsAudioManagerHelperBase +
                ", mOsBluetoothHelperBase=" + mOsBluetoothHelperBase +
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
     * The API 23 target covers android.media.AudioDeviceInfo getId and getProductName. The name
     * comes from the sink, and the real OS ids let disconnect matching tell two headsets apart.
     */
    @TargetApi(23)
    private static  AudioDeviceInfo toBluetoothAudioDevice( android.media.AudioDeviceInfo  sink, android.media.AudioDeviceInfo  source)
    {
        return new AudioDeviceInfo()
                .setName(sink.getProductName().toString())
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                .setInputId(source.getId())
                .setOutputId(sink.getId())
                .setInputDevice(source)
                .setOutputDevice(sink)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * Both ids are UNKNOWN_DEVICE_ID, so disconnect matching of such entries depends on type
     * alone. The lint suppression concerns the getName call.
     */
    @SuppressLint("MissingPermission")
    protected static AudioDeviceInfo toBluetoothAudioDevice(BluetoothDevice bluetoothDevice)
    {
        return new AudioDeviceInfo()
                .setName(bluetoothDevice.getName())
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                .setInputId(UNKNOWN_DEVICE_ID)
                .setOutputId(UNKNOWN_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * A wired headset with a microphone and wired headphones without, matching the fields
     * findDeviceByType returns for those types. Output is stereo and input is mono.
     */
    private static AudioDeviceInfo toAudioDevice(WiredHeadsetPlugState wiredDevice) {
        return new AudioDeviceInfo()
                .setType(wiredDevice.hasMicrophone() ? AudioDeviceInfo.TYPE_WIRED_HEADSET : AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                .setName(wiredDevice.getName())
                .setInputId(wiredDevice.getInputDeviceId())
                .setOutputId(wiredDevice.getOutputDeviceId())
                .setInputDevice(wiredDevice.getInputDevice())
                .setOutputDevice(wiredDevice.getOutputDevice())
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO));
    }

    /**
     * Keeps the USB vendor and product ids in addition to the OS input and output ids; output is
     * stereo and input is mono.
     */
    protected static AudioDeviceInfo toAudioDevice(OsUsbDevice usbDevice) {
        return new AudioDeviceInfo()
                .setType(AudioDeviceInfo.TYPE_USB_DEVICE)
                .setName(usbDevice.getProductName())
                .setInputId(usbDevice.getInputId())
                .setOutputId(usbDevice.getOutputId())
                .setInputDevice(usbDevice.getInputDevice())
                .setOutputDevice(usbDevice.getOutputDevice())
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(2, AudioFormat.CHANNEL_OUT_STEREO))
                .setVendorId(usbDevice.getVendorId())
                .setProductId(usbDevice.getProductId());
    }

    /**
     * Fixed name and id 0; callers must create the built-in devices and fill their slots, as
     * initFallbackDevice and setFallbackDevice read the earpiece slot.
     */
    protected static AudioDeviceInfo createBuiltInEarpiece() {
        return new AudioDeviceInfo()
                .setName("Earpiece")
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                .setInputId(UNKNOWN_DEVICE_ID)
                .setOutputId(UNKNOWN_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }

    /**
     * Fixed name and id 0; this slot is the last resort in findCurrentAudioRoute and the target of
     * the speaker fallback.
     */
    protected static AudioDeviceInfo createBuiltInSpeaker() {
        return new AudioDeviceInfo()
                .setName("Speakerphone")
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                .setInputId(UNKNOWN_DEVICE_ID)
                .setOutputId(UNKNOWN_DEVICE_ID)
                .setIsActive(false)
                .setInputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_IN_MONO))
                .setOutputChannelLayout(new AudioDeviceInfo.ChannelLayout(1, AudioFormat.CHANNEL_OUT_MONO));
    }
}
