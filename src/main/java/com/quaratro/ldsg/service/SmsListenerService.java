/*
 * Registers an SmsReceiver for the SMS_RECEIVED broadcast while the service lives and unregisters
 * it in onDestroy. START_STICKY asks the system to recreate the service after it is killed, and
 * onCreate then registers the receiver again.
 */
package com.quaratro.ldsg.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.quaratro.ldsg.receiver.SmsReceiver;

public class SmsListenerService extends Service {
    private SmsReceiver smsReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            smsReceiver = new SmsReceiver();
            registerReceiver(smsReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when a receiver object was created.
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
    }
}
