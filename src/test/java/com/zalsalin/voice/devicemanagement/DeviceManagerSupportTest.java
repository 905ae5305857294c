/*
 * Drives DeviceManagerSupport through RecordingDeviceManagerSupport under Robolectric and checks
 * what reaches the native callbacks and the platform AudioManager. Before each test, setUp grants
 * the install-time permissions and installs a phone's earpiece, speaker and microphone. create
 * makes the instance under test and destroys any earlier one first, and tearDown destroys the last
 * one. Most tests follow the order the native side uses: create, start, resume of a direction,
 * route, mode and volume calls, then pause, stop and destroy. Device lists are compared as the
 * short strings describe builds, where the star moves to the entry a successful setAudioRoute
 * picks, and asynchronous reports are awaited rather than read at once.
 */
package com.zalsalin.voice.devicemanagement;

import static com.zalsalin.voice.devicemanagement.RecordingDeviceManagerSupport.describe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Looper;
import android.provider.Settings;

import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs the native side drives through DeviceManagerSupport, on API 35. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerSupportTest {

    private Application mApp;
    private AudioManager mAudioManager;
    /**
     * The instance under test, kept here so that tearDown and create can destroy it.
     */
    private RecordingDeviceManagerSupport mSupport;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A device grants these install-time permissions of the manifest.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        mAudioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Every test starts from earpiece id 1, speaker id 2 and microphone id 3, and the route
        // and fallback assertions rely on these ids.
        OsAudioDevices.givePhoneDevices(mAudioManager);
    }

    @After
    public void tearDown() {
        // mSupport is null when a test stops before any instance was made.
        if (mSupport != null) {
            mSupport.destroy();
        }
    }

    /**
     * Destroys the previous instance through tearDown first, so a test that calls create several
     * times, such as fallbackDeviceRules, leaves only one instance live for platform callbacks.
     */
    private RecordingDeviceManagerSupport create(int fallbackDevice) throws Exception {
        tearDown();
        mSupport = new RecordingDeviceManagerSupport(mApp, fallbackDevice);
        return mSupport;
    }

    @Test
    public void createsEarpieceAndSpeakerWithTheBuiltInMicrophoneAsInput() throws Exception {
        // With only the built-in devices, two entries are expected: the earpiece first and
        // starred, then the speaker, and both use the microphone's id 3 as their input.
        AudioDeviceInfo[] devices = create(0).getAudioDevices();

        assertEquals("1* 2", describe(devices));
        assertEquals("Earpiece", devices[0].name());
        assertEquals(1, devices[0].outputId());
        assertEquals(3, devices[0].inputId());
        assertEquals(2, devices[1].outputId());
        assertEquals(3, devices[1].inputId());
    }

    @Test
    public void createsAWiredHeadsetListedAsSeparateOutputAndInput() throws Exception {
        // The false flag adds the devices without notifying audio device callbacks, since no
        // instance exists yet; the constructor is expected to find them on its own.
        shadowOf(mAudioManager).addOutputDevice(OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET, 10, "Headset"), false);
        shadowOf(mAudioManager).addInputDevice(OsAudioDevices.input(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET, 11, "Headset"), false);

        AudioDeviceInfo[] devices = create(0).getAudioDevices();

        // The headset's output 10 and input 11 are expected merged into one starred entry in place
        // of the earpiece, still leaving two entries.
        assertEquals("3* 2", describe(devices));
        assertEquals(10, devices[0].outputId());
        assertEquals(11, devices[0].inputId());
    }

    @Test
    public void reportsWiredUsbAndBluetoothDevicesAddedAndRemoved() throws Exception {
        ShadowAudioManager audioManager = shadowOf(mAudioManager);
        // Marks Bluetooth SCO as usable off call on the shadow, so that the SCO pair added at the
        // end can be reported.
        audioManager.setIsBluetoothScoAvailableOffCall(true);
        create(0).start();

        android.media.AudioDeviceInfo headset = OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET, 10, "Headset");
        // The true flag makes the shadow notify registered audio device callbacks, so the new list
        // arrives asynchronously and is awaited.
        audioManager.addOutputDevice(headset, true);
        assertEquals("Headset", mSupport.awaitDeviceList("3* 2")[0].name());
        // Each removal must bring back the base list before the next kind of device is added, so a
        // list left over from one step cannot satisfy the next await.
        audioManager.removeOutputDevice(headset, true);
        mSupport.awaitDeviceList("1* 2");

        android.media.AudioDeviceInfo usb = OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_USB_DEVICE, 11, "USB DAC");
        audioManager.addOutputDevice(usb, true);
        AudioDeviceInfo usbDevice = mSupport.awaitDeviceList("11* 2")[0];
        assertEquals("USB DAC", usbDevice.name());
        assertEquals(11, usbDevice.outputId());
        audioManager.removeOutputDevice(usb, true);
        mSupport.awaitDeviceList("1* 2");

        android.media.AudioDeviceInfo scoSink = OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 12, "Car kit");
        android.media.AudioDeviceInfo scoSource = OsAudioDevices.input(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 13, "Car kit");
        audioManager.addOutputDevice(scoSink, true);
        audioManager.addInputDevice(scoSource, true);
        // The SCO sink and source are expected as one third entry that carries both ids, added
        // after the earpiece and speaker without taking the star.
        AudioDeviceInfo bluetooth = mSupport.awaitDeviceList("1* 2 7")[2];
        assertEquals(12, bluetooth.outputId());
        assertEquals(13, bluetooth.inputId());
        audioManager.removeOutputDevice(scoSink, true);
        audioManager.removeInputDevice(scoSource, true);
        mSupport.awaitDeviceList("1* 2");
    }

    @Test
    public void setAudioRouteIsRememberedWhilePausedAndAppliedWhileResumed() throws Exception {
        create(0);

        // While not resumed, route 2 is accepted with 0. It is reported between the before and
        // after callbacks and shows in both the getter and the first reported list, yet the
        // speakerphone stays off.
        assertEquals(0, mSupport.setAudioRoute(2));
        assertEquals(Arrays.asList("before", "after"), mSupport.routeCalls());
        assertEquals("1 2*", describe(mSupport.getAudioDevices()));
        assertEquals("1 2*", describe(mSupport.deviceLists().get(0)));
        assertFalse(mAudioManager.isSpeakerphoneOn());
        // Choosing the current route again returns -1, and so does an id with no entry such as 5;
        // neither adds a further before/after pair.
        assertEquals(-1, mSupport.setAudioRoute(2));
        assertEquals(-1, mSupport.setAudioRoute(5));
        assertEquals(2, mSupport.routeCalls().size());

        // Route 1 is remembered before resume, so resume(3) applies it and the speakerphone stays
        // off; only the later switch to 2 while resumed turns it on.
        assertEquals(0, mSupport.setAudioRoute(1));
        mSupport.start();
        mSupport.resume(3);
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertEquals(0, mSupport.setAudioRoute(2));
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals(-1, mSupport.setAudioRoute(2));
    }

    @Test
    public void aSpeakerChosenWhilePausedOutlastsADevicePluggedBeforeResume() throws Exception {
        create(0).start();
        mSupport.setAudioRoute(2);

        // A headset plugged in while paused changes the list but leaves the star on the speaker,
        // and resume then applies the speaker rather than the new device.
        shadowOf(mAudioManager).addOutputDevice(OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET, 10, "Headset"), true);
        mSupport.awaitDeviceList("3 2*");
        mSupport.resume(3);

        assertTrue(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void routeIsAppliedOnTheFirstResumedDirectionAndTornDownOnTheLastPaused() throws Exception {
        create(0).start();
        mSupport.setAudioRoute(2);

        // resume(0) applies nothing and resume(1) applies the remembered speaker. resume(2) must
        // not apply it again, which the test detects by switching the speakerphone off by hand in
        // between.
        mSupport.resume(0);
        assertFalse(mAudioManager.isSpeakerphoneOn());
        mSupport.resume(1);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        mAudioManager.setSpeakerphoneOn(false);
        mSupport.resume(2);
        assertFalse("already resumed: not applied again", mAudioManager.isSpeakerphoneOn());

        mAudioManager.setSpeakerphoneOn(true);
        // The speakerphone is switched on by hand so that each pause shows whether teardown ran:
        // pause(1) keeps it, pause(2) turns it off, and pause(3) afterwards changes nothing.
        mSupport.pause(1);
        assertTrue("output still runs", mAudioManager.isSpeakerphoneOn());
        mSupport.pause(2);
        assertFalse(mAudioManager.isSpeakerphoneOn());
        mAudioManager.setSpeakerphoneOn(true);
        mSupport.pause(3);
        assertTrue("already paused: nothing torn down", mAudioManager.isSpeakerphoneOn());

        // A direction outside the accepted values is expected only to log a warning.
        mSupport.pause(7);
        assertTrue(mSupport.hasLog("LOG_WARNING DeviceManagerSupport: direction argument is invalid. Undefined value: (7)"));
    }

    @Test
    public void fallbackDeviceRules() throws Exception {
        create(0);
        // With fallback argument 0 and an earpiece present, the fallback reads back as 1, and
        // setting 0 later restores that same value.
        assertEquals(1, mSupport.getFallbackDevice());
        assertTrue(mSupport.setFallbackDevice(2));
        assertEquals(2, mSupport.getFallbackDevice());
        assertTrue(mSupport.setFallbackDevice(0));
        assertEquals(1, mSupport.getFallbackDevice());

        // the speakerphone fallback replaces the earpiece route
        create(2);
        assertEquals("1 2*", describe(mSupport.getAudioDevices()));

        // no earpiece: the default falls back to the speaker, and the earpiece is refused
        shadowOf(mAudioManager).setOutputDevices(Collections.singletonList(
                OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker")));
        // setOutputDevices replaces the whole output list, so this instance sees only the speaker,
        // while the microphone from setUp stays.
        create(0);
        assertEquals("2*", describe(mSupport.getAudioDevices()));
        assertEquals(2, mSupport.getFallbackDevice());
        // The refused earpiece returns false and leaves the fallback at 2.
        assertFalse(mSupport.setFallbackDevice(1));
        assertEquals(2, mSupport.getFallbackDevice());
    }

    @Test
    public void getsAndSetsTheModeAndReportsAModeChangedOutside() throws Exception {
        // Starts from MODE_NORMAL so that getMode can be checked as 0.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        create(0);

        assertEquals(0, mSupport.getMode());
        // Mode ids here equal the AudioManager constants: 3 sets MODE_IN_COMMUNICATION on the
        // platform, and 99 is refused with a warning.
        assertTrue(mSupport.setMode(3));
        assertEquals(3, mSupport.getMode());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        assertFalse(mSupport.setMode(99));
        assertTrue(mSupport.hasLog("LOG_WARNING DeviceManagerSupport: modeId argument is invalid. Undefined value: (99)"));
        assertTrue("a mode set here is no change", mSupport.modes().isEmpty());

        // A mode set directly on AudioManager, here MODE_IN_CALL (2), is expected to reach the
        // mode callback asynchronously, so it is awaited.
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mSupport.await("mode 2", () -> mSupport.modes().contains(2));
    }

    @Test
    public void streamVolumeIsReportedOnlyWhileObserved() throws Exception {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        create(0);
        // The volume is a fraction of the stream maximum. With the 15 steps the test assumes for
        // music, index 3 gives 3/15 = 0.2, and this getter needs no observer.
        assertEquals(3f / 15, mSupport.getAudioStreamVolume(AudioManager.STREAM_MUSIC), 1e-6);

        // Adding one observer is expected to report the current volume at once, before any change.
        mSupport.incAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        awaitVolume(AudioManager.STREAM_MUSIC, 3f / 15);
        // Both the stream index and the volume_music setting change, and index 6 is then expected
        // to be reported as 6/15 = 0.4.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        Settings.System.putInt(mApp.getContentResolver(), "volume_music", 6);
        awaitVolume(AudioManager.STREAM_MUSIC, 6f / 15);

        // Dropping the count back to zero ends music observation; the log line is awaited because
        // the stop happens asynchronously.
        mSupport.decAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        mSupport.await("music unobserved", () -> mSupport.hasLog("Stop observing volume of STREAM_MUSIC(3)"));
        mSupport.incAudioStreamVolumeObserverCount(AudioManager.STREAM_ALARM);
        // The alarm fraction uses the shadow's own alarm maximum rather than 15: index 0 is
        // expected first as 0, then index 1 as 1/alarmMax.
        int alarmMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        awaitVolume(AudioManager.STREAM_ALARM, 0f);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        Settings.System.putInt(mApp.getContentResolver(), "volume_alarm", 1);
        // One settings change is checked in one pass over the streams, music (3) before alarm (4),
        // so a music event would have come before this one.
        awaitVolume(AudioManager.STREAM_ALARM, 1f / alarmMax);
        // Music is no longer observed, so its new index 9 (9/15 = 0.6) must not appear among the
        // reported volumes.
        assertFalse(mSupport.volumes().stream().anyMatch(v -> v[1] == AudioManager.STREAM_MUSIC && v[0] == 9f / 15));
    }

    /**
     * Waits until a reported entry, stored as volume then stream type, matches the stream and lies
     * within 1e-6 of the volume, because fractions such as 3f/15 are compared after float
     * division.
     */
    private void awaitVolume(int streamType, float volume) throws InterruptedException {
        mSupport.await("volume " + volume + " of stream " + streamType, () -> mSupport.volumes().stream()
                .anyMatch(v -> v[1] == streamType && Math.abs(v[0] - volume) < 1e-6));
    }

    @Test
    public void reportsPermissionsBeforeAndAfterAGrant() throws Exception {
        // Robolectric grants what the package declares, so the package first lacks one.
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        // The full list is kept so the package can be restored after the first checks.
        String[] declared = info.requestedPermissions;
        info.requestedPermissions = Arrays.stream(declared)
                .filter(permission -> !permission.equals(Manifest.permission.MODIFY_AUDIO_SETTINGS))
                .toArray(String[]::new);
        create(0);

        // With MODIFY_AUDIO_SETTINGS taken out of the declared list, it is the one permission
        // expected back as missing, and RECORD_AUDIO is not yet held.
        assertArrayEquals(new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS}, mSupport.hasAllDeclaredPermissions());
        assertFalse(mSupport.hasRecordPermission());

        // Restoring the list and granting RECORD_AUDIO leaves nothing missing, which is reported
        // as an empty array rather than null.
        info.requestedPermissions = declared;
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[0], mSupport.hasAllDeclaredPermissions());
        assertTrue(mSupport.hasRecordPermission());
    }

    @Test
    public void dumpsTheStateAfterStart() throws Exception {
        create(0).start();

        // The empty prefix and two-space indent set the nesting checked below: sections under the
        // manager gain two spaces and their contents four, and an absent USB audio device prints
        // as null.
        String dump = mSupport.dump("", "  ");

        assertTrue(dump, dump.startsWith("Mode: "));
        assertTrue(dump, dump.contains("Devices: \n{\n  mName=Earpiece\n"));
        assertTrue(dump, dump.contains("Audio Device Manager: \n  mToken: "));
        assertTrue(dump, dump.contains("  OsAudioManagerHelper: \n  {\n    Speakerphone On State: false\n"));
        assertTrue(dump, dump.contains("  Monitor Audio Route Task: \n"));
        assertTrue(dump, dump.contains("  OsUsbHelper: \n  {\n    Os USB Audio device:\n    {\n      null\n"));
    }

    @Test
    public void destroyTurnsTheSpeakerphoneOffAndEndsTheCallbacks() throws Exception {
        create(0).start();
        mSupport.resume(3);
        mSupport.setAudioRoute(2);
        assertTrue(mAudioManager.isSpeakerphoneOn());
        // destroy is expected to switch off the speakerphone that setAudioRoute(2) turned on while
        // resumed, even after stop.
        mSupport.stop();

        mSupport.destroy();

        assertFalse(mAudioManager.isSpeakerphoneOn());
        // Counts taken after destroy let the test show that the calls and events below add no log
        // and no device list.
        int logs = mSupport.logs().size();
        int lists = mSupport.deviceLists().size();
        // A pause, a route change, a volume setting and a speakerphone broadcast could each report
        // something if callbacks were still live; idling the main looper delivers the broadcast
        // before the counts are compared.
        mSupport.pause(3);
        assertEquals(-1, mSupport.setAudioRoute(1));
        Settings.System.putInt(mApp.getContentResolver(), "volume_music", 4);
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(logs, mSupport.logs().size());
        assertEquals(lists, mSupport.deviceLists().size());
    }

    @Test
    public void destroyWaitsForACallbackThatIsRunning() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The override blocks inside the volume callback until release is counted down, which
        // keeps a callback running.
        mSupport = new RecordingDeviceManagerSupport(mApp, 0) {
            @Override
            public void nativeOnAudioStreamVolumeChanged(float volume, int streamType) {
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // Observing music reports the current volume at once, and that report enters the blocking
        // callback on another thread.
        mSupport.incAudioStreamVolumeObserverCount(AudioManager.STREAM_MUSIC);
        assertTrue(entered.await(5, TimeUnit.SECONDS));

        Thread destroyer = new Thread(mSupport::destroy);
        destroyer.start();
        // After 300 ms destroy must still be running, which shows it waits for the callback.
        // Release is counted down before the assertion so the destroyer thread can finish either
        // way.
        destroyer.join(300);
        boolean returnedDuringTheCallback = !destroyer.isAlive();
        release.countDown();
        destroyer.join(5000);

        assertFalse(returnedDuringTheCallback);
    }

    @Test
    public void aSecondStartLeavesNoDeviceObservedAfterStop() throws Exception {
        ShadowAudioManager audioManager = shadowOf(mAudioManager);
        audioManager.setIsBluetoothScoAvailableOffCall(true);
        create(0).start();
        // A second start before stop must not leave extra registrations that outlive stop.
        mSupport.start();
        mSupport.stop();
        int lists = mSupport.deviceLists().size();

        audioManager.addOutputDevice(OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET, 10, "Headset"), true);
        audioManager.addOutputDevice(OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_USB_DEVICE, 11, "USB DAC"), true);
        audioManager.addOutputDevice(OsAudioDevices.output(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 12, "Car kit"), true);
        audioManager.addInputDevice(OsAudioDevices.input(android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 13, "Car kit"), true);
        // No event is expected, so there is nothing to await; the sleep gives any stray callback
        // time to arrive before the count is compared.
        Thread.sleep(300);

        assertEquals(lists, mSupport.deviceLists().size());
    }

    @Test
    public void bluetoothAudioIsSeenAgainAfterStopAndStart() throws Exception {
        shadowOf(mAudioManager).setIsBluetoothScoAvailableOffCall(true);
        // The test expects this shadow headset, with the car kit connected and voice recognition
        // started, to show as connected Bluetooth audio in the dump.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice carKit = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(carKit);
        headset.startVoiceRecognition(carKit);
        ShadowBluetoothAdapter adapter = shadowOf(((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
        adapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
        create(0).start();
        assertTrue(mSupport.dump("", "  ").contains("Is Bluetooth Audio connected: true"));

        mSupport.stop();
        // Robolectric forgets a closed proxy; a device's headset service stays.
        adapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
        mSupport.start();

        assertTrue(mSupport.dump("", "  ").contains("Is Bluetooth Audio connected: true"));
    }

    @Test
    public void routeMonitorNoticesASpeakerphoneSwitchedOutside() throws Exception {
        create(0).start();
        // Resumed, so that routes are monitored when the speakerphone is changed from outside the
        // class.
        mSupport.resume(3);

        mAudioManager.setSpeakerphoneOn(true);
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_SPEAKERPHONE_STATE_CHANGED));
        // Idling the main looper delivers the broadcast, and the list that stars the speaker is
        // then awaited.
        shadowOf(Looper.getMainLooper()).idle();

        mSupport.awaitDeviceList("1 2*");
    }

    @Test
    public void bluetoothScoAudioStateBroadcastsSkipTheStickyReplay() throws Exception {
        shadowOf(mAudioManager).setIsBluetoothScoAvailableOffCall(true);
        // The connected state is sent as a sticky broadcast before start, so a receiver registered
        // by start would get it replayed at once.
        mApp.sendStickyBroadcast(scoAudioState(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        create(0).start();

        mApp.sendBroadcast(scoAudioState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        mSupport.await("disconnected", () -> mSupport.hasLog("setBluetoothScoAudioConnected false"));
        // Only the live disconnect must be logged; the replayed connected state must leave no log.
        assertFalse("sticky replay ignored", mSupport.hasLog("setBluetoothScoAudioConnected true"));

        // A live connected broadcast afterwards is logged, which shows that the replay was skipped
        // and not the state itself.
        mApp.sendBroadcast(scoAudioState(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        mSupport.await("connected", () -> mSupport.hasLog("setBluetoothScoAudioConnected true"));
    }

    /**
     * Builds the SCO audio state update broadcast, with the given state in EXTRA_SCO_AUDIO_STATE.
     */
    private static Intent scoAudioState(int state) {
        return new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state);
    }

    @Test
    public void mediaRouteFallsBackToTheDefaultRouteOnlyWhileResumed() throws Exception {
        MediaRouter router = (MediaRouter) mApp.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        create(0).start();
        mSupport.resume(3);

        // While resumed, adding a Bluetooth route is expected to leave live audio on the default
        // route.
        shadowOf(router).addBluetoothRoute();
        assertSame(router.getDefaultRoute(), router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));

        mSupport.pause(3);
        // After pause the route is removed and added again so that a new route-added event
        // arrives, and this time the Bluetooth route stays selected.
        shadowOf(router).removeBluetoothRoute();
        shadowOf(router).addBluetoothRoute();
        assertTrue(shadowOf(router).isBluetoothRouteSelected(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));
    }
}
