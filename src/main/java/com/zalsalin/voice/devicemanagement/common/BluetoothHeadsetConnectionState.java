/*
 * Holds one snapshot of a Bluetooth headset's connection: its current and previous state, plus
 * either the BluetoothDevice from a connection broadcast or the sink and source audio devices. The
 * two ways of creating it fill different fields. parse sets the device and leaves both audio
 * devices null. The public constructor sets the audio devices and leaves the device null. Callers
 * must therefore null-check the accessors that belong to the path they did not use. dump and
 * toString render the same five fields, and both print the audio devices through a helper.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.utils.ExtraUtils;
import com.zalsalin.voice.devicemanagement.utils.Utils;

/**
 * The connection state of a Bluetooth headset: from a headset connection broadcast (below API 23)
 * with its BluetoothDevice, or from the SCO audio devices (API 23 and up) with the sink and source.
 */
public final class BluetoothHeadsetConnectionState {

    /** The connection states, with BluetoothProfile's ids. */
    public enum State implements IntegerEnumerable {
        DISCONNECTED(BluetoothProfile.STATE_DISCONNECTED),
        CONNECTING(BluetoothProfile.STATE_CONNECTING),
        CONNECTED(BluetoothProfile.STATE_CONNECTED),
        DISCONNECTING(BluetoothProfile.STATE_DISCONNECTING);

        private final int mId;

        State(int id) {
            mId = id;
        }

        @Override
        public int getId() {
            return mId;
        }
    }

    private final State mState;
    /**
     * No accessor returns this value; it is seen only in dump and toString.
     */
    private final State mPreviousState;
    private final BluetoothDevice mBluetoothDevice;
    private final android.media.AudioDeviceInfo mSinkDevice;
    private final android.media.AudioDeviceInfo mSourceDevice;

    /**
     * Delegates with a null BluetoothDevice, so bluetoothDevice() returns null for every value
     * built here.
     */
    public BluetoothHeadsetConnectionState(android.media.AudioDeviceInfo sinkDevice,
                                           android.media.AudioDeviceInfo sourceDevice,
                                           State state, State previousState) {
        this(null, sinkDevice, sourceDevice, state, previousState);
    }

    private BluetoothHeadsetConnectionState(BluetoothDevice bluetoothDevice,
                                            android.media.AudioDeviceInfo sinkDevice,
                                            android.media.AudioDeviceInfo sourceDevice,
                                            State state, State previousState) {
        mBluetoothDevice = bluetoothDevice;
        mSinkDevice = sinkDevice;
        mSourceDevice = sourceDevice;
        mState = state;
        mPreviousState = previousState;
    }

    /**
     * Parses a headset connection state broadcast. Another action, a missing extra, a missing
     * device or an unknown state throws.
     */
    public static BluetoothHeadsetConnectionState parse(Intent intent) throws ParseException {
        if (intent == null) {
            throw new ParseException("Null parameter");
        }
        if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            throw new ParseException("Intent - missing action");
        }
        State state = ExtraUtils.getIntEnumExtras(intent, BluetoothProfile.EXTRA_STATE, State.class);
        State previousState = ExtraUtils.getIntEnumExtras(intent, BluetoothProfile.EXTRA_PREVIOUS_STATE, State.class);
        BluetoothDevice device = ExtraUtils.getParcelableExtras(intent, BluetoothDevice.EXTRA_DEVICE);
        // A null device is rejected here because a value from parse has no audio devices either,
        // so without it the value would identify no headset at all.
        if (device == null) {
            throw new ParseException("Intent - missing device");
        }
        return new BluetoothHeadsetConnectionState(device, null, null, state, previousState);
    }

    public State state() {
        return mState;
    }

    @Nullable
    public BluetoothDevice bluetoothDevice() {
        return mBluetoothDevice;
    }

    @Nullable
    public android.media.AudioDeviceInfo sinkDevice() {
        return mSinkDevice;
    }

    @Nullable
    public android.media.AudioDeviceInfo sourceDevice() {
        return mSourceDevice;
    }

    /**
     * Writes one field per line, each starting with prefix and ending in a newline; with prefix "
     * " the first line reads "  mState=CONNECTED" for a connected headset.
     */
    public String dump(String prefix, String indentation) {
        StringBuilder s = new StringBuilder();

        s.append(prefix).append("mState=").append(mState).append('\n');
        s.append(prefix).append("mPreviousState=").append(mPreviousState).append('\n');
        s.append(prefix).append("mBluetoothDevice=").append(mBluetoothDevice).append('\n');
        // The audio devices go through the printing helper rather than their own toString, both
        // here and in toString below.
        s.append(prefix).append("mSinkDevice=").append(Utils.printAudioDeviceInfo(mSinkDevice)).append('\n');
        s.append(prefix).append("mSourceDevice=").append(Utils.printAudioDeviceInfo(mSourceDevice)).append('\n');

        return s.toString();
    }

    @Override
    public String toString() {
        // A single-line form of the same five fields as dump, separated by commas.
        return "BluetoothHeadsetConnectionState{" +
                "mState=" + mState + ", " +
                "mPreviousState=" + mPreviousState + ", " +
                "mBluetoothDevice=" + mBluetoothDevice + ", " +
                "mSinkDevice=" + Utils.printAudioDeviceInfo(mSinkDevice) + ", " +
                "mSourceDevice=" + Utils.printAudioDeviceInfo(mSourceDevice) +
                '}';
    }
}
