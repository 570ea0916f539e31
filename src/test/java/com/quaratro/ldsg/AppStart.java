/*
 * Boots the app under Robolectric as a launcher would, waits out the splash and prints the views
 * visible on both screens.
 */
package com.quaratro.ldsg;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity, lets the
 * splash pass into MainActivity and prints each screen. Run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The sound is registered before any activity starts, so a media player created during
        // start-up finds its media info.
        Host.registerSound();
        Activity splash = Host.launchSplash();
        System.out.print(Host.screen(splash));
        System.out.print(Host.screen(Host.followSplash(splash)));
    }
}
