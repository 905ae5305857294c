/*
 * Runs under Robolectric to check that the broadcast and device parsers reject malformed input
 * with ParseException and map well-formed input to the expected states. It covers the wired
 * headset, Bluetooth headset connection and SCO audio parsers, plus the ExtraUtils and findById
 * lookups that turn integer extras and ids into enum constants. Each parser test first lists the
 * bad inputs, then checks a valid case.
 */
package com.zalsalin.voice.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.zalsalin.voice.devicemanagement.common.BluetoothHeadsetConnectionState;
import com.zalsalin.voice.devicemanagement.common.BluetoothScoAudioState;
import com.zalsalin.voice.devicemanagement.common.IntegerEnumerable;
import com.zalsalin.voice.devicemanagement.common.ParseException;
import com.zalsalin.voice.devicemanagement.common.WiredHeadsetPlugState;
import com.zalsalin.voice.devicemanagement.devices.AudioRouteDirection;
import com.zalsalin.voice.devicemanagement.mode.AudioMode;
import com.zalsalin.voice.devicemanagement.utils.ExtraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The parsing of broadcasts and devices into states, and the id lookups it rests on. */
@RunWith(RobolectricTestRunner.class)
public class StateParsingTest {

    /**
     * Carries the plug action but no extras, so each case adds only the extras it varies.
     */
    private static Intent plug() {
        return new Intent(Intent.ACTION_HEADSET_PLUG);
    }

    @Test
    public void wiredHeadsetPlugStateRejectsMalformedInput() throws Exception {
        // Rejected in turn: a null intent, a wrong action, a missing state, state 2, a missing
        // microphone extra, microphone 3, and a built-in speaker given to the device overload.
        assertThrows(ParseException.class, () -> WiredHeadsetPlugState.parse((Intent) null));
        assertThrows(ParseException.class, () -> WiredHeadsetPlugState.parse(
                new Intent("other").putExtra("state", 1).putExtra("microphone", 1)));
        assertThrows(ParseException.class, () -> WiredHeadsetPlugState.parse(plug().putExtra("microphone", 1)));
        assertThrows(ParseException.class, () -> WiredHeadsetPlugState.parse(plug().putExtra("state", 2).putExtra("microphone", 1)));
        assertThrows(ParseException.class, () -> WiredHeadsetPlugState.parse(plug().putExtra("state", 1)));
        assertThrows(ParseException.class, () -> WiredHeadsetPlugState.parse(plug().putExtra("state", 1).putExtra("microphone", 3)));
        assertThrows(ParseException.class, () -> WiredHeadsetPlugState.parse(
                OsAudioDevices.output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker"), true));

        // With state and microphone both 0 the result is unplugged with no microphone, and the
        // name reads as empty because no name extra is set.
        WiredHeadsetPlugState unplugged = WiredHeadsetPlugState.parse(plug().putExtra("state", 0).putExtra("microphone", 0));
        assertFalse(unplugged.isPlugged());
        assertFalse(unplugged.hasMicrophone());
        assertEquals("", unplugged.getName());

        // For a wired headphones device with id 5, the id is taken as the output id, while the
        // input id stays 0 and no microphone is reported.
        WiredHeadsetPlugState headphones = WiredHeadsetPlugState.parse(
                OsAudioDevices.output(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 5, "Phones"), true);
        assertFalse(headphones.hasMicrophone());
        assertEquals(5, headphones.getOutputDeviceId());
        assertEquals(0, headphones.getInputDeviceId());
    }

    /**
     * Builds a connection-change broadcast carrying all three extras the parser reads, so a test
     * can remove one to check that it is required.
     */
    private static Intent connection(int state, int previousState, BluetoothDevice device) {
        return new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previousState)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void bluetoothHeadsetConnectionStateRejectsMalformedBroadcasts() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

        // The extras are valid, so only the audio-state action causes the failure.
        assertThrows(ParseException.class, () -> BluetoothHeadsetConnectionState.parse(
                connection(2, 0, device).setAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)));
        assertThrows(ParseException.class, () -> BluetoothHeadsetConnectionState.parse(connection(7, 0, device)));
        // The extra's name is the assertion message, so a failure shows which missing extra was
        // accepted.
        for (String extra : new String[]{BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothDevice.EXTRA_DEVICE}) {
            Intent missing = connection(2, 0, device);
            missing.removeExtra(extra);
            assertThrows(extra, ParseException.class, () -> BluetoothHeadsetConnectionState.parse(missing));
        }

        // State 3 with previous state 2 parses as DISCONNECTING, and a broadcast-built state has
        // no sink device.
        BluetoothHeadsetConnectionState state = BluetoothHeadsetConnectionState.parse(connection(3, 2, device));
        assertEquals(BluetoothHeadsetConnectionState.State.DISCONNECTING, state.state());
        assertEquals(device, state.bluetoothDevice());
        assertNull(state.sinkDevice());
    }

    private static Intent scoAudio() {
        return new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    }

    @Test
    public void bluetoothScoAudioStateRejectsMalformedBroadcasts() throws Exception {
        // Rejected: a wrong action, no state extra, and state value 5.
        assertThrows(ParseException.class, () -> BluetoothScoAudioState.parse(
                new Intent("other").putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 1), false));
        assertThrows(ParseException.class, () -> BluetoothScoAudioState.parse(scoAudio(), false));
        assertThrows(ParseException.class, () -> BluetoothScoAudioState.parse(
                scoAudio().putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 5), false));

        // The boolean argument comes back unchanged from isInitialStickyBroadcast.
        BluetoothScoAudioState state = BluetoothScoAudioState.parse(
                scoAudio().putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING), true);
        assertEquals(BluetoothScoAudioState.State.CONNECTING, state.state());
        assertTrue(state.isInitialStickyBroadcast());
    }

    @Test
    public void extrasAndIdsResolveToConstantsOrTheirFallback() throws Exception {
        // "mode" holds a known id, "unknown" an integer that matches no AudioMode, and "text" the
        // same digit but as a string.
        Intent intent = new Intent().putExtra("mode", 3).putExtra("unknown", 42).putExtra("text", "3");

        assertSame(AudioMode.IN_COMMUNICATION, ExtraUtils.getIntEnumExtras(intent, "mode", AudioMode.class));
        assertThrows(ParseException.class, () -> ExtraUtils.getIntEnumExtras(intent, "missing", AudioMode.class));
        assertThrows(ParseException.class, () -> ExtraUtils.getIntEnumExtras(intent, "unknown", AudioMode.class));
        // A string extra is rejected even when it reads as a valid id, so values are not converted
        // from text.
        assertThrows(ParseException.class, () -> ExtraUtils.getIntEnumExtras(intent, "text", AudioMode.class));
        // With a fallback, a missing or unknown id yields the fallback instead of throwing.
        assertSame(AudioMode.IN_COMMUNICATION, ExtraUtils.getIntEnumExtras(intent, "mode", AudioMode.class, AudioMode.NORMAL));
        assertSame(AudioMode.NORMAL, ExtraUtils.getIntEnumExtras(intent, "missing", AudioMode.class, AudioMode.NORMAL));
        assertSame(AudioMode.NORMAL, ExtraUtils.getIntEnumExtras(intent, "unknown", AudioMode.class, AudioMode.NORMAL));
        assertThrows(ParseException.class, () -> ExtraUtils.getParcelableExtras(intent, "missing"));

        // findById on AudioRouteDirection returns null for an unknown id, while the generic
        // IntegerEnumerable.findById returns the given fallback.
        assertSame(AudioMode.INVALID, AudioMode.findById(-2));
        assertNull(AudioRouteDirection.findById(4));
        assertSame(AudioRouteDirection.NONE, IntegerEnumerable.findById(4, AudioRouteDirection.class, AudioRouteDirection.NONE));
        assertSame(AudioRouteDirection.INPUT_AND_OUTPUT, AudioRouteDirection.findById(3));
    }
}
