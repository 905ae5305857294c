/*
 * Describes one USB audio device: its names, vendor and product ids, revision, the channel counts
 * and sample rates for playback and capture, and, when built from the audio framework, the sink
 * and source AudioDeviceInfo endpoints. The constructor is private, so instances come only from
 * the three static factories: one parses the ALSA proc entries for a card and device pair, one
 * copies names and ids from a UsbDevice and fills in fixed formats, and one wraps an
 * AudioDeviceInfo sink with an optional source. The factories set every field once; only the
 * revision has a setter. getRates turns a rates line into an int array for the proc parser, and
 * dump and toString render every field for logging.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;

import com.zalsalin.voice.devicemanagement.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class OsUsbDevice {
    /**
     * Vendor and product ids stay 0 when no factory sets them, for example when the usbid entry is
     * absent or cannot be parsed.
     */
    private int mVendorId;
    private int mProductId;
    /**
     * No factory sets the revision, so it reads 0 unless setDeviceRevision is called.
     */
    private short mBCDDevice;
    private String mProduct;
    /**
     * Set only by the AudioDeviceInfo factory; null for devices built from proc files or a
     * UsbDevice.
     */
    private AudioDeviceInfo mSinkDevice;
    private AudioDeviceInfo mSourceDevice;

    /**
     * Framework ids from AudioDeviceInfo.getId, left at 0 when the device has no such endpoint or
     * was not built from AudioDeviceInfo.
     */
    private int mInputId = 0;
    private int mOutputId = 0;
    private String mManufacturer;

    /**
     * The proc parser leaves these null when it finds no section line. The AudioDeviceInfo factory
     * uses empty capture arrays when there is no source.
     */
    private int mPlaybackChannels[];
    private int mPlaybackRates[];
    private int mCaptureChannels[];
    private int mCaptureRates[];
    /**
     * True only when capture channels and rates were both found, or when an AudioDeviceInfo source
     * was supplied.
     */
    private boolean mHasSource = false;

    public AudioDeviceInfo getInputDevice() {
        return mSourceDevice;
    }

    public AudioDeviceInfo getOutputDevice() {
        return mSinkDevice;
    }

    public int getInputId() {
        return mInputId;
    }

    public int getOutputId() {
        return mOutputId;
    }

    /**
     * The getters return the stored arrays themselves, so a caller that writes into one changes
     * this object.
     */
    public int[] getPlaybackChannels() {
        return mPlaybackChannels;
    }

    public int[] getPlaybackRates() {
        return mPlaybackRates;
    }

    public int[] getCaptureChannels() {
        return mCaptureChannels;
    }

    public int[] getCaptureRates() {
        return mCaptureRates;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    public short getDeviceRevision() {
        return mBCDDevice;
    }

    public void setDeviceRevision(short bdDevice) {
        mBCDDevice = bdDevice;
    }

    public String getManufacturerName() {
        return mManufacturer;
    }

    public String getProductName() {
        return mProduct;
    }

    public boolean hasSource() {
        return mHasSource;
    }

    /**
     * The factory joins these with the numbers, so card 1 and device 0 give
     * "/proc/asound/card1/stream0" and "/proc/asound/card1/usbid".
     */
    private static final String PATH_CARD = "/proc/asound/card";
    private static final String PATH_DEV = "/stream";
    private static final String PATH_VEN_PROD = "/usbid";

    private OsUsbDevice() {
    }

    // Reads the device description from the ALSA stream and usbid entries under /proc/asound.
    public static OsUsbDevice getUsbAudioDevice(int card, int device) {
        // Returns null when the stream entry is missing or cannot be read. A missing usbid entry
        // still yields a device, with ids left at 0.
        File streamFile = new File(PATH_CARD + card + PATH_DEV + device);
        if (!streamFile.exists()) {
            return null;
        }

        int[] playbackChannels = null;
        int[] playbackRates = null;
        int[] captureChannels = null;
        int[] captureRates = null;
        String productName = null;
        String manufacturerName = null;

        // Parsed values are collected in locals and copied into dev only after the whole stream
        // entry has been read.
        OsUsbDevice dev = new OsUsbDevice();
        try (BufferedReader br = new BufferedReader(new FileReader(streamFile))) {
            // First line has the manufacturer and product names.
            String firstLine = br.readLine();
            if (firstLine != null) {
                // The manufacturer is the text before the first space, and the product runs from
                // there to the first " at". For example, "Maker Mic One at usb-1" gives "Maker"
                // and "Mic One". If either marker is absent, or the first space is the one before
                // "at", both names stay null.
                int manuDividerIdx = firstLine.indexOf(" ");
                if (manuDividerIdx != -1) {
                    int productDividerIdx = firstLine.indexOf(" at");
                    if (productDividerIdx > manuDividerIdx) {
                        manufacturerName = firstLine.substring(0, manuDividerIdx);
                        productName = firstLine.substring(manuDividerIdx + 1, productDividerIdx);
                    }
                }
            }

            // Additional lines have the playback & capture info.
            String line;
            // Each "Playback:" or "Capture:" header starts an inner loop that consumes lines up to
            // and including the first Rates line. Until then it also swallows any later header,
            // and a repeated section overwrites the earlier values.
            while ((line = br.readLine()) != null) {
                if (line.indexOf("Playback:") != -1) {
                    while ((line = br.readLine()) != null) {
                        int channel_start = -1;
                        int rates_start = -1;
                        if (line.indexOf("Channels:") != -1) {
                            channel_start = line.indexOf("Channels:");
                            // Moves to the space after "Channels:", so "    Channels: 2" parses
                            // "2". If there is no space after it, indexOf gives -1, the whole line
                            // is parsed, and the NumberFormatException leaves the value unset.
                            channel_start = line.indexOf(" ", channel_start);
                            try {
                                // Only one channel count is kept per section, wrapped in a
                                // one-element array.
                                playbackChannels = new int[]{Integer.parseInt(line.substring(channel_start + 1))};
                            } catch (NumberFormatException nfe) {
                                // Unparsable channel count is ignored.
                            }
                        } else if (line.indexOf("Rates:") != -1) {
                            rates_start = line.indexOf("Rates:");
                            // The substring starts at the space after "Rates:", and getRates
                            // splits it. For example "    Rates: 44100, 48000" gives [44100,
                            // 48000].
                            rates_start = line.indexOf(" ", rates_start);
                            String ratesString = line.substring(rates_start);
                            playbackRates = getRates(ratesString);
                            // A Rates line ends the section, so any lines after it go back to the
                            // outer header scan.
                            break;
                        }
                    }

                } else if (line.indexOf("Capture:") != -1) {
                    // Same parsing as the playback section, but it fills the capture locals.
                    while ((line = br.readLine()) != null) {
                        int channel_start = -1;
                        int rates_start = -1;
                        if (line.indexOf("Channels:") != -1) {
                            channel_start = line.indexOf("Channels:");
                            channel_start = line.indexOf(" ", channel_start);
                            try {
                                captureChannels = new int[]{Integer.parseInt(line.substring(channel_start + 1))};
                            } catch (NumberFormatException nfe) {
                                // Unparsable channel count is ignored.
                            }
                        } else if (line.indexOf("Rates:") != -1) {
                            rates_start = line.indexOf("Rates:");
                            rates_start = line.indexOf(" ", rates_start);
                            String ratesString = line.substring(rates_start);
                            captureRates = getRates(ratesString);
                            break;
                        }
                    }
                }
            }

            dev.mManufacturer = manufacturerName;
            dev.mProduct = productName;
            dev.mCaptureChannels = captureChannels;
            dev.mCaptureRates = captureRates;
            dev.mPlaybackChannels = playbackChannels;
            dev.mPlaybackRates = playbackRates;
            // Playback data has no effect on mHasSource; only capture channels and rates together
            // set it.
            if ((captureChannels != null) && (captureRates != null)) {
                dev.mHasSource = true;
            }

        } catch (IOException ex) {
            // A read failure discards the partly parsed device rather than returning it.
            return null;
        }


        // The usbid entry belongs to the card, not to one device, so every device number on a card
        // gets the same ids.
        File usbIdFile = new File(PATH_CARD + card + PATH_VEN_PROD);
        if (!usbIdFile.exists()) {
            return dev;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(usbIdFile))) {
            // Single line has the vendor:product ids
            String firstLine = br.readLine();
            if (firstLine != null) {
                // The ids are split at the colon. For example "1a2b:3c4d" gives vendor 0x1a2b =
                // 6699 and product 0x3c4d = 15437.
                int dividerIdx = firstLine.indexOf(":");
                if (dividerIdx != -1) {
                    String vendorStr = firstLine.substring(0, dividerIdx);
                    String productStr = firstLine.substring(dividerIdx + 1);
                    // The ids are written in hex
                    int vendorId = 0;
                    int productId = 0;
                    try {
                        vendorId = Integer.parseInt(vendorStr, 16);
                    } catch (NumberFormatException nfe) {
                        // Unparsable vendor id stays 0.
                    }

                    try {
                        productId = Integer.parseInt(productStr, 16);
                    } catch (NumberFormatException nfe) {
                        // Unparsable product id stays 0.
                    }

                    dev.mVendorId = vendorId;
                    dev.mProductId = productId;
                }
            }

        } catch (IOException ex) {
            // A failure here returns null even though the stream entry was parsed.
            return null;
        }

        return dev;

    }

    /**
     * Names and ids come from the USB descriptor, while the formats are fixed values, not queried.
     * mHasSource stays false even though capture arrays are set, and the framework ids stay 0 with
     * null AudioDeviceInfo fields.
     */
    @TargetApi(21)
    public static OsUsbDevice getUsbAudioDevice(UsbDevice device) {
        OsUsbDevice dev = new OsUsbDevice();

        dev.mManufacturer = device.getManufacturerName();
        dev.mProduct = device.getProductName();

        dev.mCaptureChannels = new int[]{2};
        dev.mCaptureRates = new int[]{32000};

        dev.mPlaybackChannels = new int[]{2};
        dev.mPlaybackRates = new int[]{48000};

        dev.mVendorId = device.getVendorId();
        dev.mProductId = device.getProductId();

        return dev;
    }


    /**
     * sinkDevice is dereferenced and must not be null; sourceDevice may be. Note the argument
     * order: productId comes before vendorId.
     */
    @TargetApi(23)
    public static OsUsbDevice getUsbAudioDevice(AudioDeviceInfo sinkDevice, AudioDeviceInfo sourceDevice,
                                                int productId, int vendorId) {
        OsUsbDevice dev = new OsUsbDevice();
        dev.mSinkDevice = sinkDevice;
        dev.mSourceDevice = sourceDevice;

        dev.mOutputId = sinkDevice.getId();
        // The manufacturer is an empty string here rather than null, and the product name comes
        // from the sink.
        dev.mManufacturer = "";
        dev.mProduct = sinkDevice.getProductName().toString();

        if (sourceDevice != null) {
            int sourceChannels[] = sourceDevice.getChannelCounts();
            int sourceRates[] = sourceDevice.getSampleRates();
            // An empty array from the framework is replaced with a default: capture 1 channel at
            // 44100, playback (below) 2 channels at 44100.
            dev.mCaptureChannels = ((sourceChannels.length == 0) ? new int[]{1} : sourceChannels);
            dev.mCaptureRates = ((sourceRates.length == 0) ? new int[]{44100} : sourceRates);
            dev.mInputId = sourceDevice.getId();
            dev.mHasSource = true;
        } else {
            dev.mInputId = 0;
            // With no source the capture arrays are empty rather than null, so callers see length
            // 0.
            dev.mCaptureChannels = new int[0];
            dev.mCaptureRates = new int[0];
            dev.mHasSource = false;
        }

        int sinkChannels[] = sinkDevice.getChannelCounts();
        int sinkRates[] = sinkDevice.getSampleRates();
        dev.mPlaybackChannels = ((sinkChannels.length == 0) ? new int[]{2} : sinkChannels);
        dev.mPlaybackRates = ((sinkRates.length == 0) ? new int[]{44100} : sinkRates);

        dev.mVendorId = vendorId;
        dev.mProductId = productId;

        return dev;
    }

    /**
     * Splits on space, comma, period and hyphen, keeping tokens that parse as integers. " 8000 -
     * 48000 (continuous)" gives [8000, 48000], so a range keeps only its two endpoints, and empty
     * input gives an empty array.
     */
    private static int[] getRates(String ratesText) {
        StringTokenizer strTok = new StringTokenizer(ratesText, " ,.-"); // delimiter
        List<Integer> rateList = new ArrayList<Integer>();
        while (strTok.hasMoreElements()) {
            try {
                rateList.add(Integer.parseInt(strTok.nextToken()));
            } catch (NumberFormatException nfe) {
                //Possible that there are leftover words here... skip those.
            }
        }
        int[] rateArray = new int[rateList.size()];
        for (int ctr = 0; ctr < rateList.size(); ctr++) {
            rateArray[ctr] = rateList.get(ctr);
        }
        return rateArray;
    }

    //****************************************************************************************************
    // toString/dump method
    //****************************************************************************************************
    public String dump(String padding, String delim) {
        // Writes one "name=value" line per field, each prefixed by padding. Arrays go through
        // Arrays.toString, so a null array prints "null".
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(padding).append("mName=").append(mProduct).append('\n');
        stringBuilder.append(padding).append("mManufacturer=").append(mManufacturer).append('\n');
        stringBuilder.append(padding).append("mInputId=").append(mInputId).append('\n');
        stringBuilder.append(padding).append("mOutputId=").append(mOutputId).append('\n');
        stringBuilder.append(padding).append("mSinkDevice=").append(Utils.printAudioDeviceInfo(mSinkDevice)).append('\n');
        stringBuilder.append(padding).append("mSourceDevice=").append(Utils.printAudioDeviceInfo(mSourceDevice)).append('\n');
        stringBuilder.append(padding).append("mHasSource=").append(mHasSource).append('\n');
        stringBuilder.append(padding).append("mCaptureChannels=").append(Arrays.toString(mCaptureChannels)).append('\n');
        stringBuilder.append(padding).append("mCaptureRates=").append(Arrays.toString(mCaptureRates)).append('\n');
        stringBuilder.append(padding).append("mPlaybackChannels=").append(Arrays.toString(mPlaybackChannels)).append('\n');
        stringBuilder.append(padding).append("mPlaybackRates=").append(Arrays.toString(mPlaybackRates)).append('\n');

        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        // The single-line form shows the same fields as dump, with the AudioDeviceInfo endpoints
        // formatted by Utils.printAudioDeviceInfo.
        return "USBDevice{" +
                "mManufacturer=" + mManufacturer +
                ", mName='" + mProduct + '\'' +
                ", mInputId='" + mInputId + '\'' +
                ", mOutputId='" + mOutputId + '\'' +
                ", mSinkDevice='" + Utils.printAudioDeviceInfo(mSinkDevice) + '\'' +
                ", mSourceDevice='" + Utils.printAudioDeviceInfo(mSourceDevice) + '\'' +
                ", mHasSource=" + mHasSource + '\'' +
                ", mCaptureChannels=" + Arrays.toString(mCaptureChannels) + '\'' +
                ", mCaptureRates=" + Arrays.toString(mCaptureRates) + '\'' +
                ", mPlaybackChannels=" + Arrays.toString(mPlaybackChannels) + '\'' +
                ", mPlaybackRates=" + Arrays.toString(mPlaybackRates) + '\'' +
                '}';
    }

}
