/*
 * Answers whether the current local minute of the day lies strictly after or before a clock time,
 * comparing both as minutes since midnight.
 */
package com.quaratro.ldsg.utils;

import java.util.Calendar;

/**
 * Compares the current time of day, in minutes, with an "HH:mm" string.
 */
public class ConditionChecker {

    /**
     * True when now is strictly later than the given time of day.
     */
    public static boolean isAfter(String time) {
        // When both values are equal, this and isBefore both give false, so at exactly that minute
        // neither holds.
        return nowMinutes() > toMinutes(time);
    }

    /**
     * True when now is strictly earlier than the given time of day.
     */
    public static boolean isBefore(String time) {
        return nowMinutes() < toMinutes(time);
    }

    private static int nowMinutes() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance() uses the default time zone, so TimeZone.setDefault changes this
        // result.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * "22:30" gives 1350.
     */
    private static int toMinutes(String time) {
        String[] parts = time.split(":");
        // A string without a colon throws ArrayIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
