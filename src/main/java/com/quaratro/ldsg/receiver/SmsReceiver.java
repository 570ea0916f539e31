/*
 * Starts BaseFlashService with flash type 2 when an incoming-message broadcast arrives and message
 * flash is switched on in the settings. Any other action, or the setting switched off, does
 * nothing.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.service.BaseFlashService;

public class SmsReceiver extends BroadcastReceiver {

    public SmsReceiver() {
    }

    public void startSmsFlash(Context context){
        Intent startFlash = new Intent(context, BaseFlashService.class);
        startFlash.putExtra("extra_flash_type", 2);
        context.startService(startFlash);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings settings = AppSettings.getInstance(FlashCallApplication.getInstance());
        if(settings.getSmsFlashData().isOpen()){
            String action = intent.getAction();
            // No message content is read; each matching broadcast triggers one start request.
            if ( action  != null && action.equals("android.provider.Telephony.SMS_RECEIVED")){
                   Logger.info("onReceive: sms");
                   startSmsFlash(context);

            }
        }
    }

}
