/*
 * Holds an immutable snapshot of a wired headset or headphone plug event. It is built either from
 * a headset plug broadcast Intent or, on API 23 and above, from platform AudioDeviceInfo objects.
 * The three parse methods validate their input and throw ParseException on anything they cannot
 * map. All of them then go through the public constructor, which derives the input and output ids
 * from the device objects. dump and toString render the stored values for logs.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.utils.Utils;

/**
 * This class represent the meaningful part of {@link Intent} with {@link Intent#ACTION_HEADSET_PLUG} action
 */
public final class WiredHeadsetPlugState {
    /**
     * Extras of the headset plug intent
     */
    private static final String EXTRA_STATE = "state";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_MICROPHONE = "microphone";
    /**
     * The plug and microphone extras must equal exactly these values; any other integer fails
     * parsing.
     */
    private static final int STATE_UNPLUGGED = 0;
    private static final int STATE_PLUGGED = 1;
    private static final int MIC_UNAVAILABLE = 0;
    private static final int MIC_AVAILABLE = 1;

    private final boolean mHasMicrophone;
    private final boolean mIsPlugged;
    private final String mName;
    private final android.media.AudioDeviceInfo mSourceDevice;      // source device is only set with Api23+ and when hasMicrophone
    private final android.media.AudioDeviceInfo mSinkDevice;
    /**
     * Platform id of the source device, or 0 when there is no source; mOutputDeviceId follows the
     * same rule for the sink.
     */
    private final int mInputDeviceId;
    private final int mOutputDeviceId;

    public static
    WiredHeadsetPlugState parse(Intent intent) throws ParseException {
        boolean isPlugged;
        boolean hasMicrophone;
        String name;
        if (intent == null) {
            throw new ParseException("Null parameter");
        }

        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            throw new ParseException("Intent - missing action");
        }
        if (intent.hasExtra(EXTRA_STATE)) {
            // The -1 default only appears when the extra holds a non-int value, and that case
            // falls to the exception branch.
            int state = intent.getIntExtra(EXTRA_STATE, -1);
            switch (state) {
                case STATE_UNPLUGGED:
                    isPlugged = false;
                    break;
                case STATE_PLUGGED:
                    isPlugged = true;
                    break;
                default:
                    throw new ParseException("Intent - incorrect plug state");
            }
        } else {
            throw new ParseException("Intent - missing extra state");
        }
        if (intent.hasExtra(EXTRA_NAME)) {
            name = intent.getStringExtra(EXTRA_NAME);
        } else {
            name = "";
        }
        if (intent.hasExtra(EXTRA_MICROPHONE)) {
            int mic = intent.getIntExtra(EXTRA_MICROPHONE, -1);
            switch (mic) {
                case MIC_UNAVAILABLE:
                    hasMicrophone = false;
                    break;
                case MIC_AVAILABLE:
                    hasMicrophone = true;
                    break;
                default:
                    throw new ParseException("Intent - incorrect microphone availability state");
            }
        } else {
            throw new ParseException("Intent - missing microphone extra state");
        }
        /* For Api w/o source sink and source should be initialized with nulls */
        return new WiredHeadsetPlugState(null, null, isPlugged, name, hasMicrophone);
    }

    @TargetApi(23)
    public static
    WiredHeadsetPlugState parse(@NonNull android.media.AudioDeviceInfo device, boolean isPlugged) throws ParseException {
        switch (device.getType()) {
            case android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET:
                // a wired headset serves as both sink and source
                return new WiredHeadsetPlugState(device, device, isPlugged, device.getProductName().toString(), true);
            case android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return new WiredHeadsetPlugState(device, null, isPlugged, device.getProductName().toString(), false);
            default:
                throw new ParseException("");
        }
    }

    @TargetApi(23)
    public static
    WiredHeadsetPlugState parse(@NonNull android.media.AudioDeviceInfo sinkDevice, @NonNull android.media.AudioDeviceInfo sourceDevice, boolean isPlugged) throws ParseException {
        return new WiredHeadsetPlugState(sinkDevice, sourceDevice, isPlugged, sinkDevice.getProductName().toString(), true);
    }

    public
    WiredHeadsetPlugState(android.media.AudioDeviceInfo sinkDevice, android.media.AudioDeviceInfo sourceDevice, boolean isPlugged, String name, boolean hasMicrophone) {
        this.mSinkDevice = sinkDevice;
        this.mSourceDevice = sourceDevice;
        this.mInputDeviceId = (sourceDevice == null) ? 0 : sourceDevice.getId();
        this.mOutputDeviceId = (sinkDevice == null) ? 0 : sinkDevice.getId();
        this.mIsPlugged = isPlugged;
        this.mName = name;
        this.mHasMicrophone = hasMicrophone;
    }

    public
    int getInputDeviceId() {
        return mInputDeviceId;
    }

    public
    int getOutputDeviceId() {
        return mOutputDeviceId;
    }

    public
    android.media.AudioDeviceInfo getInputDevice() {
        return mSourceDevice;
    }

    public
    android.media.AudioDeviceInfo getOutputDevice() {
        return mSinkDevice;
    }

    public
    boolean isPlugged() {
        return mIsPlugged;
    }

    public
    String getName() {
        return mName;
    }

    public
    boolean hasMicrophone() {
        return mHasMicrophone;
    }

    public
    String dump(String prefix, String indentation) {
        StringBuilder s = new StringBuilder();

        s.append(prefix).append("mInputDeviceId=").append(mInputDeviceId).append('\n');
        s.append(prefix).append("mOutputDeviceId=").append(mOutputDeviceId).append('\n');
        s.append(prefix).append("mSinkDevice=").append(Utils.printAudioDeviceInfo(mSinkDevice)).append('\n');
        s.append(prefix).append("mSourceDevice=").append(Utils.printAudioDeviceInfo(mSourceDevice)).append('\n');
        s.append(prefix).append("mIsPlugged=").append(mIsPlugged).append('\n');
        s.append(prefix).append("mName=").append(mName).append('\n');
        s.append(prefix).append("mHasMicrophone=").append(mHasMicrophone).append('\n');

        return s.toString();
    }

    @Override
    public
    String toString() {
        return "WiredHeadsetPlugState{" +
                "mInputDeviceId=" + mInputDeviceId + ", " +
                "mOutputDeviceId=" + mOutputDeviceId + ", " +
                "mSinkDevice=" + Utils.printAudioDeviceInfo(mSinkDevice) + ", " +
                "mSourceDevice=" + Utils.printAudioDeviceInfo(mSourceDevice) + ", " +
                "mIsPlugged=" + mIsPlugged + ", " +
                "mName='" + mName + '\'' + ", " +
                "mHasMicrophone=" + mHasMicrophone +
                '}';
    }
}
