/*
 * Runs the device manager support under Robolectric with SDK_INT forced to 22, so the broadcast
 * and profile proxy paths are taken. Each test grants or withholds permissions and seeds sticky
 * broadcasts or a shadow headset proxy. It then builds a RecordingDeviceManagerSupport and
 * compares the resulting device lists by their describe strings. tearDown destroys the support so
 * that receivers from one test do not reach the next.
 */
package com.zalsalin.voice.devicemanagement;

import static com.zalsalin.voice.devicemanagement.RecordingDeviceManagerSupport.describe;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The jobs below API 23, where devices come from broadcasts and the headset profile proxy. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerSupportPreApi23Test {

    private Application mApp;
    private RecordingDeviceManagerSupport mSupport;

    @Before
    public void setUp() {
        // Set before any object is created, so every SDK_INT check in the test sees 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        mApp = RuntimeEnvironment.getApplication();
        // Both permissions are granted here; the last test removes BLUETOOTH from the requested
        // list instead.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    @After
    public void tearDown() {
        if (mSupport != null) {
            mSupport.destroy();
        }
    }

    /**
     * A plug broadcast with the given state, a name and microphone 1; the name is what the first
     * device reports in the sticky test.
     */
    private static Intent headsetPlug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("name", "Headset").putExtra("microphone", 1);
    }

    @Test
    public void createsTheWiredHeadsetFromTheStickyPlugBroadcast() throws Exception {
        // Sent as sticky, so it is already present when the support is built and needs no receiver
        // to be read.
        mApp.sendStickyBroadcast(headsetPlug(1));

        mSupport = new RecordingDeviceManagerSupport(mApp, 0);

        // The list is read without start(), so it can come only from the sticky broadcast sent
        // above.
        AudioDeviceInfo[] devices = mSupport.getAudioDevices();
        assertEquals("3* 2", describe(devices));
        assertEquals("Headset", devices[0].name());
    }

    @Test
    public void reportsTheProxyHeadsetAUsbAttachAndAHeadsetPlug() throws Exception {
        // Lets Bluetooth SCO count as available while no call is active.
        shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice carKit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(carKit).setName("Car kit");
        shadowOf(headset).addConnectedDevice(carKit);
        // The shadow adapter hands this proxy to getProfileProxy, so it reaches
        // BluetoothHeadsetProxy with the car kit already connected.
        shadowOf(((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setProfileProxy(BluetoothProfile.HEADSET, headset);
        mSupport = new RecordingDeviceManagerSupport(mApp, 0);
        mSupport.start();

        // The third entry, which comes from the proxy, must carry the car kit's name.
        assertEquals("Car kit", mSupport.awaitDeviceList("1* 2 7")[2].name());

        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, OsAudioDevices.usbAudioDevice(2)));
        // Receivers run on the main looper, so it is idled before the list is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        AudioDeviceInfo usb = mSupport.awaitDeviceList("11* 2 7")[0];
        assertEquals("Product", usb.name());
        assertEquals(0x1234, usb.vendorId());

        // The plug broadcast changes the first entry from 11 to 3, while the other two entries
        // stay as they were.
        mApp.sendBroadcast(headsetPlug(1));
        shadowOf(Looper.getMainLooper()).idle();
        mSupport.awaitDeviceList("3* 2 7");
    }

    @Test
    public void usbIsObservedWithoutTheHeadsetPermission() throws Exception {
        shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        // Drops BLUETOOTH from the declared permissions, while the USB device below is still
        // expected to appear.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(permission -> !permission.equals(Manifest.permission.BLUETOOTH))
                .toArray(String[]::new);
        mSupport = new RecordingDeviceManagerSupport(mApp, 0);
        mSupport.start();

        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, OsAudioDevices.usbAudioDevice(2)));
        shadowOf(Looper.getMainLooper()).idle();

        // Only two entries are expected, since this test sets up no headset proxy.
        mSupport.awaitDeviceList("11* 2");
    }
}
