/*
 * Each start command checks whether NotificationService is already running in this process and, if
 * not, asks the system to bind it again; START_STICKY brings this monitor back after it is killed,
 * so the check can run again.
 */
package com.quaratro.ldsg.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.service.notification.NotificationListenerService;

/**
 * Keeps NotificationService bound: when the listener is not running in this process, the system
 * is asked to bind it again.
 */
public class NotificationCollectorMonitorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureCollectorRunning();
        return START_STICKY;
    }

    private void ensureCollectorRunning() {
        ComponentName collector = new ComponentName(this, NotificationService.class);
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list; a running listener counts only when its pid
        // is this process's pid.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (collector.equals(info.service) && info.pid == Process.myPid()) {
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N a rebind can be requested directly; older versions need the component
            // toggle below.
            NotificationListenerService.requestRebind(collector);
        } else {
            // Disabling and enabling the component makes the system bind the listener again.
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(collector,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(collector,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
