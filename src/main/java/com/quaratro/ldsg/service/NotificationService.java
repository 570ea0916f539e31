/*
 * Logs the title, text and package of every posted notification. When notification flashing is on
 * and the posting package is a key in the watched-apps map, it starts BaseFlashService with flash
 * type 3. Settings are loaded once in onCreate, and removals go only to the superclass.
 */
package com.quaratro.ldsg.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.util.Logger;

import java.util.Map;

public class NotificationService extends NotificationListenerService {

    private AppSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = AppSettings.getInstance(FlashCallApplication.getContext());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // Notification.extras exists from Android 4.4 (API 19), so title and text are logged only
        // on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle extras = sbn.getNotification().extras;
            String notifyTitle = extras.getString(Notification.EXTRA_TITLE);
            String notifyText = extras.getString(Notification.EXTRA_TEXT);
            Logger.info("NotificationListener", "onNotificationPosted: title:" + notifyTitle + "\ntext:" + notifyText);
        }
        Logger.info("NotificationListener", "onNotificationPosted: pageName:" + sbn.getPackageName());

        if (settings.getNotifyFlashData().isOpen() && isWatchedPackage(sbn)) {
            Intent intent = new Intent(this, BaseFlashService.class);
            intent.putExtra("extra_flash_type", 3);
            startService(intent);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Compares the package name against the map's keys only, ignoring the values. An empty map
     * never matches.
     */
    public boolean isWatchedPackage(StatusBarNotification sbn) {
        for (Map.Entry<String, String> stringStringEntry : settings.getWatchedApps().entrySet()) {
            if (stringStringEntry.getKey().equals(sbn.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
