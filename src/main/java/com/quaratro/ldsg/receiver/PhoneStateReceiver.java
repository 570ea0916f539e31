/*
 * Turns phone-state broadcasts into flash requests: a ringing call starts BaseFlashService with
 * flash type 1, and going idle or off-hook stops it. The broadcast's state string is mapped to a
 * call state, and unknown or missing values are treated as idle. Nothing happens while call flash
 * is switched off in the settings. The static in-call flag on CallListenerService is updated along
 * the way.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Being static, this survives across broadcasts and receiver instances. It is read when the
     * call goes idle to choose the log message.
     */
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Assigned at the start of every onReceive, before handleCallState reads it.
     */
    private AppSettings settings;

    private void handleCallState(Context context, int currentCallState, String incomingNumber){

        // With call flash off, neither the flash, the in-call flag nor lastCallState changes.
        if(!settings.getCallFlashData().isOpen()){
            return;
        }
        switch (currentCallState) {
            case TelephonyManager.CALL_STATE_IDLE:
                CallListenerService.isInCall = false;
                currentCallState = TelephonyManager.CALL_STATE_IDLE;
                if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    Logger.debug("onCallStateChanged: 错过");
                }else {
                    Logger.debug("onCallStateChanged: 结束");
                }
                stopFlash(context);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.debug("onCallStateChanged: 来电" + incomingNumber);
                startCallFlash(context);
                // the last call state is left unchanged while ringing
                return;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.debug("onCallStateChanged: 回应");
                // Answering sets the in-call flag and stops the flash, so the ringing flash ends
                // once the call is picked up.
                CallListenerService.isInCall = true;
                stopFlash(context);

                break;
        }
        lastCallState = currentCallState;
    }

    /**
     * Stops the whole flash service, whichever flash type started it.
     */
    public void stopFlash(Context context){
        Intent stopFlash = new Intent(context, BaseFlashService.class);
        context.stopService(stopFlash);
    }

    public void startCallFlash(Context context){
        Intent startFlash = new Intent(context, BaseFlashService.class);
        // Type 1 marks a call flash; SmsReceiver sends 2 for messages.
        startFlash.putExtra("extra_flash_type", 1);
        context.startService(startFlash);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = AppSettings.getInstance(FlashCallApplication.getInstance());
        String action = intent.getAction();
        if ( action  != null && action.equals("android.intent.action.PHONE_STATE")) {
            Bundle bundle = intent.getExtras();
            // A broadcast without extras is ignored.
            if (bundle != null) {

                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                int callState;
                if (TextUtils.equals(state, TelephonyManager.EXTRA_STATE_IDLE)){
                    callState = TelephonyManager.CALL_STATE_IDLE;
                }else if (TextUtils.equals(state, TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                }else if ( TextUtils.equals(state, TelephonyManager.EXTRA_STATE_RINGING)) {
                    callState = TelephonyManager.CALL_STATE_RINGING;
                }else{
                    // Any other value, including a missing state, is handled as idle, which stops
                    // the flash.
                    callState = TelephonyManager.CALL_STATE_IDLE;
                }
                // A failure while handling the state is printed instead of being thrown out of
                // onReceive.
                try {
                    // 处理电话状态
                    handleCallState(context, callState, incomingNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
