/*
 * Stands in for the native layer in tests by recording every native* callback into its own lazily
 * created list, under this object's monitor. Each callback appends through add, which also wakes
 * any thread blocked in await. Tests read defensive copies through the accessors, and await or
 * awaitDeviceList block until a condition over those copies holds or five seconds pass. describe
 * turns a device array into a short string that tests compare against.
 */
package com.zalsalin.voice.devicemanagement;

import android.content.Context;

import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the native side for the tests: records each native* callback and lets a test wait for
 * one.
 */
class RecordingDeviceManagerSupport extends DeviceManagerSupport {

    /**
     * Upper bound for one await call, measured from its start, not per wait.
     */
    private static final long TIMEOUT_MILLIS = 5000;

    // No initializers: the super constructor already logs through nativeOnLog.
    private List<AudioDeviceInfo[]> mDeviceLists;
    private List<Integer> mModes;
    private List<float[]> mVolumes;
    private List<String> mLogs;
    private List<String> mRouteCalls;

    /**
     * Only the context and fallback device come from the test; the other two super arguments are
     * fixed values.
     */
    RecordingDeviceManagerSupport(Context context, int fallbackDevice) throws Exception {
        super(context, 42L, false, fallbackDevice);
    }

    @Override
    public synchronized void nativeOnAudioDeviceListChanged(AudioDeviceInfo[] devices) {
        // The list is created on first use because callbacks can arrive while the super
        // constructor runs, before field initializers would have run.
        mDeviceLists = add(mDeviceLists, devices);
    }

    @Override
    public synchronized void nativeOnModeChanged(int modeId) {
        mModes = add(mModes, modeId);
    }

    @Override
    public synchronized void nativeOnAudioStreamVolumeChanged(float volume, int streamType) {
        // The stream type is widened to float so that volume and stream type are kept together in
        // one two-element array.
        mVolumes = add(mVolumes, new float[]{volume, streamType});
    }

    @Override
    public synchronized void nativeOnLog(int level, String messageId, String message) {
        mLogs = add(mLogs, NLog.logLevelToString(level) + " " + messageId + ": " + message);
    }

    @Override
    public synchronized void nativeOnBeforeAudioRouteChanged() {
        mRouteCalls = add(mRouteCalls, "before");
    }

    @Override
    public synchronized void nativeOnAfterAudioRouteChanged() {
        mRouteCalls = add(mRouteCalls, "after");
    }

    /**
     * Must run with the monitor held, which every synchronized callback gives; notifyAll would
     * otherwise throw IllegalMonitorStateException.
     */
    private <T> List<T> add(List<T> list, T item) {
        List<T> result = list == null ? new ArrayList<>() : list;
        result.add(item);
        notifyAll();
        return result;
    }

    /**
     * A snapshot lets callers iterate after the lock is released, and a null list, meaning no
     * callback yet, reads as empty.
     */
    private static <T> List<T> copy(List<T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    synchronized List<AudioDeviceInfo[]> deviceLists() {
        return copy(mDeviceLists);
    }

    synchronized List<Integer> modes() {
        return copy(mModes);
    }

    synchronized List<float[]> volumes() {
        return copy(mVolumes);
    }

    synchronized List<String> logs() {
        return copy(mLogs);
    }

    synchronized List<String> routeCalls() {
        return copy(mRouteCalls);
    }

    synchronized boolean hasLog(String part) {
        // Matches a substring anywhere in a formatted line of the form "LEVEL id: message".
        return logs().stream().anyMatch(line -> line.contains(part));
    }

    /** Waits until the condition holds after a callback, failing after a timeout. */
    synchronized void await(String what, BooleanSupplier condition) throws InterruptedException {
        // wait releases the monitor so callbacks can append. The loop rechecks because any
        // callback, not only the one awaited, wakes it. The remaining time is recomputed each
        // pass, and zero or less is caught first, since wait(0) would block with no limit.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            wait(left);
        }
    }

    /** Waits for a device list callback whose list satisfies the description. */
    AudioDeviceInfo[] awaitDeviceList(String description) throws InterruptedException {
        // Only the most recent device list is compared, so an earlier list that matched does not
        // satisfy the wait.
        await("device list " + description, () -> {
            List<AudioDeviceInfo[]> lists = deviceLists();
            return !lists.isEmpty() && describe(lists.get(lists.size() - 1)).equals(description);
        });
        List<AudioDeviceInfo[]> lists = deviceLists();
        return lists.get(lists.size() - 1);
    }

    /** Type numbers in order, the active one starred, e.g. "1* 2 7". */
    static String describe(AudioDeviceInfo[] devices) {
        StringBuilder s = new StringBuilder();
        for (AudioDeviceInfo device : devices) {
            // The separator goes only before entries after the first. For example, an active type
            // 1 followed by inactive types 2 and 7 gives "1* 2 7", and an empty array gives "".
            s.append(s.length() == 0 ? "" : " ").append(device.type()).append(device.isActive() ? "*" : "");
        }
        return s.toString();
    }
}
