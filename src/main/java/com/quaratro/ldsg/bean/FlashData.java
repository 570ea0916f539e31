/*
 * An immutable snapshot of one flash pattern as read by AppSettings; to see a change in the stored
 * settings, ask for a fresh record.
 */
package com.quaratro.ldsg.bean;

/**
 * One flash setting: whether it is on, the on and off phases in milliseconds, and how many times
 * the light comes on.
 */
public class FlashData {
    /**
     * Whether this event type flashes at all; the timings are kept even while it is off.
     */
    private boolean open;
    private int onTime;
    private int offTime;
    private int times;

    public FlashData(boolean open, int onTime, int offTime, int times) {
        this.open = open;
        this.onTime = onTime;
        this.offTime = offTime;
        this.times = times;
    }

    public boolean isOpen() {
        return open;
    }

    public int getOnTime() {
        return onTime;
    }

    public int getOffTime() {
        return offTime;
    }

    public int getTimes() {
        return times;
    }
}
