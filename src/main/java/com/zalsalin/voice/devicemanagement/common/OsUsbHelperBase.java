/*
 * Finds an attached USB device that exposes an audio streaming interface, using the UsbManager
 * obtained at construction; subclasses call findUsbAudioDevice to read its vendor and product ids.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Map;
import java.util.Objects;

public class OsUsbHelperBase {
    private final Context mContext;
    private final NLog mLog;
    /**
     * getSystemService may return null here; findUsbAudioDevice then returns null by catching the
     * NullPointerException.
     */
    private UsbManager mUsbManager = null;

    public OsUsbHelperBase(@NonNull Context context, @NonNull NLog logger){
        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(logger);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }


    /**
     * Returns true at the first interface with audio class and subclass 2. A device with no
     * interfaces returns false.
     */
    protected boolean hasUsbAudioCommInterface(UsbDevice device) {
        boolean hasUsbAudioCommInterface = false;
        for (int ctr = 0; ctr < device.getInterfaceCount(); ctr++) {
            UsbInterface iFace = device.getInterface(ctr);
            // Audio class interface with the audio streaming subclass (2)
            if ((iFace.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) &&
                (iFace.getInterfaceSubclass() == 2)) {
                hasUsbAudioCommInterface = true;
                break;
            }
        }

        return hasUsbAudioCommInterface;
    }

    /**
     * Returns null below API 21, when the UsbManager is null, or when no device matches. With
     * several matches, the first in the device map's iteration order is returned, and that order
     * is not fixed.
     */
    protected UsbDevice findUsbAudioDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        UsbDevice curUsbAudio = null;
        Map<String, UsbDevice> attachedDev;
        try {
            attachedDev = mUsbManager.getDeviceList();
        } catch (NullPointerException npe) {
            return null;
        }

        for (UsbDevice device : attachedDev.values()) {
            // try to find an audio comm device
            if (hasUsbAudioCommInterface(device)) {
                curUsbAudio = device;
                break;
            }
        }

        return curUsbAudio;
    }
}
