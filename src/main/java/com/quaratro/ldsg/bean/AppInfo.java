/*
 * One row of the app grid: label, package name and icon are fixed at construction, and check is
 * the only field that can change afterwards, through setCheck.
 */
package com.quaratro.ldsg.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed app shown in the notification grid; check tells whether its notifications flash.
 */
public class AppInfo {
    private String name;
    private String packageName;
    private Drawable icon;
    /**
     * AppLoader sets it from whether AppSettings lists the package as watched; setCheck changes
     * only this object, not the stored settings.
     */
    private boolean check;

    public AppInfo(String name, String packageName, Drawable icon, boolean check) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
