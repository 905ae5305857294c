package com.zalsalin.voice.devicemanagement.devices;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbHelper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Audio devices manager for API level 31 and above; the audio route and device handling is
 * delegated to {@link AudioDevicesManagerBase}.
 */
public class AudioDevicesManagerAboveApi31 extends AudioDevicesManagerBase implements AudioDevicesManagerInterface {
    private static final String TAG = "AudioDevicesManagerAboveApi31";
    private final OsUsbHelper mOsUsbHelper;
    private final OsAudioManagerHelper mOsAudioManagerHelper;
    private final OsBluetoothHelper mOsBluetoothHelper;


    @RequiresApi(api = Build.VERSION_CODES.S)
    public AudioDevicesManagerAboveApi31(
            @NonNull Context context,
            @NonNull NLog logger,
            @NonNull OsAudioManagerHelper audioManagerHelper,
            @NonNull OsBluetoothHelper osBluetoothHelper,
            boolean externalDeviceChangeMode,
            int fallbackRouteType,
            @NonNull ScheduledExecutorService executor) {
        super(context, logger, audioManagerHelper, osBluetoothHelper, externalDeviceChangeMode, executor);

        // mLog is the logger held by the base class and is already set by the super call.
        mOsUsbHelper = new OsUsbHelper(context, mLog);

        mOsAudioManagerHelper = Objects.requireNonNull(audioManagerHelper);
        mOsBluetoothHelper = Objects.requireNonNull(osBluetoothHelper);

        mLog.i(TAG, "Creating Audio Device Manager for Api above 31");

        enumerateDevices();

        initFallbackDevice(fallbackRouteType);
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void enumerateDevices(){
    }


    @Override
    public synchronized void startObserving() {
        // The lock order is this object's monitor, then mMutex. Any path that takes mMutex first
        // and then this monitor could deadlock against this method.
        synchronized (mMutex) {
            super.startObserving();
        }
    }


    @Override
    public synchronized void stopObserving() {
        super.stopObserving();
    }

    @Override
    public synchronized void destroy () {
        super.destroy ();
    }


    /**
     * Unlike start, stop and destroy, this method does not take this object's monitor.
     */
    @Override
    @NonNull
    public List<AudioDeviceInfo> getDevices() {
        return super.getDevices();
    }


    /**
     * Sets the current audio route to the type specified.
     * @param newRouteType Audio Route type as int
     * @param onBeforeRouteChange Callback to run before audio route is set
     * @param onAfterRouteChange Callback to run after audio route is set
     */
    @Override
    public int setAudioRoute(
            final int newRouteType,
            final Runnable onBeforeRouteChange,
            final Runnable onAfterRouteChange) {
        // The base result is returned unchanged.
        return super.setAudioRoute(newRouteType,onBeforeRouteChange , onAfterRouteChange );
    }


    /**
     * Pauses audio in the given direction.
     * @param audio_route_direction audio route direction
     */
    @Override
    public void pauseAudio(final AudioRouteDirection audio_route_direction) {
        super.pauseAudio(audio_route_direction);
    }



    /**
     * Resumes audio in the given direction.
     * @param audio_route_direction audio route direction
     */
    @Override
    public void resumeAudio(final AudioRouteDirection audio_route_direction) {
        super.resumeAudio(audio_route_direction);
    }


    /**
     * Returns the manager state as text
     * @param prefix Prefix string for each line
     * @param tab a tab string
     */
    @Override
    public String dump(String prefix, String tab) {
        return super.dump(prefix, tab);
    }


    @Override
    public String toString() {
        return super.toString();
    }


}
