/*
 * Helpers that stand in for the device and the user: the application context, a media entry for
 * the bundled sound, a flash camera with id "0", main-looper time, the launcher start and a text
 * dump of visible views. The flash and float tests build on addFlashCamera and torchOn, which use
 * the same camera id. AppStart chains launchSplash, followSplash and screen.
 */
package com.quaratro.ldsg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;


import com.quaratro.ldsg.free.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The device's part under Robolectric: the bundled sound held by the media player, a back camera
 * with a flash, the launcher's start, and the visible screen as text.
 */
public class Host {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers res/raw/sound with Robolectric's media player under the URI it is created from.
     */
    public static void registerSound() {
        // MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context().getPackageName() + "/" + R.raw.sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static void addFlashCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        // The camera is registered as "0", the same id that torchOn reads.
        shadowOf(cameraManager()).addCamera("0", characteristics);
    }

    public static boolean torchOn() {
        return shadowOf(cameraManager()).getTorchMode("0");
    }

    private static CameraManager cameraManager() {
        return (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
    }

    public static void idle(long millis) {
        // This advances the paused main looper's clock by millis and runs every task due by then;
        // idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts the manifest's launcher activity as a device's launcher does.
     */
    public static Activity launchSplash() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        // The launcher activity is resolved from the manifest, so the splash class is never named
        // here.
        ResolveInfo info = context().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(context(), info.activityInfo.name);
        Class<? extends Activity> splash = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() creates, starts and resumes the activity with the launcher intent.
        return Robolectric.buildActivity(splash, launcher).setup().get();
    }

    /**
     * Lets the splash delay pass and starts the activity it asked for.
     */
    public static MainActivity followSplash(Activity splash) {
        // 2500 ms of looper time pass, and the next activity is then read from the splash's own
        // recorded starts.
        idle(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * A line per visible view that has an id or text: class, id, text, checked or selected.
     */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // An invisible or off-screen view is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Ids with top byte 0x7f belong to the app's own resources; other ids, such as framework
        // ones, print no id.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // A matching view prints a line such as "  TextView #tv_play_flash \"START\" selected";
        // views with neither id nor text print nothing, but their children are still walked.
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append("  ").append(view.getClass().getSimpleName());
            if (!id.isEmpty()) out.append(" #").append(id);
            if (!text.isEmpty()) out.append(" \"").append(text).append('"');
            if (view instanceof Checkable && ((Checkable) view).isChecked()) out.append(" checked");
            if (view.isSelected()) out.append(" selected");
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
