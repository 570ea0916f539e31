/*
 * Sets the static low-battery flag in LevelListenerService from battery-changed broadcasts, but
 * only while low-battery mode is enabled in the settings. The flag is true when the charge
 * percentage is above 0 and below the configured threshold, and false otherwise.
 */
package com.quaratro.ldsg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.service.LevelListenerService;

public class BatteryLevelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppSettings settings = AppSettings.getInstance(FlashCallApplication.getInstance());
        // While the mode is disabled the flag is not touched and keeps its last value.
        if(!settings.isLowBatteryModeEnabled())
            return;
        String action = intent.getAction();

        if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {  //当前电量变化action

            int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);//获得当前电量
            int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);//获得手机总电量

            // Integer division gives the percentage: level 37 on scale 200 gives 3700 / 200 = 18.
            int percent = current * 100 / total;  //手机当前电量百分比
            //在这里进行判断,如果是省电范围内的电量
            if(percent > 0 && percent < settings.getLowBatteryThreshold()){
                Logger.debug("电池省电范围内");
                LevelListenerService.isLowBattery = true;
            }else {
                Logger.debug("非电池省电范围内");
                LevelListenerService.isLowBattery = false;
            }
        }
    }
}
