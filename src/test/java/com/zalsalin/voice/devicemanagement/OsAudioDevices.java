package com.zalsalin.voice.devicemanagement;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/**
 * Builds complete platform audio devices (type, name, id, direction, rates, channels) through the
 * hidden constructors, for Robolectric's AudioManager.
 */
final class OsAudioDevices {

    private OsAudioDevices() {
    }

    static AudioDeviceInfo output(int type, int id, String name) {
        return create(type, id, name, true);
    }

    static AudioDeviceInfo input(int type, int id, String name) {
        return create(type, id, name, false);
    }

    /** A phone's built-in devices: earpiece (id 1), speaker (id 2) and microphone (id 3). */
    static void givePhoneDevices(AudioManager audioManager) {
        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                output(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1, "Earpiece"),
                output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker")));
        shadowOf(audioManager).setInputDevices(Arrays.asList(
                input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 3, "Microphone")));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static AudioDeviceInfo create(int type, int id, String name, boolean sink) {
        try {
            Class handleClass = Class.forName("android.media.AudioHandle");
            Object handle = ReflectionHelpers.callConstructor(handleClass, ClassParameter.from(int.class, id));
            int internalType = sink
                    ? AudioDeviceInfo.convertDeviceTypeToInternalDevice(type)
                    : AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type);
            AudioDevicePort port = ReflectionHelpers.callConstructor(AudioDevicePort.class,
                    new ClassParameter(handleClass, handle),
                    ClassParameter.from(String.class, name),
                    ClassParameter.from(int[].class, new int[]{48000}),
                    ClassParameter.from(int[].class, new int[]{sink ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_IN_MONO}),
                    ClassParameter.from(int[].class, new int[0]),
                    ClassParameter.from(int[].class, new int[]{AudioFormat.ENCODING_PCM_16BIT}),
                    ClassParameter.from(AudioGain[].class, new AudioGain[0]),
                    ClassParameter.from(int.class, internalType),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(int[].class, new int[0]),
                    ClassParameter.from(int[].class, new int[0]));
            return new AudioDeviceInfo(port);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
