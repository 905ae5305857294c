/*
 * Bridges the platform's asynchronous headset profile binding to observers. The constructor
 * requests the proxy once. The listener then records the latest proxy in a volatile field and
 * schedules a notification on the executor. addObserver reads that same field to replay the
 * current proxy synchronously on the caller's thread. If the device has no Bluetooth adapter, no
 * request is made and observers hear nothing.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Asks the Bluetooth adapter for the headset profile proxy and tells its observers, on the given
 * executor, when the proxy connects (the proxy) or disconnects (null). An observer added once the
 * proxy is known receives it at once.
 */
public class BluetoothHeadsetProxy extends Observable<BluetoothHeadset> {

    private final ExecutorService mExecutor;
    /**
     * Null until the service connects and again after it disconnects; volatile so that a value
     * written in the listener is seen by addObserver on another thread.
     */
    private volatile BluetoothHeadset mBluetoothHeadset = null;

    private final BluetoothProfile.ServiceListener mProfileListener =
            new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Only the headset profile was requested, but the check keeps a callback for
                    // any other profile from being cast to BluetoothHeadset.
                    if (profile == BluetoothProfile.HEADSET) {
                        onProxyChanged((BluetoothHeadset) proxy);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        onProxyChanged(null);
                    }
                }
            };

    public BluetoothHeadsetProxy(@NonNull Context context, @NonNull ExecutorService executor) {
        mExecutor = Objects.requireNonNull(executor);
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    @Override
    public void addObserver(@NonNull Object token, @NonNull Observer<BluetoothHeadset> observer) {
        super.addObserver(token, observer);
        // The field is read once into a local, so the null check and the call see the same proxy
        // even if the listener changes it meanwhile. The observer is added before this read, so a
        // proxy arriving at this moment can reach it both here and through notifyOnEvent.
        BluetoothHeadset bluetoothHeadset = mBluetoothHeadset;
        if (bluetoothHeadset != null) {
            observer.onEvent(bluetoothHeadset);
        }
    }

    private void onProxyChanged(BluetoothHeadset bluetoothHeadset) {
        // The field is set before the task is queued, so an observer added after this point
        // already receives the new value directly from addObserver.
        mBluetoothHeadset = bluetoothHeadset;
        mExecutor.execute(Task.create("BluetoothHeadsetProxy: onProxyChanged",
                () -> notifyOnEvent(bluetoothHeadset)));
    }
}
