/*
 * Wraps the Bluetooth adapter, the headset profile proxy and the audio manager's SCO controls
 * behind one object, which the API-specific helpers extend. The constructor asks for the headset
 * profile proxy asynchronously, and mProfileListener later fills mBluetoothHeadset, which
 * isBluetoothAudioConnected and dump read. The observe methods register per-token broadcast
 * handlers with IntentReceivers, or observers on a lazily made BluetoothHeadsetProxy. stopObserve
 * removes these by the same token and closes the profile proxy. startBluetoothSco and
 * stopBluetoothSco block the calling thread, polling until the SCO audio link changes or a retry
 * limit is reached.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Helper class to share between supported API bluetooth support. */
public class OsBluetoothHelperBase {

    public OsBluetoothHelperBase(
            @NonNull Context context, @NonNull ExecutorService executor, @NonNull NLog logger) {

        mContext = Objects.requireNonNull(context);
        mExecutor = Objects.requireNonNull(executor);
        mLog = Objects.requireNonNull(logger);

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means the device has no Bluetooth; isSupported then reports false and
        // every observe method returns without registering.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mOsPermissionHelper = new OsPermissionHelper(context);
        if (mBluetoothAdapter != null) {
            // The proxy arrives later through mProfileListener, and until then mBluetoothHeadset
            // stays null. The listener field is initialized before this constructor body runs,
            // even though it is declared further down.
            if (!mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET)) {
                mLog.i(TAG, "Bluetooth profile couldn't be created");
            }
        } else {
            mLog.i(TAG, "Bluetooth is not supported");
        }

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // IntentReceivers backs every observe method and isBluetoothScoConnectedOrConnecting.
        mIntentReceivers = new IntentReceivers(context);
    }

    private static final String TAG = "OsBluetoothHelperBase";

    public boolean isSupported() {
        return mBluetoothAdapter != null;
    }

    public boolean isEnabled() {
        return isSupported() && mBluetoothAdapter.isEnabled();
    }

    /**
     * These two read the audio manager directly and do not depend on an adapter.
     */
    public boolean isBluetoothScoOn() {
        return mAudioManager.isBluetoothScoOn();
    }

    public boolean isBluetoothScoAvailableOffCall() {
        return mAudioManager.isBluetoothScoAvailableOffCall();
    }

    /**
     * Reports this helper's own flag, set by startBluetoothSco and cleared by stopBluetoothSco,
     * not the live link state.
     */
    public boolean isBluetoothScoStarted() {
        return mBluetoothScoStarted;
    }

    public boolean isBluetoothScoConnectedOrConnecting() {
        Intent bt_state = mIntentReceivers.receive(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // A missing extra counts as disconnected, so only the CONNECTED and CONNECTING values give
        // true.
        int new_state = bt_state.getIntExtra(
                AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        if (new_state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                || new_state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
            return true;
        }
        return false;
    }

    public void setBluetoothScoOn(boolean on) {
        mAudioManager.setBluetoothScoOn(on);
    }

    public void startBluetoothSco() {
        // The flag makes repeated calls do nothing while SCO is started. It is set before waiting,
        // so it stays true even if the wait below gives up.
        if (!mBluetoothScoStarted) {
            mAudioManager.startBluetoothSco();
            mLog.i(TAG, "startBluetoothSco");
            mBluetoothScoStarted = true;
            int repeat = 0;
            long startTime = System.currentTimeMillis();
            // Polls every 100 ms and breaks when the counter reaches 41, so the calling thread
            // waits at most about 4.1 seconds plus the time of each check. An interrupted sleep is
            // ignored and polling goes on.
            while(!isBluetoothAudioConnected()) {
                mLog.i(TAG, "Wait for bluetooth SCO CONNECTED");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if (++repeat > 40) {
                    mLog.i(TAG, "Error: Start Bluetooth SCO repeated more the 100 times and still doesn't change");
                    break;
                }
            }
            long endTime = System.currentTimeMillis();
            mLog.i(TAG, "Start Bluetooth SCO takes = " + (endTime-startTime) + " miliseconds");
        }
    }

    public void stopBluetoothSco() {
        // Mirrors startBluetoothSco: clears the flag first, then polls until no audio link is
        // reported, with the same limit of 41 rounds.
        if (mBluetoothScoStarted) {
            mAudioManager.stopBluetoothSco();
            mLog.i(TAG, "stopBluetoothSco");
            mBluetoothScoStarted = false;
            int repeat = 0;
            long startTime = System.currentTimeMillis();
            while(isBluetoothAudioConnected()) {
                mLog.i(TAG, "Wait for bluetooth SCO DISCONNECTED");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if (++repeat > 40) {
                    mLog.i(TAG, "Error: Stop Bluetooth SCO repeated more the 100 times and still doesn't change");
                    break;
                }
            }
            long endTime = System.currentTimeMillis();
            mLog.i(TAG, "Stop Bluetooth SCO takes = " + (endTime-startTime) + " miliseconds");
        }
    }

    // SCO audio state reported from outside; used when the headset permission is not granted
    private volatile boolean mIsBluetoothScoAudioConnected = false;
    /**
     * Supplies the answer of isBluetoothAudioConnected when the headset permission is missing. The
     * field is volatile so a value set on one thread is seen by the polling loops on another.
     */
    public void setBluetoothScoAudioConnected(boolean connected) {
        mLog.i(TAG, "setBluetoothScoAudioConnected " + connected);
        mIsBluetoothScoAudioConnected = connected;
    }

    public boolean isBluetoothAudioConnected() {
        // With the permission, the answer comes from the profile proxy: true if any connected
        // headset has an active audio link. Without it, the last value passed to
        // setBluetoothScoAudioConnected is returned.
        if(mOsPermissionHelper.hasBluetoothHeadsetPermission() == true) {
            if (mBluetoothHeadset != null) {
                List<BluetoothDevice> deviceList = mBluetoothHeadset.getConnectedDevices();
                for (BluetoothDevice dev : deviceList) {
                    if (mBluetoothHeadset.isAudioConnected(dev)) {
                        return true;
                    }
                }
                return false;
            } else {
                // Before the profile proxy has connected, no device can be checked and the answer
                // is false.
                mLog.i(TAG, "Aquire Bluetooth Headset profile first");
                return false;
            }
        }
        return mIsBluetoothScoAudioConnected;
    }

    public void observeBluetoothHeadsetAudioState(
            @NonNull Object token,
            @NonNull Observer<BluetoothHeadsetAudioState> onBluetoothHeadsetAudioState,
            @NonNull ExecutorService executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(onBluetoothHeadsetAudioState);
        Objects.requireNonNull(executor);

        if (!isSupported()) {
            return;
        }

        // Intents that fail to parse are dropped without notifying the observer.
        IntentReceivers.OnIntentReceivedListener handler =
                (intent, isInitialStickyBroadcast) -> {
                    BluetoothHeadsetAudioState state;
                    try {
                        state = BluetoothHeadsetAudioState.parse(intent);
                    } catch (ParseException e) {
                        return;
                    }

                    onBluetoothHeadsetAudioState.onEvent(state);
                };

        // Registration is keyed by token, so stopObserve with the same token removes it.
        mIntentReceivers.register(
                token, BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, handler, executor);
    }

    public void observeBluetoothScoAudioState(
            @NonNull Object token,
            @NonNull Observer<BluetoothScoAudioState> onBluetoothScoAudioState,
            @NonNull ExecutorService executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(onBluetoothScoAudioState);
        Objects.requireNonNull(executor);

        if (!isSupported()) {
            return;
        }

        // stopObserve closed the headset profile proxy, so a new one is asked for.
        if (mBluetoothHeadsetClosed) {
            mBluetoothHeadsetClosed = false;
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }

        IntentReceivers.OnIntentReceivedListener handler =
                (intent, isInitialStickyBroadcast) -> {
                    BluetoothScoAudioState state;
                    try {
                        // The sticky-broadcast flag from IntentReceivers is passed on to parse,
                        // unlike in the headset audio handler above.
                        state = BluetoothScoAudioState.parse(intent, isInitialStickyBroadcast);
                    } catch (ParseException e) {
                        return;
                    }

                    onBluetoothScoAudioState.onEvent(state);
                };

        mIntentReceivers.register(token, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, handler, executor);
    }

    public void observeBluetoothHeadsetProxy(
            @NonNull Object token,
            @NonNull Observer<BluetoothHeadset> onBluetoothHeadsetProxy,
            @NonNull Executor executor) {

        Objects.requireNonNull(token);
        Objects.requireNonNull(onBluetoothHeadsetProxy);
        Objects.requireNonNull(executor);

        if (!isSupported()) {
            return;
        }

        // Made once on first use with the helper's own executor; later calls only add observers to
        // it.
        if (mBluetoothHeadsetProxy == null) {
            mBluetoothHeadsetProxy = new BluetoothHeadsetProxy(mContext, mExecutor);
        }

        // The caller's observer is wrapped with the caller's executor before it is added under the
        // token.
        Observer<BluetoothHeadset> asyncObserver =
                new AsyncObserver<>(
                        BluetoothHeadsetProxy.class.getSimpleName(), onBluetoothHeadsetProxy, executor);
        mBluetoothHeadsetProxy.addObserver(token, asyncObserver);
    }

    protected final BluetoothAdapter mBluetoothAdapter;
    protected final ExecutorService mExecutor;
    protected final NLog mLog;
    protected final AudioManager mAudioManager;
    protected final Context mContext;
    /**
     * Set and cleared only by mProfileListener; null before the proxy connects.
     */
    protected BluetoothHeadset mBluetoothHeadset;
    protected BluetoothHeadsetProxy mBluetoothHeadsetProxy;
    protected final IntentReceivers mIntentReceivers;
    protected BluetoothManager mBluetoothManager;
    protected final OsPermissionHelper mOsPermissionHelper;
    /**
     * Last headset connection state written by a subclass; in this class only dump reads it.
     */
    protected BluetoothHeadsetConnectionState mHeadsetConnectionState;

    /**
     * Volatile so the start and stop guards see the latest value across threads.
     */
    private volatile boolean mBluetoothScoStarted = false;
    /**
     * Set by stopObserve after closing the profile proxy, and cleared by
     * observeBluetoothScoAudioState when it asks for a new one.
     */
    private boolean mBluetoothHeadsetClosed = false;

    /**
     * Only HEADSET events are handled, matching the single profile the constructor asks for.
     */
    private final BluetoothProfile.ServiceListener mProfileListener =
            new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                    }
                }
                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = null;
                    }
                }
            };
    /**
     * Closes the shared headset profile proxy on every call, whatever the token. The next
     * observeBluetoothScoAudioState asks for a new one.
     */
    public synchronized void stopObserve(@NonNull Object token) {
        // Broadcast handlers for the token are removed before the support check, so this step runs
        // even without an adapter.
        mIntentReceivers.unregister(token);

        if (!isSupported()) {
            return;
        }

        if (mBluetoothAdapter != null) {
            if (mBluetoothHeadsetProxy != null) {
                // Observers of the shared proxy are removed by token, while the proxy object
                // itself is kept for later observers.
                mBluetoothHeadsetProxy.removeObserver(token);
            }
            mBluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, mBluetoothHeadset);
            mBluetoothHeadsetClosed = true;
        }
    }

    public String dump(String padding, String delim) {
        // Each entry is one padded line. Calls such as isBluetoothAudioConnected read live state,
        // so the output reflects the moment of the call.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append(padding)
                .append("Is Bluetooth Sco On: ")
                .append(isBluetoothScoOn())
                .append('\n');
        stringBuilder
                .append(padding)
                .append("Is Bluetooth Sco Available Off Call: ")
                .append(isBluetoothScoAvailableOffCall())
                .append('\n');
        stringBuilder
                .append(padding)
                .append("Is Bluetooth Sco Started: ")
                .append(isBluetoothScoStarted())
                .append('\n');
        stringBuilder
                .append(padding)
                .append("Is Bluetooth supported: ")
                .append(isSupported())
                .append('\n');
        stringBuilder
                .append(padding)
                .append("Is Bluetooth enabled: ")
                .append(isEnabled())
                .append('\n');
        stringBuilder
                .append(padding)
                .append("BluetoothHeadset: ")
                .append(mBluetoothHeadset == null ? "null" : mBluetoothHeadset.toString())
                .append('\n');
        stringBuilder
                .append(padding)
                .append("Is Bluetooth Audio connected: ")
                .append(isBluetoothAudioConnected())
                .append('\n');
        stringBuilder
                .append(padding)
                .append("Bluetooth Headset Connection State: ")
                .append('\n');
        // The nested state is printed one level deeper, using padding plus delim. For example,
        // padding "  " and delim "  " give "    null" when no state has been stored.
        stringBuilder
                .append(padding)
                .append("{")
                .append('\n')
                .append(
                        mHeadsetConnectionState == null
                                ? padding + delim + "null"
                                : mHeadsetConnectionState.dump(padding + delim, delim))
                .append('\n')
                .append(padding)
                .append("}")
                .append('\n');

        return stringBuilder.toString();
    }
}
