package com.zalsalin.voice.devicemanagement.devices;

import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.common.Observer;

import java.util.List;

/**
 * Common contract for the platform-specific managers in this package. Observers are keyed by
 * token, so removeObserver needs the exact object given to addObserver. startObserving and
 * stopObserving form a pair, and destroy is final: no method should be called afterwards.
 * pauseAudio and resumeAudio take a direction so input and output can be handled separately or
 * together.
 */
public interface AudioDevicesManagerInterface{

    /**
     * Adds observer for audio devices.
     *
     * @param token    Token, which allows removing the callback.
     * @param callback Callback object.
     */
    void addObserver(@NonNull Object token, @NonNull Observer<List<AudioDeviceInfo>> callback);

    /**
     * Removes observer for audio devices.
     *
     * @param token Token, which was passed to {@code addObserver} function.
     */
    void removeObserver(@NonNull Object token);

    /**
     * Starts observing for media routes (Earpiece, Speakerphone,
     * Bluetooth Headset, USB Headset, Wired Headset).
     */
    void startObserving();

    /**
     * Stop observing for media routes (Earpiece, Speakerphone,
     * Bluetooth Headset, USB Headset and wired headset).
     */
    void stopObserving();

    /**
     * Destroy device manager and every resource allocated.
     * After this function call all the device manager methods are not accessible.
     */
    void destroy();

    /**
     * Get list of available audio devices.
     *
     * @return List of available audio devices.
     */
    @NonNull
    List<AudioDeviceInfo> getDevices();

    /**
     * Sets new audio route for specified Routing Type.
     *
     * @param currentDevice New audio route.
     */
    int setAudioRoute(int currentDevice, Runnable onBeforeRouteChange, Runnable onAfterRouteChange);

    /**
     * Set the fallback route device.
     *
     * @param currentDevice New audio route
     * @return whether changing fallback device was successful
     */
    boolean setFallbackDevice(int currentDevice);

    /**
     * Return the fall back device route.
     *
     * @return RouteType of the chosen fallback device
     */
    int getFallbackDevice();

    /**
     * Pause Audio routing.
     */
    void pauseAudio(AudioRouteDirection audioRouteDirection);

    /**
     * Resume Audio routing.
     */
    void resumeAudio(AudioRouteDirection audioRouteDirection);

    /**
     * Returns multi-line string representation of the class.
     */
    String dump(String padding, String delim);

    /**
     * Returns user-friendly string representation of the class.
     */
    @Override
    String toString();
}
