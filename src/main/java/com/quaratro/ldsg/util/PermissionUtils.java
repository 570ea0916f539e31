/*
 * Pairs each feature with a has-check and a request: runtime permissions are asked through
 * EasyPermissions with a rationale text, while listener access and overlay open system settings
 * screens with startActivityForResult. The request codes tell the results apart, and a fragment
 * learns the outcome by calling the matching has-method again when its callback arrives.
 */
package com.quaratro.ldsg.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Checks and requests the permissions each flash feature needs. Runtime permissions go through
 * EasyPermissions; listener access and overlay go through the system settings screens, whose
 * results come back to the fragment's onActivityResult.
 */
public class PermissionUtils {
    /**
     * Four distinct codes; callers match them in onRequestPermissionsResult or onActivityResult,
     * so each must stay unique.
     */
    public static final int REQUEST_CALL = 1112;
    public static final int REQUEST_RECORD_AUDIO = 1113;
    public static final int REQUEST_NOTIFICATION_LISTENER = 1114;
    public static final int REQUEST_OVERLAY = 1115;

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallPermission(Context context) {
        // Checks only READ_PHONE_STATE, though requestCallPermission also asks for RECEIVE_SMS;
        // hasSmsPermission covers that one.
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Asks for RECEIVE_SMS together with the phone state, since no page asks for SMS on its own.
     */
    public static void requestCallPermission(Fragment fragment) {
        // The message is the rationale EasyPermissions shows when the user has declined before.
        EasyPermissions.requestPermissions(fragment,
                "Flashing for calls and SMS needs access to the phone state and incoming SMS.",
                REQUEST_CALL, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
    }

    public static boolean hasSmsPermission(Context context) {
        return granted(context, Manifest.permission.RECEIVE_SMS);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return granted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestRecordAudioPermission(Fragment fragment) {
        EasyPermissions.requestPermissions(fragment,
                "Flashing to music needs the microphone.",
                REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasNotificationListenerPermission(Context context) {
        // Granted when this package is among the enabled notification listener packages; there is
        // no runtime permission to query for this.
        return NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.getPackageName());
    }

    public static void requestNotificationListenerPermission(Fragment fragment) {
        // The settings screen returns no grant flag, so the caller learns the outcome by calling
        // hasNotificationListenerPermission again.
        fragment.startActivityForResult(
                new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
                REQUEST_NOTIFICATION_LISTENER);
    }

    /**
     * Below M the overlay permission is granted at install.
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        // Returning true below M lets callers skip the request, which does nothing on those
        // versions.
        return true;
    }

    public static void requestOverlayPermission(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The package URI opens the overlay page for this app directly rather than the list of
            // all apps; requireContext throws IllegalStateException if the fragment is not
            // attached.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + fragment.requireContext().getPackageName()));
            fragment.startActivityForResult(intent, REQUEST_OVERLAY);
        }
    }
}
