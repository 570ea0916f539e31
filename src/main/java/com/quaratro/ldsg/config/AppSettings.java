/*
 * Wraps two private SharedPreferences files behind a single, lazily created instance:
 * flash_settings holds three flash records under the prefixes call, sms and notify plus the rule
 * switches, and watched_apps holds one entry per checked app. Getters read straight from the
 * preferences on every call with a fixed default, and setters write one key each through apply(),
 * so a value set in one place is read back everywhere else at once.
 */
package com.quaratro.ldsg.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaratro.ldsg.bean.FlashData;

import java.util.HashMap;
import java.util.Map;

/**
 * All stored settings, in one SharedPreferences file; the watched apps live in a second file keyed
 * by package name with the app name as value. Each FlashData getter builds a fresh record from the
 * stored values.
 */
public class AppSettings {
    private static final String PREFS_NAME = "flash_settings";
    private static final String WATCHED_PREFS_NAME = "watched_apps";

    private static final String CALL = "call";
    private static final String SMS = "sms";
    private static final String NOTIFY = "notify";

    private static final int DEFAULT_ON_TIME = 300;
    private static final int DEFAULT_OFF_TIME = 300;
    /**
     * Defaults shared by all three flash records for any key that has never been written.
     */
    private static final int DEFAULT_TIMES = 3;

    private static final String KEY_LOW_BATTERY = "low_battery_mode";
    private static final String KEY_LOW_BATTERY_THRESHOLD = "low_battery_threshold";
    private static final String KEY_FLOAT = "float_window";
    private static final String KEY_BOOT = "boot_start";
    private static final String KEY_SKIP_DURING_CALL = "skip_during_call";
    private static final String KEY_SKIP_SCREEN_ON = "skip_screen_on";
    private static final String KEY_TIME_LIMIT = "time_limit";
    private static final String KEY_TIME_LIMIT_START = "time_limit_start";
    private static final String KEY_TIME_LIMIT_END = "time_limit_end";
    /**
     * One-way flag read through isFlashReady and set by setFlashActive.
     */
    private static final String KEY_FLASH_ACTIVE = "music_flash_active";

    /**
     * Replaced rather than reused when a different application context asks; see getInstance.
     */
    private static AppSettings instance;

    /**
     * Always an application context, so the static instance keeps no activity alive.
     */
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences watchedPrefs;

    private AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        watchedPrefs = context.getSharedPreferences(WATCHED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Bound to the application context; a new application gets its own instance.
     */
    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The comparison is by identity; within one running process the application context is the
        // same object each time, so the instance is built once and then reused.
        if (instance == null || instance.context != appContext) {
            instance = new AppSettings(appContext);
        }
        return instance;
    }

    /**
     * Reads the record stored under prefix; calls and notifications start off, SMS starts on.
     */
    private FlashData readFlashData(String prefix, boolean defaultOpen) {
        // Keys are the prefix plus a suffix, for example "call_on_time"; with nothing stored,
        // getCallFlashData returns off, 300 ms on, 300 ms off and 3 times.
        return new FlashData(prefs.getBoolean(prefix + "_open", defaultOpen),
                prefs.getInt(prefix + "_on_time", DEFAULT_ON_TIME),
                prefs.getInt(prefix + "_off_time", DEFAULT_OFF_TIME),
                prefs.getInt(prefix + "_times", DEFAULT_TIMES));
    }

    private void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // the next getter already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public FlashData getCallFlashData() {
        // The open flag lives under call_open, the key setCallOpen writes.
        return readFlashData(CALL, false);
    }

    public FlashData getSmsFlashData() {
        return readFlashData(SMS, true);
    }

    public FlashData getNotifyFlashData() {
        // setNotificationEnabled writes notify_open, so it switches this record's open flag.
        return readFlashData(NOTIFY, false);
    }

    public void setCallOpen(boolean open) {
        putBoolean(CALL + "_open", open);
    }

    public void setCallOnTime(int onTime) {
        putInt(CALL + "_on_time", onTime);
    }

    public void setCallOffTime(int offTime) {
        putInt(CALL + "_off_time", offTime);
    }

    public void setNotificationEnabled(boolean enabled) {
        putBoolean(NOTIFY + "_open", enabled);
    }

    public void setNotifyOnTime(int onTime) {
        putInt(NOTIFY + "_on_time", onTime);
    }

    public void setNotifyOffTime(int offTime) {
        putInt(NOTIFY + "_off_time", offTime);
    }

    public void setNotifyTimes(int times) {
        putInt(NOTIFY + "_times", times);
    }

    public boolean isLowBatteryModeEnabled() {
        return prefs.getBoolean(KEY_LOW_BATTERY, false);
    }

    public void setLowBatteryModeEnabled(boolean enabled) {
        putBoolean(KEY_LOW_BATTERY, enabled);
    }

    /**
     * Battery percentage below which flashes are skipped in low-battery mode.
     */
    public int getLowBatteryThreshold() {
        // Falls back to 20 when nothing has been stored under the key.
        return prefs.getInt(KEY_LOW_BATTERY_THRESHOLD, 20);
    }

    public boolean isFloatEnabled() {
        return prefs.getBoolean(KEY_FLOAT, false);
    }

    public void setFloatEnabled(boolean enabled) {
        putBoolean(KEY_FLOAT, enabled);
    }

    public boolean isBootEnabled() {
        return prefs.getBoolean(KEY_BOOT, false);
    }

    public void setBootEnabled(boolean enabled) {
        putBoolean(KEY_BOOT, enabled);
    }

    public boolean isSkipDuringCall() {
        return prefs.getBoolean(KEY_SKIP_DURING_CALL, false);
    }

    public void setSkipDuringCall(boolean skip) {
        putBoolean(KEY_SKIP_DURING_CALL, skip);
    }

    public boolean isSkipWhenScreenOn() {
        return prefs.getBoolean(KEY_SKIP_SCREEN_ON, false);
    }

    public void setSkipWhenScreenOn(boolean skip) {
        putBoolean(KEY_SKIP_SCREEN_ON, skip);
    }

    public boolean isTimeLimitEnabled() {
        return prefs.getBoolean(KEY_TIME_LIMIT, false);
    }

    public void setTimeLimitEnabled(boolean enabled) {
        putBoolean(KEY_TIME_LIMIT, enabled);
    }

    /**
     * Start of the quiet period, "HH:mm".
     */
    public String getTimeLimitStart() {
        // PreferenceFragment splits this at the colon and parses both halves, so it must stay in
        // "HH:mm" form.
        return prefs.getString(KEY_TIME_LIMIT_START, "00:00");
    }

    public void setTimeLimitStart(String start) {
        putString(KEY_TIME_LIMIT_START, start);
    }

    /**
     * End of the quiet period, "HH:mm".
     */
    public String getTimeLimitEnd() {
        return prefs.getString(KEY_TIME_LIMIT_END, "07:00");
    }

    public void setTimeLimitEnd(String end) {
        putString(KEY_TIME_LIMIT_END, end);
    }

    /**
     * A checked app is stored under its package name; unchecking removes it.
     */
    public void setAppChecked(String name, String packageName, boolean checked) {
        if (checked) {
            // The app name is kept only so getWatchedApps can return it; membership depends on the
            // key alone, so checking an app twice just overwrites its name.
            watchedPrefs.edit().putString(packageName, name).apply();
        } else {
            watchedPrefs.edit().remove(packageName).apply();
        }
    }

    /**
     * Package name to app name for every watched app; empty when none is watched.
     */
    public Map<String, String> getWatchedApps() {
        Map<String, String> apps = new HashMap<>();
        // Copies into a new map, so callers can change the result without touching the stored set;
        // values pass through String.valueOf because getAll() is typed with a wildcard.
        for (Map.Entry<String, ?> entry : watchedPrefs.getAll().entrySet()) {
            apps.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return apps;
    }

    /**
     * The music flash is ready until it has been started once.
     */
    public boolean isFlashReady() {
        // Inverted on read: the key stores whether the music flash is active, so an unset key
        // means ready.
        return !prefs.getBoolean(KEY_FLASH_ACTIVE, false);
    }

    /**
     * Records that the music flash has started; nothing clears it again.
     */
    public void setFlashActive() {
        putBoolean(KEY_FLASH_ACTIVE, true);
    }
}
