/*
 * Tracks one USB audio device through AudioManager and keeps it in a shared cached field.
 * getUsbDevice polls all current audio devices and rebuilds the cache. observeUsbDeviceState
 * registers a callback whose add and remove handlers rebuild or clear that same cache and post the
 * result to an Observer on a caller-supplied executor. For USB device and USB headset entries, the
 * last source and last sink seen win. Vendor and product ids come from findUsbAudioDevice in the
 * base class, which scans UsbManager separately from the audio entry that matched. stopObserve
 * sets the callback's stop flag and unregisters it, and dump prints the cached device.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class OsUsbHelper extends OsUsbHelperBase {
    private static final String TAG = "OsUsbHelper";

    private final NLog mLog;
    private final Context mContext;
    private final AudioManager mAudioManager;

    /**
     * Null until the first observeUsbDeviceState call; each later call replaces it, and
     * stopObserve does not clear it.
     */
    @Nullable
    private UsbDeviceCallback mAudioDeviceCallback = null;
    /**
     * Written by getUsbDevice and by both callback handlers, and read by dump.
     */
    @Nullable
    private OsUsbDevice mUsbAudioDevice = null;

    @RequiresApi(api = Build.VERSION_CODES.M)
    public OsUsbHelper(@NonNull Context context, @NonNull NLog logger) {
        // The base class keeps its own private context and logger and obtains the UsbManager, so
        // this class stores its own copies.
        super(context, logger);
        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(logger);
        mLog.i(TAG, "Creating Usb Helper");
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Rebuilds the cached device from every audio device currently listed and returns it, or null
     * when no USB sink is present.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public OsUsbDevice getUsbDevice() {
        int productId, vendorId;
        AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        boolean usbSinkAvailable = false;
        boolean usbSourceAvailable = false;
        String usbName = null;
        AudioDeviceInfo sinkDevice = null;
        AudioDeviceInfo sourceDevice = null;
        // The ids stay 0 when findUsbAudioDevice finds no attached device with an audio streaming
        // interface.
        productId = vendorId = 0;

        // With several USB endpoints, later entries overwrite the source and sink picked earlier.
        // findUsbAudioDevice runs once per matching entry, and its last non-null result is kept.
        for (AudioDeviceInfo audioDev : devices) {
            switch (audioDev.getType()) {
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET: {
                    UsbDevice usbDevice;

                    if (audioDev.isSource()) {
                        usbSourceAvailable = true;
                        sourceDevice = audioDev;
                    }
                    if (audioDev.isSink()) {
                        usbSinkAvailable = true;
                        sinkDevice = audioDev;
                        usbName = audioDev.getProductName().toString();
                    }

                    // Take the vendor and product ids from the attached USB audio device
                    usbDevice = findUsbAudioDevice();
                    if (usbDevice != null) {
                        productId = usbDevice.getProductId();
                        vendorId = usbDevice.getVendorId();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // A device is built only when a USB sink exists, and in the second branch sourceDevice is
        // null. With no sink, null is stored and returned.
        if (usbSinkAvailable && usbSourceAvailable) {
            mUsbAudioDevice = OsUsbDevice.getUsbAudioDevice(sinkDevice, sourceDevice, productId, vendorId);
        } else if (usbSinkAvailable && !usbSourceAvailable) {
            mUsbAudioDevice = OsUsbDevice.getUsbAudioDevice(sinkDevice, sourceDevice, productId, vendorId);
        } else {
            mUsbAudioDevice = null;
        }

        return mUsbAudioDevice;
    }

    /**
     * Registers a fresh callback whose events reach observer through executor. The observer gets
     * the rebuilt device when USB sinks are added and null when one is removed.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void observeUsbDeviceState(@NonNull Object token,
                                      @NonNull Observer<OsUsbDevice> observer,
                                      @NonNull ExecutorService executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(observer);
        Objects.requireNonNull(executor);
        // Each call replaces the stored callback, so the previous one is stopped first. The token
        // is only null-checked.
        stopObserve(token);
        mAudioDeviceCallback = new UsbDeviceCallback(observer, executor);
        // A null handler makes AudioManager deliver the callbacks on the main looper. Registration
        // also reports the devices already connected through onAudioDevicesAdded.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private class UsbDeviceCallback extends AudioDeviceCallback {
        private final Observer<OsUsbDevice> mObserver;
        private final Executor mExecutor;

        private boolean mStopped;

        UsbDeviceCallback(@NonNull Observer<OsUsbDevice> observer, @NonNull Executor executor) {
            mObserver = observer;
            mExecutor = executor;
            mStopped = false;
        }


        public void stop() {
            mStopped = true;
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Uses the same scan as getUsbDevice, but only over the added batch. A batch with no
            // USB sink, such as a lone USB source, leaves the cache unchanged and posts nothing.
            boolean usbSinkAvailable = false;
            boolean usbSourceAvailable = false;
            String usbName = null;
            AudioDeviceInfo sinkDevice = null;
            AudioDeviceInfo sourceDevice = null;
            int productId, vendorId;
            productId = vendorId = 0;

            for (AudioDeviceInfo audioDev : addedDevices) {
                switch (audioDev.getType()) {
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET: {
                        UsbDevice usbDevice;
                        if (audioDev.isSource()) {
                            usbSourceAvailable = true;
                            sourceDevice = audioDev;
                        }
                        if (audioDev.isSink()) {
                            usbSinkAvailable = true;
                            sinkDevice = audioDev;
                            usbName = audioDev.getProductName().toString();
                        }
                        usbDevice = findUsbAudioDevice();
                        if (usbDevice != null) {
                            productId = usbDevice.getProductId();
                            vendorId = usbDevice.getVendorId();
                        }

                        break;
                    }
                    default:
                        break;
                }
            }

            if (usbSinkAvailable && usbSourceAvailable) {
                mUsbAudioDevice = OsUsbDevice.getUsbAudioDevice(sinkDevice, sourceDevice, productId, vendorId);

                // The device is taken now, when the event is posted, so a later event cannot change
                // the value the observer receives.
                final OsUsbDevice addedDevice = mUsbAudioDevice;
                final Runnable runnable = () -> mObserver.onEvent(addedDevice);
                if (!mStopped) {
                    mExecutor.execute(Task.create("OsUsbHelper: onAudioDevicesAdded", runnable));
                }

            } else if (usbSinkAvailable && !usbSourceAvailable) {
                // A sink without a source builds a device with empty capture arrays and mHasSource
                // false.
                mUsbAudioDevice = OsUsbDevice.getUsbAudioDevice(sinkDevice, sourceDevice, productId, vendorId);

                final OsUsbDevice addedDevice = mUsbAudioDevice;
                final Runnable runnable = () -> mObserver.onEvent(addedDevice);
                if (!mStopped) {
                    mExecutor.execute(Task.create("OsUsbHelper: onAudioDevicesAdded", runnable));
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            // Only a removed USB sink clears the cache and posts null; removing only a source
            // keeps the cached device. Each USB sink in one batch posts its own null event.
            for (AudioDeviceInfo audioDev : removedDevices) {
                switch (audioDev.getType()) {
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        // Only remove if the sink is the USB device being removed
                        if (audioDev.isSink()) {
                            mUsbAudioDevice = null;

                            final Runnable runnable = () -> mObserver.onEvent(null);
                            if (!mStopped) {
                                mExecutor.execute(Task.create("OsUsbHelper: onAudioDevicesRemoved", runnable));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Unregisters the current callback and marks it stopped. The field still refers to it, so a
     * later call stops and unregisters the same callback again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public synchronized void stopObserve(@NonNull Object token) {
        Objects.requireNonNull(token);
        if (mAudioDeviceCallback != null) {
            mAudioDeviceCallback.stop();
            mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        }
    }

    //****************************************************************************************************
    // toString/dump method
    //****************************************************************************************************
    public String dump(String padding, String delim) {
        // The cached device is dumped with padding + delim as its indent, or prints "null" at that
        // indent when there is none.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(padding).append("Os USB Audio device:").append('\n');
        stringBuilder.append(padding).append("{").append('\n');
        stringBuilder.append(mUsbAudioDevice == null ? padding + delim + "null" : mUsbAudioDevice.dump(padding + delim, delim)).append('\n');
        stringBuilder.append(padding).append("}").append('\n');

        return stringBuilder.toString();
    }

}
