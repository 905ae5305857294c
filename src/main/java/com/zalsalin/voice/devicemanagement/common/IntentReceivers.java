package com.zalsalin.voice.devicemanagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Registers broadcast receivers with a context under a token, and unregisters them by token.
 */
public class IntentReceivers {

    /** Called on the executor given at registration for each broadcast received. */
    public interface OnIntentReceivedListener {

        void onIntentReceived(Intent intent, boolean isInitialStickyBroadcast);
    }

    private static final class Registration {
        final Object mToken;
        final BroadcastReceiver mReceiver;

        Registration(Object token, BroadcastReceiver receiver) {
            mToken = token;
            mReceiver = receiver;
        }
    }

    private final Context mContext;
    private final ArrayList<Registration> mRegistrations = new ArrayList<>();

    public IntentReceivers(@NonNull Context context) {
        mContext = Objects.requireNonNull(context);
    }

    /**
     * Returns the last sticky broadcast for the action, or null when there is none.
     */
    @Nullable
    public Intent register(@NonNull Object token,
                           @NonNull String action,
                           @NonNull OnIntentReceivedListener listener,
                           @NonNull Executor executor) {
        Objects.requireNonNull(token);
        Objects.requireNonNull(listener);
        Objects.requireNonNull(executor);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final boolean sticky = isInitialStickyBroadcast();
                executor.execute(Task.create("IntentReceivers: " + action,
                        () -> listener.onIntentReceived(intent, sticky)));
            }
        };
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(token, receiver));
        }
        return mContext.registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Unregisters every receiver registered under the token; a token with none does nothing.
     */
    public void unregister(@NonNull Object token) {
        ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
        synchronized (mRegistrations) {
            for (int i = mRegistrations.size() - 1; i >= 0; i--) {
                if (mRegistrations.get(i).mToken == token) {
                    receivers.add(mRegistrations.remove(i).mReceiver);
                }
            }
        }
        for (BroadcastReceiver receiver : receivers) {
            mContext.unregisterReceiver(receiver);
        }
    }

    /**
     * Returns the current sticky broadcast for the action, or an Intent with that action and no
     * extras when there is none.
     */
    @NonNull
    public Intent receive(@NonNull String action) {
        Intent intent = mContext.registerReceiver(null, new IntentFilter(action));
        return intent != null ? intent : new Intent(action);
    }
}
