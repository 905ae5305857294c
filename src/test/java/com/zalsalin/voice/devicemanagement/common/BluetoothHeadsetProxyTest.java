/*
 * Checks that BluetoothHeadsetProxy hands an already connected headset to an observer that
 * registers after the connection, during addObserver itself.
 */
package com.zalsalin.voice.devicemanagement.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetProxyTest {

    @Test
    public void anObserverAddedAfterTheProxyConnectedReceivesItAtOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The shadow adapter answers the HEADSET profile request with this instance, so the proxy
        // connects to a known object.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setProfileProxy(BluetoothProfile.HEADSET, headset);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        BluetoothHeadsetProxy proxy = new BluetoothHeadsetProxy(context, executor);
        // The executor has a single thread, so this empty task finishes only after every task
        // queued before it.
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS); // the connect notification has run

        List<BluetoothHeadset> events = new ArrayList<>();
        proxy.addObserver(new Object(), events::add);

        // Exactly one event is delivered, inside addObserver, with no further executor run in
        // between.
        assertEquals(1, events.size());
        assertSame(headset, events.get(0));
        // shutdownNow stops the worker thread so it does not outlive the test.
        executor.shutdownNow();
    }
}
