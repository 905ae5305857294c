package com.zalsalin.voice.devicemanagement.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Helping class that deals with permissions on Android. */
public final class OsPermissionHelper {

    /**
     * Class constructor.
     *
     * @param context Application context.
     */
    public OsPermissionHelper(@NonNull Context context) {
        mContext = Objects.requireNonNull(context);
    }

    /**
     * Returns the declared permissions that are not granted for this application.
     *
     * @return The denied permissions; empty if all are granted.
     */
    @NonNull
    public String[] hasAllDeclaredPermissions() {

        PackageManager pm = mContext.getPackageManager();

        List<String> denied = new ArrayList<>();

        // BLUETOOTH is checked only below API 31 (S); from S on, only MODIFY_AUDIO_SETTINGS is
        // checked here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (pm.checkPermission(Manifest.permission.BLUETOOTH, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                denied.add(Manifest.permission.BLUETOOTH);
            }
        }

        if (pm.checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            denied.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }

        return denied.toArray(new String[0]);
    }

    /**
     * Determines whether the app is granted the RECORD_AUDIO permission.
     *
     * @return True, if the app was granted the RECORD_AUDIO permission. False otherwise.
     */
    @SuppressWarnings("deprecation")
    public boolean hasRecordPermission() {
        // From M on this uses checkSelfPermission; earlier it asks the package manager for this
        // package's grant.
        int permissionState;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionState = mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        } else {
            PackageManager pm = mContext.getPackageManager();
            permissionState = pm.checkPermission(Manifest.permission.RECORD_AUDIO, mContext.getPackageName());
        }
        // if we're holding the record audio permission
        if (permissionState == PackageManager.PERMISSION_GRANTED) return true;
        else return false;
    }

    /**
     * Determines whether the app is granted the BLUETOOTH or BLUETOOTH_CONNECT permission.
     *
     * @return True, if the app was granted the BLUETOOTH or BLUETOOTH_CONNECT permission. False
     *     otherwise.
     */
    @SuppressWarnings("deprecation")
    public boolean hasBluetoothHeadsetPermission() {
        // From S on the headset APIs need BLUETOOTH_CONNECT, and before S they need BLUETOOTH. The
        // result decides whether isBluetoothAudioConnected queries the headset proxy or returns
        // the externally reported value.
        int permissionState;

        PackageManager pm = mContext.getPackageManager();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionState = pm.checkPermission(Manifest.permission.BLUETOOTH, mContext.getPackageName());
        } else {
            permissionState = pm.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, mContext.getPackageName());
        }
        if (permissionState == PackageManager.PERMISSION_GRANTED) return true;
        else return false;
    }

    private final Context mContext;
}
