package com.zalsalin.voice.devicemanagement.volume;

import android.media.AudioManager;

/**
 * Contains current volume level and maximum available volume level for stream type.
 *
 * @see android.media.AudioManager#getStreamVolume(int)
 * @see android.media.AudioManager#getStreamMaxVolume(int)
 */
public class AudioStreamVolume {
    /**
     * Listed in streamTypeToString alongside the AudioManager stream constants, so case labels
     * must stay distinct from them or the switch will not compile.
     */
    public static final int STREAM_BLUETOOTH_SCO = 6;

    private final int mRawVolume;
    private final int mMaxVolume;
    private final int mStreamType;

    /**
     * Create AudioStreamVolume based on the next params:
     * @param rawVolume current volume level for particular stream type
     * @param maxVolume max available volume level for particular stream type
     * @param streamType see {@link android.media.AudioSystem}
     */
    public AudioStreamVolume(int rawVolume, int maxVolume, int streamType) {
        mRawVolume = rawVolume;
        mMaxVolume = maxVolume;
        mStreamType = streamType;
    }

    /**
     * Return raw audio stream value. Value may range from 0 to getMaxVolume().
     * @return cur volume
     */
    public int getRawVolume() {
        return mRawVolume;
    }

    /**
     * Return maximum volume available for particular stream type
     * @return max volume
     */
    public int getMaxVolume() {
        return mMaxVolume;
    }

    /**
     * Return stream type which was used for AudioStreamVolume calculation.
     * @return see {@link android.media.AudioSystem}
     */
    public int getStreamType() {
        return mStreamType;
    }

    /**
     * Calculate volume scaled between 0 to 1.0. Formula: getRawVolume() / getMaxVolume()
     * @return volume scaled between 0 to 1.0
     */
    public float getVolume() {
        // Float division, so raw 7 of max 15 gives about 0.4667. A max of 0 gives NaN for raw 0
        // and Infinity otherwise, with no exception.
        return (float) mRawVolume / mMaxVolume;
    }

    /**
     * Equal only when max, raw and stream type all match. The manager relies on this to decide
     * whether a re-queried volume counts as a change.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AudioStreamVolume)) {
            return false;
        }
        final AudioStreamVolume lhs = (AudioStreamVolume) o;
        return mMaxVolume == lhs.mMaxVolume
                && mRawVolume == lhs.mRawVolume
                && mStreamType == lhs.mStreamType;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. For max 15, raw 7, stream 3:
        // ((17*31+15)*31+7)*31+3 = 521082.
        int result = 17;
        result = 31 * result + mMaxVolume;
        result = 31 * result + mRawVolume;
        result = 31 * result + mStreamType;
        return result;
    }

    @Override
    public String toString() {
        return "AudioStreamVolume{" +
                "mRawVolume=" + mRawVolume +
                ", mMaxVolume=" + mMaxVolume +
                ", mStreamType=" + streamTypeToString(mStreamType) +
                ", getVolume()=" + getVolume() +
                '}';
    }

    /**
     * Formats as name plus numeric value, for example "STREAM_MUSIC(3)". Unknown values give
     * "UndefinedStreamType(n)" instead of throwing, so toString works for any int.
     */
    static String streamTypeToString(int streamType) {
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                return "STREAM_VOICE_CALL(" + AudioManager.STREAM_VOICE_CALL + ')';
            case AudioManager.STREAM_SYSTEM:
                return "STREAM_SYSTEM(" + AudioManager.STREAM_SYSTEM + ')';
            case AudioManager.STREAM_RING:
                return "STREAM_RING(" + AudioManager.STREAM_RING + ')';
            case AudioManager.STREAM_MUSIC:
                return "STREAM_MUSIC(" + AudioManager.STREAM_MUSIC + ')';
            case AudioManager.STREAM_ALARM:
                return "STREAM_ALARM(" + AudioManager.STREAM_ALARM + ')';
            case AudioManager.STREAM_NOTIFICATION:
                return "STREAM_NOTIFICATION(" + AudioManager.STREAM_NOTIFICATION + ')';
            case STREAM_BLUETOOTH_SCO:
                return "STREAM_BLUETOOTH_SCO(" + STREAM_BLUETOOTH_SCO + ')';
            case AudioManager.STREAM_DTMF:
                return "STREAM_DTMF(" + AudioManager.STREAM_DTMF + ')';
            default:
                return "UndefinedStreamType(" + streamType + ')';
        }
    }
}
