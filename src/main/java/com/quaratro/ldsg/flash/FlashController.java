/*
 * Drives the camera light from one background handler thread. start either lights it steadily or,
 * when an on duration is set, queues two runnables that keep reposting themselves to light, sleep
 * and darken in turn. stopFlashing sends message 291; its handler drops every queued runnable,
 * switches the light off and resets the mode. The mode field is static, so all controller
 * instances share it. The torch is created lazily under the instance lock on first use.
 */
package com.quaratro.ldsg.flash;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quaratro.ldsg.flash.camera.CameraTorch;

public class FlashController {
    private int onDuration, offDuration;
    /**
     * -1 means no limit; onTask decrements any other value once per lit phase and calls
     * stopFlashing when it reaches 0. For example 3 gives three lit phases before the stop.
     */
    private int repeatCount = -1;
    private static FlashMode mode;
    private Context context;
    private CameraTorch torch;
    private Handler handler;

    /**
     * Both runnables run on the same handler thread, so a lit phase and a dark phase never
     * overlap.
     */
    private Runnable onTask = new Runnable() {
        @Override
        public void run() {
            if (repeatCount == 0) {
                stopFlashing();
                return;
            }
            if (mode == FlashMode.OFF)
                return;
            turnOn();
            try {
                // The sleep blocks the handler thread, so a queued stop message is handled only
                // after this sleep ends.
                Thread.sleep(onDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mode == FlashMode.TOGGLE) {
                if (repeatCount != -1)
                    repeatCount--;
                // Reposting puts onTask behind the offTask already queued. The queue goes from
                // [on, off] to [off, on] and back, which makes the two alternate.
                handler.post(onTask);
            }
        }
    };

    private void turnOff() {
        try {
            // Locking on the controller keeps turnOn and turnOff from each creating a torch at the
            // same time.
            synchronized (this) {
                if (torch == null)
                    torch = new CameraTorch(context);
                torch.turnOff();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private Runnable offTask = new Runnable() {
        @Override
        public void run() {
            turnOff();
            try {
                Thread.sleep(offDuration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Outside TOGGLE the chain ends with one more turnOff, which leaves the light dark.
            if (mode == FlashMode.TOGGLE)
                handler.post(offTask);
            else
                turnOff();
        }
    };

    public FlashController(Context context) {
        // mode is static, so only the first controller sets it to OFF; later instances keep
        // whatever state it holds.
        if (mode == null)
            mode = FlashMode.OFF;
        this.context = context;
        initHandler();
    }


    private void initHandler() {
        if (handler == null) {
            HandlerThread flashControlThread = new HandlerThread("lightThread");
            flashControlThread.start();
            handler = new Handler(flashControlThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            // stop request: drop pending tasks and switch the light off
                            case 291:
                                handler.removeCallbacksAndMessages(null);
                                turnOff();
                                // Resetting to OFF lets a later start begin a new cycle.
                                mode = FlashMode.OFF;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    super.handleMessage(msg);
                }

            };
        }
    }

    private void turnOn() {
        try {
            synchronized (this) {
                if (torch == null)
                    torch = new CameraTorch(context);
                torch.turnOn();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public FlashMode getMode() {
        return mode;
    }

    public void setDurations(int onDuration, int offDuration) {
        this.onDuration = onDuration;
        this.offDuration = offDuration;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void stopFlashing() {
        Message msg = Message.obtain();
        msg.what = 291;
        handler.sendMessage(msg);
    }

    public void start() {
        // start does nothing unless the mode is OFF, so calling it again while the light is on or
        // flashing is ignored.
        if (getMode() == FlashMode.OFF) {
            mode = FlashMode.ON;
            // An on duration of 0 gives a steady light with no handler tasks; the mode stays ON
            // until stopFlashing resets it.
            if (onDuration == 0)
                turnOn();
            else {
                mode = FlashMode.TOGGLE;
                handler.post(onTask);
                handler.post(offTask);
            }
        }
    }

}
