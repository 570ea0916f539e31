/*
 * Publishes the running Application through static accessors and keeps a process-wide count of
 * started activities, raised in onActivityStarted and lowered in onActivityStopped, which
 * isAppInForeground reads. Both static fields are set in onCreate, so getInstance and getContext
 * only work once the application has been created.
 */
package com.quaratro.ldsg;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the one application instance for receivers and services, and counts the started
 * activities so the floating button knows whether the app is in the foreground.
 */
public class FlashCallApplication extends Application {
    private static FlashCallApplication instance;
    /**
     * When the app moves from one activity to another, the new one starts before the old one
     * stops, so the count goes 1, 2, 1 and never reaches 0 during the switch.
     */
    private static int startedActivities;

    public static FlashCallApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public static boolean isAppInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
