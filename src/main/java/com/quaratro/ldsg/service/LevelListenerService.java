/*
 * Registers BatteryLevelReceiver in onCreate and removes it in onDestroy, so battery changes are
 * heard only while the service is started; PreferenceFragment starts and stops it with the
 * low-battery switch.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quaratro.ldsg.receiver.BatteryLevelReceiver;

/**
 * Keeps BatteryLevelReceiver registered for ACTION_BATTERY_CHANGED while the service runs.
 */
public class LevelListenerService extends Service {
    /**
     * Set by BatteryLevelReceiver while the level is under the low-battery threshold.
     */
    public static boolean isLowBattery;
    private BatteryLevelReceiver batteryLevelReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        batteryLevelReceiver = new BatteryLevelReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering instead of waiting for the next change.
        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (batteryLevelReceiver != null) unregisterReceiver(batteryLevelReceiver);
    }
}
