/*
 * Bridges Android audio services to a native counterpart: the constructor picks an audio devices
 * manager by SDK level, builds mode and stream volume managers that share one scheduled thread
 * pool, and registers an observer on each under a single token. Changes reported by those managers
 * arrive in the synchronized on... handlers, which pass them to native methods while the object is
 * not destroyed. The NLog given to the managers sends its messages to onLog and from there to
 * nativeOnLog. Callers start and stop device observation, query or change route, mode and volume,
 * and finally call destroy, which unregisters the observers and shuts down the pool.
 */
package com.zalsalin.voice.devicemanagement;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelperPreApi23;
import com.zalsalin.voice.devicemanagement.common.OsPermissionHelper;
import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;
import com.zalsalin.voice.devicemanagement.devices.AudioDevicesManagerApi23To30;
import com.zalsalin.voice.devicemanagement.devices.AudioDevicesManagerInterface;
import com.zalsalin.voice.devicemanagement.devices.AudioDevicesManagerPreApi23;
import com.zalsalin.voice.devicemanagement.devices.AudioRouteDirection;
import com.zalsalin.voice.devicemanagement.mode.AudioMode;
import com.zalsalin.voice.devicemanagement.mode.AudioModeManager;
import com.zalsalin.voice.devicemanagement.volume.AudioStreamVolume;
import com.zalsalin.voice.devicemanagement.volume.AudioStreamVolumeManager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DeviceManagerSupport {

   /**
    * Size of the scheduled pool shared by the Bluetooth helper and all three managers.
    */
   private static final int EXECUTORS_NUMBER_OF_THREADS = 3;

   private final long mNativeHandle;
   private final Context mContext;
   /**
    * One identity key is used to add each observer and later to remove it in destroy, so both must
    * see the same object.
    */
   private final Object mToken = new Object();
   private final NLog mLog;
   private final OsPermissionHelper mOsPermissionHelper;
   private final ScheduledExecutorService mExecutor;
   private final AudioDevicesManagerInterface mSupportAudioManager;
   private final AudioModeManager mAudioModeManager;
   private final AudioStreamVolumeManager mAudioStreamVolumeManager;

   /**
    * Written by destroy and read by the handlers and onLog, all synchronized on this object, so no
    * native call begins once destroy has returned.
    */
   private boolean mDestroyed;

   /**
    * DeviceManagerSupport Constructor
    *
    * @param context                      Cannot be null.
    * @param nativeHandle                 Handle of the native counterpart.
    * @param external_device_change_mode  Passed on to the audio devices manager.
    * @param fallbackDevice               fallback device type (AudioDeviceType)
    * @throws Exception                   If any of the managers could not be created.
    */
   public DeviceManagerSupport(Context context,
                               long nativeHandle,
                               boolean external_device_change_mode,
                               int fallbackDevice) throws Exception {
      // Fails at once on a null context, before any field is assigned or any manager is created.
      Objects.requireNonNull(context);

      mContext = context;
      mNativeHandle = nativeHandle;
      mDestroyed = false;
      // The logger is created before the try block because destroy logs first, and it must work if
      // a later step throws.
      mLog = new NLog(this::onLog);
      mLog.i(TAG, "Creating DeviceManagerSupport ...");

      try {
         mOsPermissionHelper = new OsPermissionHelper(context);
         mExecutor = Executors.newScheduledThreadPool(EXECUTORS_NUMBER_OF_THREADS);

         // Below API 23 the PreApi23 helpers are used; API 23 to 30 and API 31 and higher both
         // build AudioDevicesManagerApi23To30 with the same helpers.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mSupportAudioManager = new AudioDevicesManagerPreApi23(
               context,
               mLog,
               new OsAudioManagerHelperPreApi23(context, mLog),
               new OsBluetoothHelperPreApi23(context, mExecutor, mLog),
               external_device_change_mode, fallbackDevice, mExecutor);
         } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { //support for api 23 to 30
            mSupportAudioManager =
               new AudioDevicesManagerApi23To30(context, mLog, new OsAudioManagerHelper(context, mLog),
                  new OsBluetoothHelper(context, mExecutor, mLog), external_device_change_mode, fallbackDevice, mExecutor);
         } else {  //support api 31 and higher
            mSupportAudioManager =
               new AudioDevicesManagerApi23To30(context, mLog, new OsAudioManagerHelper(context, mLog),
                  new OsBluetoothHelper(context, mExecutor, mLog), external_device_change_mode, fallbackDevice, mExecutor);
         }

         // Registered before start is called, so the first device list reported after observation
         // begins reaches onAudioDeviceListChanged.
         mSupportAudioManager.addObserver(mToken, this::onAudioDeviceListChanged);

         mAudioModeManager = new AudioModeManager(mContext, mLog, mExecutor);
         mAudioModeManager.addObserver(mToken, this::onAudioModeChanged);

         mAudioStreamVolumeManager = new AudioStreamVolumeManager(mContext, mLog, context.getContentResolver(), mExecutor);
         mAudioStreamVolumeManager.addObserver(mToken, this::onAudioStreamVolumeChanged);
      } catch (Throwable exc) {
         // Fields not yet assigned when the failure occurs are still null here, which is why
         // destroy checks each one; after cleanup the original error is rethrown unchanged.
         destroy();
         throw exc;
      }
   }

   /**
    * Start listening for audio devices.
    */
   public void start() {
      mLog.i(TAG, "Start observing");
      mSupportAudioManager.startObserving();
   }

   /**
    * Stop listening for audio devices.
    */
   public void stop() {
      mLog.i(TAG, "Stop observing");
      mSupportAudioManager.stopObserving();
   }

   /**
    * Pause audio route changes for the given direction.
    */
   public void pause(int direction) {
      // findById returns null for an unknown id; the call then logs the allowed values and returns
      // without touching any route.
      AudioRouteDirection device_direction = AudioRouteDirection.findById(direction);
      if (device_direction == null) {
         mLog.w(TAG, "direction argument is invalid. Undefined value: (" + direction + "). Allowed values: " +
            Arrays.toString(AudioRouteDirection.values()));
         return;
      }

      mLog.i(TAG, "Pausing audio route " + device_direction.toString());
      mSupportAudioManager.pauseAudio(device_direction);
   }

   /**
    * Resume audio route changes for the given direction.
    */
   public void resume(int direction) {
      // Same validation as pause: an unknown id is logged and ignored.
      AudioRouteDirection device_direction = AudioRouteDirection.findById(direction);
      if (device_direction == null) {
         mLog.w(TAG, "direction argument is invalid. Undefined value: (" + direction + "). Allowed values: " +
            Arrays.toString(AudioRouteDirection.values()));
         return;
      }

      mLog.i(TAG, "Resume audio route " + device_direction.toString());
      mSupportAudioManager.resumeAudio(device_direction);
   }

   /**
    * Free all resources associated with this object.
    */
   public synchronized void destroy() {
      // This thread already holds the monitor, so the reentrant call into synchronized onLog goes
      // through, and because mDestroyed is still false the message reaches native code.
      mLog.i(TAG, "Destroying...");

      // Each observer is removed with mToken, the same key used for registration in the
      // constructor.
      if (mSupportAudioManager != null) {
         mSupportAudioManager.removeObserver(mToken);
         mSupportAudioManager.destroy();
      }

      if (mAudioModeManager != null) {
         mAudioModeManager.removeObserver(mToken);
      }

      if (mAudioStreamVolumeManager != null) {
         mAudioStreamVolumeManager.removeObserver(mToken);
         mAudioStreamVolumeManager.destroy();
      }

      if (mExecutor != null) {
         // shutdownNow interrupts running tasks and drops queued ones, so no scheduled manager
         // work runs after teardown.
         mExecutor.shutdownNow();
      }

      // Set only after teardown, so messages logged through onLog during teardown still reach
      // native code.
      mDestroyed = true;
   }

   private synchronized void onAudioDeviceListChanged(List<AudioDeviceInfo> deviceList) {
      // Converts the list to an array for the native call; for example, a list of two devices
      // becomes a two-element array. The log line still runs after destroy, but onLog drops it
      // then.
      final AudioDeviceInfo[] devices = deviceList.toArray(new AudioDeviceInfo[deviceList.size()]);
      mLog.i(TAG, "Call from Java: nativeOnAudioDeviceListChanged(devices=" + Arrays.toString(devices) + ")");
      if (!mDestroyed) {
         nativeOnAudioDeviceListChanged(devices);
      }
   }

   private synchronized void onAudioModeChanged(AudioMode mode) {
      mLog.i(TAG, "Call from Java: nativeOnModeChanged(mode=" + mode + ")");
      if (!mDestroyed) {
         // The mode crosses to native code only as its integer id.
         nativeOnModeChanged(mode.getId());
      }
   }

   private synchronized void onAudioStreamVolumeChanged(AudioStreamVolume audioStreamVolume) {
      mLog.i(TAG, "Call from Java: nativeOnAudioStreamVolumeChanged(" + audioStreamVolume + ")");
      if (!mDestroyed) {
         // The volume and the stream type are passed as two separate primitives, not as the
         // object.
         nativeOnAudioStreamVolumeChanged(audioStreamVolume.getVolume(), audioStreamVolume.getStreamType());
      }
   }

   /**
    * Receives every message from mLog. Once destroyed, messages are dropped silently. If the
    * native call throws an Exception, the message is written to the Android log instead, with
    * messageId used as the tag.
    */
   public synchronized void onLog(int level, String messageId, String message) {
      try {
         if (!mDestroyed) {
            nativeOnLog(level, messageId, message);
         }
      } catch (Exception exc) {
         Log.e(messageId, message, exc);
      }
   }


   /**
    * Returns the declared permissions as reported by the permission helper.
    *
    * @return array of permission names
    */
   public @NonNull String[] hasAllDeclaredPermissions() {
      // The array comes straight from the permission helper without change.
      return mOsPermissionHelper.hasAllDeclaredPermissions();
   }

   /**
    * Checks if {@link android.Manifest.permission#RECORD_AUDIO} permission is granted
    *
    * @return If permission is granted: true, false otherwise.
    */
   public boolean hasRecordPermission() {
      return mOsPermissionHelper.hasRecordPermission();
   }

   /**
    * Return list of all known audio devices.
    */
   public @NonNull AudioDeviceInfo[] getAudioDevices() {
      // The list is copied into an array of exactly its size, so an empty list yields an empty
      // array, not null.
      List<AudioDeviceInfo> deviceList = mSupportAudioManager.getDevices();
      return deviceList.toArray(new AudioDeviceInfo[deviceList.size()]);
   }

   /**
    * Set audio device id
    * @return result
    */
   public int setAudioRoute(int deviceType) {
      // The two native hooks are handed to the devices manager as callbacks to run before and
      // after it applies the new route; the return value is whatever that manager reports.
      return mSupportAudioManager.setAudioRoute(deviceType,
         this::nativeOnBeforeAudioRouteChanged,
         this::nativeOnAfterAudioRouteChanged);
   }

   public boolean setFallbackDevice(int fallbackDevice) {
      return mSupportAudioManager.setFallbackDevice(fallbackDevice);
   }

   public int getFallbackDevice() {
      return mSupportAudioManager.getFallbackDevice();
   }

   public int getMode() {
      // Only the id of the current mode is returned, matching the ids setMode accepts.
      AudioMode mode = mAudioModeManager.getMode();
      return mode.getId();
   }

   public boolean setMode(int modeId) {
      // An unknown id is logged with the allowed values, and false is returned without calling the
      // mode manager.
      AudioMode mode = AudioMode.findById(modeId);
      if (mode == null) {
         mLog.w(TAG, "modeId argument is invalid. Undefined value: (" + modeId + "). Allowed values: " +
            Arrays.toString(AudioMode.values()));
         return false;
      }

      return mAudioModeManager.setMode(mode);
   }

   public float getAudioStreamVolume(int streamType) {
      // Returns only the volume part of the AudioStreamVolume that the manager reports for this
      // stream type.
      return mAudioStreamVolumeManager.getAudioStreamVolume(streamType).getVolume();
   }

   /**
    * Increments number of observers of system volume
    *
    * @param streamType see @p AudioStreamVolume
    */
   public void incAudioStreamVolumeObserverCount(int streamType) {
      // The per-stream count is kept by the volume manager; decAudioStreamVolumeObserverCount
      // below is its counterpart.
      mAudioStreamVolumeManager.incObserverCount(streamType);
   }

   /**
    * Decrements number of observers of system volume
    *
    * @param streamType see @p AudioStreamVolume
    */
   public void decAudioStreamVolumeObserverCount(int streamType) {
      mAudioStreamVolumeManager.decObserverCount(streamType);
   }


   /**
    * Returns object inner state in text representation.
    * The output is using "\n" as newline delimiter.
    *
    * @param padding Returned inner state will be padded with this string.
    */
   public String dump(String padding, String delim) {
      // Builds sections in a fixed order: mode, five stream volumes, devices inside braces, system
      // features, then the devices manager's own dump. For example, with padding "" and delim "
      // ", the mode line has no indent, while each device and each feature line is indented by two
      // spaces.
      StringBuilder stringBuilder = new StringBuilder();
      List<AudioDeviceInfo> devices = mSupportAudioManager.getDevices();
      final PackageManager packageManager = mContext.getPackageManager();
      stringBuilder.append(padding).append("Mode: ").append(mAudioModeManager.getMode()).append('\n');
      stringBuilder.append(padding).append("Volume for STREAM_MUSIC: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(
         AudioManager.STREAM_MUSIC).getVolume()).append('\n');
      stringBuilder.append(padding).append("Volume for STREAM_VOICE_CALL: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(
         AudioManager.STREAM_VOICE_CALL).getVolume()).append('\n');
      stringBuilder.append(padding).append("Volume for STREAM_SYSTEM: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(
         AudioManager.STREAM_SYSTEM).getVolume()).append('\n');
      stringBuilder.append(padding).append("Volume for STREAM_RING: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(
         AudioManager.STREAM_RING).getVolume()).append('\n');
      stringBuilder.append(padding).append("Volume for STREAM_ALARM: ").append(mAudioStreamVolumeManager.getAudioStreamVolume(
         AudioManager.STREAM_ALARM).getVolume()).append('\n');
      stringBuilder.append(padding).append("Devices: ").append('\n');
      stringBuilder.append(padding).append("{").append('\n');
      for (AudioDeviceInfo dev : devices) {
         // Each device is dumped one level deeper by appending delim to the current padding.
         stringBuilder.append(dev.dump(padding + delim, delim)).append('\n');
      }
      stringBuilder.append(padding).append("}").append('\n');

      stringBuilder.append(padding).append("Device Features: ").append('\n');

      // If there is no package manager or feature array, the section keeps only its header line.
      if (packageManager != null) {
         FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
         if (features != null) {
            for (FeatureInfo f : features) {
               stringBuilder.append(padding + delim).append(f.name).append(": ").append(f.toString()).append("\n");
            }
         }
      }

      stringBuilder.append(padding).append("Audio Device Manager: ").append('\n');
      // The devices manager's dump is nested one level deeper, like the device entries.
      stringBuilder.append(mSupportAudioManager.dump(padding + delim, delim)).append("\n");

      return stringBuilder.toString();
   }

   private static final String TAG = "DeviceManagerSupport";

   /**
    * Native callbacks invoked only from the synchronized handlers above, and only while mDestroyed
    * is false.
    */
   public native void nativeOnAudioDeviceListChanged(@NonNull AudioDeviceInfo[] devices);

   public native void nativeOnModeChanged(int modeId);

   public native void nativeOnAudioStreamVolumeChanged(float volume, int streamType);

   public native void nativeOnLog(int level, String messageId, String message);

   /**
    * Native method called before a new audio route is applied.
    */
   public native void nativeOnBeforeAudioRouteChanged();

   /**
    * Native method called after a new audio route has been applied.
    */
   public native void nativeOnAfterAudioRouteChanged();
}
