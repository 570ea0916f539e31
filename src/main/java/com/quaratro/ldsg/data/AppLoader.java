/*
 * Each execute() call starts its own thread, runs loadApps there and posts the finished list to a
 * Handler on the main looper, so onAppsLoaded always runs on the main thread and two calls give
 * two separate callbacks. The checked flags come from AppSettings once per load, so later changes
 * to the watched set show only after another load.
 */
package com.quaratro.ldsg.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.quaratro.ldsg.bean.AppInfo;
import com.quaratro.ldsg.config.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the installed apps that have a launcher entry on a background thread, one per package,
 * sorted by name and marked checked when watched, then hands them to the callback on the main
 * thread.
 */
public class AppLoader {
    private Context context;
    private AppLoadCallback callback;

    public interface AppLoadCallback {
        void onAppsLoaded(List<AppInfo> appList);
    }

    public AppLoader(Context context, AppLoadCallback callback) {
        // Only the application context is kept, since the background thread can outlive the
        // caller.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppInfo> appList = loadApps();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAppsLoaded(appList);
                    }
                });
            }
        }).start();
    }

    private List<AppInfo> loadApps() {
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0 asks for every activity matching MAIN and LAUNCHER, which can include several
        // per package.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(launcherIntent, 0);
        Map<String, String> watchedApps = AppSettings.getInstance(context).getWatchedApps();

        List<AppInfo> appList = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String packageName = resolveInfo.activityInfo.packageName;
            // An app with several launcher activities is listed once.
            if (!seen.add(packageName)) {
                continue;
            }
            String name = resolveInfo.loadLabel(packageManager).toString();
            // Label and icon come from the first launcher activity seen for the package, and
            // loading them here keeps that work off the main thread.
            appList.add(new AppInfo(name, packageName, resolveInfo.loadIcon(packageManager),
                    watchedApps.containsKey(packageName)));
        }
        Collections.sort(appList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Case-insensitive, so "apple" sorts before "Banana"; apps with equal labels keep
                // the order the query returned, since Collections.sort is stable.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return appList;
    }
}
