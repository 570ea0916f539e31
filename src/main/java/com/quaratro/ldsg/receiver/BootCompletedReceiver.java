/*
 * On the boot-completed broadcast, restarts the app's background listener services, provided that
 * starting at boot is enabled in the settings. Each service is started separately, and only if its
 * feature is switched on. All of them except the battery listener also need their permission check
 * to pass. Other broadcast actions are ignored.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.util.PermissionUtils;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.FloatWindowService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.NotificationCollectorMonitorService;
import com.quaratro.ldsg.service.SmsListenerService;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings settings = AppSettings.getInstance(FlashCallApplication.getInstance());
        if(TextUtils.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")){
            // With boot start disabled nothing is started, even for features that are switched on.
            if(!settings.isBootEnabled()){
                return;
            }
            // The checks are independent, so a missing permission skips only its own service.
            if(settings.getCallFlashData().isOpen() && PermissionUtils.hasCallPermission(context)){
                context.startService(new Intent(context, CallListenerService.class));
            }
            if(settings.getSmsFlashData().isOpen() && PermissionUtils.hasSmsPermission(context)){
                context.startService(new Intent(context, SmsListenerService.class));
            }
            if(settings.getNotifyFlashData().isOpen() && PermissionUtils.hasNotificationListenerPermission(context)) {
                context.startService(new Intent(context, NotificationCollectorMonitorService.class));
            }
            if(settings.isLowBatteryModeEnabled()){
                context.startService(new Intent(context, LevelListenerService.class));
            }
            if(settings.isFloatEnabled() && PermissionUtils.hasOverlayPermission(context)){
                context.startService(new Intent(context, FloatWindowService.class));
            }
        }
    }

}
