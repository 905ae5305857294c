/*
 * Runs DeviceManagerSupport the way a host does and prints every native callback and every return
 * value, so the output can be read by hand. run prepares the platform as DeviceManagerSupportTest
 * does in setUp, and builds the instance only after the devices exist. It then goes through the
 * whole lifecycle in order: start and resume(3), then route, mode, volume, permission and dump
 * calls, then pause, stop and destroy.
 */
package com.zalsalin.voice.devicemanagement;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Stands in for the native voice engine, which creates DeviceManagerSupport through JNI and
 * receives its native* callbacks. Robolectric stands in for Android. This is an example, not a
 * test: it asserts nothing and only prints what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Each override prints one line per callback with its arguments; the log callback turns the
     * numeric level into text through NLog first.
     */
    static class PrintingDeviceManagerSupport extends DeviceManagerSupport {
        PrintingDeviceManagerSupport(Context context) throws Exception {
            super(context, 1L, false, 0);
        }

        @Override
        public void nativeOnAudioDeviceListChanged(AudioDeviceInfo[] devices) {
            System.out.println("nativeOnAudioDeviceListChanged: " + Arrays.toString(devices));
        }

        @Override
        public void nativeOnModeChanged(int modeId) {
            System.out.println("nativeOnModeChanged: " + modeId);
        }

        @Override
        public void nativeOnAudioStreamVolumeChanged(float volume, int streamType) {
            System.out.println("nativeOnAudioStreamVolumeChanged: volume=" + volume + " streamType=" + streamType);
        }

        @Override
        public void nativeOnLog(int level, String messageId, String message) {
            System.out.println("nativeOnLog: " + NLog.logLevelToString(level) + " " + messageId + ": " + message);
        }

        @Override
        public void nativeOnBeforeAudioRouteChanged() {
            System.out.println("nativeOnBeforeAudioRouteChanged");
        }

        @Override
        public void nativeOnAfterAudioRouteChanged() {
            System.out.println("nativeOnAfterAudioRouteChanged");
        }
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // A device grants these install-time permissions of the manifest when the app is installed.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        OsAudioDevices.givePhoneDevices((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        // Built after the devices are installed, so the first device list already holds the
        // earpiece and speaker.
        DeviceManagerSupport support = new PrintingDeviceManagerSupport(context);
        support.start();
        System.out.println("getAudioDevices() = " + Arrays.toString(support.getAudioDevices()));
        // resume(3) comes before setAudioRoute(2) so the route is applied to the platform and not
        // only remembered, as DeviceManagerSupportTest checks.
        support.resume(3);
        System.out.println("setAudioRoute(2) = " + support.setAudioRoute(2));
        System.out.println("setMode(3) = " + support.setMode(3));
        System.out.println("getMode() = " + support.getMode());
        System.out.println("getAudioStreamVolume(0) = " + support.getAudioStreamVolume(0));
        System.out.println("hasAllDeclaredPermissions() = " + Arrays.toString(support.hasAllDeclaredPermissions()));
        System.out.println("dump:\n" + support.dump("", "  "));
        // pause and stop undo resume and start in reverse order, and destroy comes last, after
        // which the test class expects no further callbacks.
        support.pause(3);
        support.stop();
        support.destroy();
        System.out.println("destroyed");
    }
}
