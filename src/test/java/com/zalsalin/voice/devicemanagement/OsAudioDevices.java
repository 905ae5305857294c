/*
 * Creates android.media.AudioDeviceInfo and UsbDevice objects that Robolectric's shadows can list
 * and report, so tests can plug and unplug devices. output and input fix 48 kHz with a stereo or
 * mono channel mask and pass through create, which builds the hidden AudioHandle and
 * AudioDevicePort by reflection and wraps the port. givePhoneDevices uses them to install a
 * phone's built-in set, and usbAudioDevice builds a USB device through UsbDevice.Builder.
 */
package com.zalsalin.voice.devicemanagement;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.os.Parcelable;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/**
 * Builds complete platform audio and USB devices through the hidden constructors, for Robolectric's
 * AudioManager and broadcasts.
 */
final class OsAudioDevices {

    /**
     * Holds only static factories, so no instance is ever made.
     */
    private OsAudioDevices() {
    }

    static AudioDeviceInfo output(int type, int id, String name) {
        return create(type, id, name, true, new int[]{48000}, new int[]{AudioFormat.CHANNEL_OUT_STEREO});
    }

    static AudioDeviceInfo input(int type, int id, String name) {
        return create(type, id, name, false, new int[]{48000}, new int[]{AudioFormat.CHANNEL_IN_MONO});
    }

    /** A phone's built-in devices: earpiece (id 1), speaker (id 2) and microphone (id 3). */
    static void givePhoneDevices(AudioManager audioManager) {
        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                output(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1, "Earpiece"),
                output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker")));
        shadowOf(audioManager).setInputDevices(Arrays.asList(
                input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 3, "Microphone")));
    }

    /** A USB device, vendor 0x1234 and product 0x5678, with one audio interface of the subclass. */
    static UsbDevice usbAudioDevice(int interfaceSubclass) {
        // One configuration holding a single audio-class interface, with the subclass the caller
        // passes.
        UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{
                new UsbInterface(0, 0, "AS", UsbConstants.USB_CLASS_AUDIO, interfaceSubclass, 0)});
        // The serial reader stub returns the same serial the builder is given, whichever package
        // asks.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "Product", "1.0",
                new UsbConfiguration[]{configuration}, "SERIAL", true, true, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SERIAL";
                    }
                });
    }

    /**
     * sink picks the output conversion from the public type to the internal device type and source
     * picks the input one, because the two directions convert separately.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static AudioDeviceInfo create(int type, int id, String name, boolean sink, int[] sampleRates, int[] channelMasks) {
        try {
            // AudioHandle is not public, so it is loaded by name; the id passed here is what the
            // wrapping AudioDeviceInfo later reports as its id.
            Class handleClass = Class.forName("android.media.AudioHandle");
            Object handle = ReflectionHelpers.callConstructor(handleClass, ClassParameter.from(int.class, id));
            int internalType = sink
                    ? AudioDeviceInfo.convertDeviceTypeToInternalDevice(type)
                    : AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type);
            // The arguments must match the hidden constructor exactly, in type and order, or
            // reflection finds no constructor. Besides the given values, it passes 16-bit PCM as
            // the only encoding, no gains and an empty address, with empty arrays elsewhere.
            AudioDevicePort port = ReflectionHelpers.callConstructor(AudioDevicePort.class,
                    new ClassParameter(handleClass, handle),
                    ClassParameter.from(String.class, name),
                    ClassParameter.from(int[].class, sampleRates),
                    ClassParameter.from(int[].class, channelMasks),
                    ClassParameter.from(int[].class, new int[0]),
                    ClassParameter.from(int[].class, new int[]{AudioFormat.ENCODING_PCM_16BIT}),
                    ClassParameter.from(AudioGain[].class, new AudioGain[0]),
                    ClassParameter.from(int.class, internalType),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(int[].class, new int[0]),
                    ClassParameter.from(int[].class, new int[0]));
            return new AudioDeviceInfo(port);
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so that callers such as output and input need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
