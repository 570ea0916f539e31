/*
 * Ties the PHONE_STATE receiver's life to the service: it is registered in onCreate and
 * unregistered in onDestroy, so a restart after the system kills the service registers a fresh
 * receiver. Starting the service again while it runs only reaches onStartCommand and registers
 * nothing new.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quaratro.ldsg.receiver.PhoneStateReceiver;

/**
 * Keeps PhoneStateReceiver registered for PHONE_STATE while the service runs. START_STICKY asks the
 * system to recreate the service after it is killed.
 */
public class CallListenerService extends Service {
    /**
     * Set by PhoneStateReceiver while a call is off the hook.
     */
    public static boolean isInCall;
    private PhoneStateReceiver phoneStateReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (phoneStateReceiver != null) unregisterReceiver(phoneStateReceiver);
    }
}
