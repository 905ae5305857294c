/*
 * Tracks whether a USB audio playback device is connected and reports each change to a
 * caller-supplied Observer. It listens for three broadcasts: the audio device plug action, USB
 * attach and USB detach. observeUsbDeviceState registers all three under a caller token, with
 * handlers run on the given executor, and stopObserve later removes what was registered under that
 * token. Every handler funnels into one of two onUsbAudioDevicePlug overloads, which store the
 * latest device in mUsbAudioDevice and pass it, or null on removal, to the observer. dump reads
 * that stored device.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

public
class OsUsbHelperPreApi23 extends OsUsbHelperBase {
    private static final String TAG = "OsUsbHelperPreApi23";

    private final Context mContext;
    private final NLog mLog;
    private final IntentReceivers mIntentReceivers;
    /**
     * Last device handed to the observer, or null when none; it is written from the handlers on
     * the executor and read by dump.
     */
    private OsUsbDevice mUsbAudioDevice = null;

    public
    OsUsbHelperPreApi23(@NonNull Context context, @NonNull NLog log) {
        super(context, log);
        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(log);
        mLog.i(TAG, "Creating Usb Helper Pre Api 23");
        mIntentReceivers = new IntentReceivers(context);
    }

    public
    OsUsbDevice getUsbDevice() {
        return null;
    }

    public
    void observeUsbDeviceState(@NonNull Object token, @NonNull Observer<OsUsbDevice> observer, @NonNull ExecutorService executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(observer);
        Objects.requireNonNull(executor);

        IntentReceivers.OnIntentReceivedListener handlerUsbAudioDevicePlug = (i, b) -> {
            onUsbAudioDevicePlug(observer, i, b);
        };

        // When register hands back an Intent, it goes through the plug handler right away, so the
        // observer learns the current state without waiting for the next broadcast.
        Intent usbAudioDevicePlugStickyIntent = mIntentReceivers.register(token, "android.media.action.USB_AUDIO_DEVICE_PLUG", handlerUsbAudioDevicePlug, executor);
        if (usbAudioDevicePlugStickyIntent != null) {
            onUsbAudioDevicePlug(observer, usbAudioDevicePlugStickyIntent, false);
        }

        IntentReceivers.OnIntentReceivedListener handlerUsbDetached = (i, b) -> {
            UsbDevice ud = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!hasUsbAudioCommInterface(ud)) {
                /* ignore devices without a USB Audio Communication interface */
                return;
            }
            // Detaching one audio-capable device reports null only if findUsbAudioDevice finds
            // none still attached; otherwise the observer keeps the device it was last given.
            UsbDevice uad = findUsbAudioDevice();
            if (uad == null) {
                onUsbAudioDevicePlug(observer, null);
            }
        };
        mIntentReceivers.register(token, UsbManager.ACTION_USB_DEVICE_DETACHED, handlerUsbDetached, executor);

        IntentReceivers.OnIntentReceivedListener handlerUsbAttached = (i, b) -> {
            UsbDevice ud = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!hasUsbAudioCommInterface(ud)) {
                /* ignore devices without a USB Audio Communication interface */
                return;
            }
            // An attached device with the communication interface is reported directly and
            // replaces any device reported before.
            onUsbAudioDevicePlug(observer, ud);
        };
        mIntentReceivers.register(token, UsbManager.ACTION_USB_DEVICE_ATTACHED, handlerUsbAttached, executor);
    }

    private
    void onUsbAudioDevicePlug(@NonNull Observer<OsUsbDevice> observer, UsbDevice usbDevice) {
        if (usbDevice == null) {
            mUsbAudioDevice = null;
            observer.onEvent(null);
        } else {
            mUsbAudioDevice = OsUsbDevice.getUsbAudioDevice(usbDevice);
            observer.onEvent(mUsbAudioDevice);
        }
    }

    private
    void onUsbAudioDevicePlug(@NonNull Observer<OsUsbDevice> observer, Intent intent, boolean sticky) {
        /*
            Sticky Intent: android.media.action.USB_AUDIO_DEVICE_PLUG
              Values:
                state - 0 for unplugged, 1 for plugged.
                card - ALSA card number.
                device - ALSA device number.
                hasPlayback - Boolean, a playback device is connected
                hasCapture - Boolean, a capture device is connected
        */
        int state = intent.getIntExtra("state", -1);
        // A missing extra reads as -1 for the ints and false for the booleans, so an intent
        // without hasPlayback is dropped below.
        int card = intent.getIntExtra("card", -1);
        int device = intent.getIntExtra("device", -1);
        boolean hasPlayback = intent.getBooleanExtra("hasPlayback", false);
        boolean hasCapture = intent.getBooleanExtra("hasCapture", false);
        String name = "USB Audio Device";
        String info = ((card == -1) && (device == -1)) ? "" : "card=" + card + ";device=" + device;

        // Capture-only devices are ignored entirely, including their unplug events, so this path
        // never clears the stored device for them.
        if (!hasPlayback)
            return;     // We are interested in Playback only
        switch (state) {
            case 0:
                mUsbAudioDevice = null;
                observer.onEvent(null);
                break;
            case 1:
                // A plug with an unknown card or device number (either still -1) is ignored and
                // leaves the stored device as it was; for card=1 and device=0 the lookup is
                // getUsbAudioDevice(1, 0).
                if ((card != -1) && (device != -1)) {
                    OsUsbDevice dev = OsUsbDevice.getUsbAudioDevice(card, device);
                    // The looked-up device must agree with the intent about capture: if its
                    // hasSource differs from hasCapture, an AssertionError is thrown before
                    // anything is stored or reported.
                    if ((dev != null) && (dev.hasSource() != hasCapture)) {
                        throw new AssertionError();
                    }
                    mUsbAudioDevice = dev;
                    observer.onEvent(mUsbAudioDevice);
                }
                break;
            // State values other than 0 and 1, including -1 for a missing extra, change nothing.
            default:
                break;
        }
    }

    synchronized
    public void stopObserve(@NonNull Object token) {
        Objects.requireNonNull(token);
        mIntentReceivers.unregister(token);
    }

    public
    String dump(String prefix, String indentation) {
        StringBuilder s = new StringBuilder();
        String nextPrefix = prefix + indentation;

        s.append(prefix).append("Os USB Audio device:").append('\n');
        s.append(prefix).append("{").append('\n');
        s.append((mUsbAudioDevice == null) ? (nextPrefix + "null") : mUsbAudioDevice.dump(nextPrefix, indentation));
        s.append('\n');
        s.append(prefix).append("}").append('\n');

        return s.toString();
    }
}
