/*
 * Picks the torch backend by platform level: from API 21 every call goes to the camera2
 * implementation, below that to the legacy camera one. The legacy object is created on every
 * version but only used on older ones.
 */
package com.quaratro.ldsg.flash.camera;

import android.content.Context;
import android.os.Build;

public class CameraTorch {

    private Camera2Torch camera2;
    private LegacyTorch legacy;

    public CameraTorch(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            camera2 = new Camera2Torch(context);
        }
        legacy = new LegacyTorch();
    }

    public boolean turnOff() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return camera2.turnOff();
        }
        return legacy.turnOff();

    }

    public boolean turnOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return camera2.turnOn();
        }
        return legacy.turnOn();

    }
}
