/*
 * Checks how OsUsbDevice.getUsbAudioDevice turns platform inputs into ids, names and capture and
 * playback formats. One overload reads a UsbDevice built by OsAudioDevices. The other pairs a sink
 * AudioDeviceInfo with an optional source and takes the two USB ids as arguments, and a final case
 * covers devices that list no formats.
 */
package com.zalsalin.voice.devicemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;

import com.zalsalin.voice.devicemanagement.common.OsUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OsUsbDeviceTest {

    /**
     * From a UsbDevice the names and ids come from the device, but the formats are fixed: 2
     * channels at 32000 Hz for capture and 2 at 48000 Hz for playback, with no source and output
     * id 0.
     */
    @Test
    public void fromAUsbDeviceTakesItsNamesAndIdsWithFixedFormats() {
        OsUsbDevice device = OsUsbDevice.getUsbAudioDevice(OsAudioDevices.usbAudioDevice(2));

        assertEquals("Maker", device.getManufacturerName());
        assertEquals("Product", device.getProductName());
        assertEquals(0x1234, device.getVendorId());
        assertEquals(0x5678, device.getProductId());
        assertArrayEquals(new int[]{2}, device.getCaptureChannels());
        assertArrayEquals(new int[]{32000}, device.getCaptureRates());
        assertArrayEquals(new int[]{2}, device.getPlaybackChannels());
        assertArrayEquals(new int[]{48000}, device.getPlaybackRates());
        assertFalse(device.hasSource());
        assertEquals(0, device.getOutputId());
    }

    @Test
    public void fromAudioDevicePairsTakesTheirIdsAndFormats() {
        AudioDeviceInfo sink = OsAudioDevices.output(AudioDeviceInfo.TYPE_USB_DEVICE, 21, "USB DAC");
        AudioDeviceInfo source = OsAudioDevices.input(AudioDeviceInfo.TYPE_USB_DEVICE, 22, "USB DAC");

        // By the assertions below, the third argument becomes the product id and the fourth the
        // vendor id, and the channels follow the sink's stereo and the source's mono masks.
        OsUsbDevice pair = OsUsbDevice.getUsbAudioDevice(sink, source, 0x5678, 0x1234);
        assertEquals("USB DAC", pair.getProductName());
        assertEquals(21, pair.getOutputId());
        assertEquals(22, pair.getInputId());
        assertTrue(pair.hasSource());
        assertArrayEquals(new int[]{1}, pair.getCaptureChannels());
        assertArrayEquals(new int[]{2}, pair.getPlaybackChannels());
        assertArrayEquals(new int[]{48000}, pair.getPlaybackRates());
        assertEquals(0x1234, pair.getVendorId());
        assertEquals(0x5678, pair.getProductId());

        // Without a source the capture side is empty: input id 0, no input device and no capture
        // channels.
        OsUsbDevice sinkOnly = OsUsbDevice.getUsbAudioDevice(sink, null, 0, 0);
        assertFalse(sinkOnly.hasSource());
        assertEquals(0, sinkOnly.getInputId());
        assertNull(sinkOnly.getInputDevice());
        assertArrayEquals(new int[0], sinkOnly.getCaptureChannels());
    }

    @Test
    public void audioDevicesThatSupportAnyFormatGetTheDefaults() {
        // Empty rate and mask arrays stand for a device that accepts any format, and the expected
        // defaults are 1 capture and 2 playback channels at 44100 Hz.
        AudioDeviceInfo sink = OsAudioDevices.create(AudioDeviceInfo.TYPE_USB_DEVICE, 21, "USB DAC", true, new int[0], new int[0]);
        AudioDeviceInfo source = OsAudioDevices.create(AudioDeviceInfo.TYPE_USB_DEVICE, 22, "USB DAC", false, new int[0], new int[0]);

        OsUsbDevice device = OsUsbDevice.getUsbAudioDevice(sink, source, 0, 0);

        assertArrayEquals(new int[]{1}, device.getCaptureChannels());
        assertArrayEquals(new int[]{44100}, device.getCaptureRates());
        assertArrayEquals(new int[]{2}, device.getPlaybackChannels());
        assertArrayEquals(new int[]{44100}, device.getPlaybackRates());
    }
}
