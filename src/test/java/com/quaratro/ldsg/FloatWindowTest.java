/*
 * Exercises the floating button window that FloatWindowService adds, driving it through touch
 * events and clicks. Window positions come from the button's WindowManager.LayoutParams.
 * Animations only advance when drawFrames draws the windows as the main-looper clock moves. Menu
 * actions are checked through the torch, recorded broadcasts and activity starts. The torch is
 * stopped before each service starts and after each test.
 */
package com.quaratro.ldsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.flash.FlashMode;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.FloatWindowService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The floating button (FloatWindowService) as the Settings page's switch starts it with the
 * overlay permission granted: drag and snap, the menu's side, light, music, enter and centre.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private final Application app = (Application) Host.context();
    private final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    private FloatWindowService service;
    private View button;
    private int width;

    @Before
    public void setUp() {
        // The overlay permission is granted so that the service adds its window when it starts.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.addFlashCamera();
        // stopTorch also runs after each test; calling it here clears any torch left on before
        // this service starts.
        stopTorch();
        service = Robolectric.buildService(FloatWindowService.class,
                new Intent(app, FloatWindowService.class)).create().startCommand(0, 1).get();
        List<View> views = views();
        // The button is the most recently added window; the drag test asserts that it is the only
        // one at start.
        button = views.get(views.size() - 1);
        // The screen width, which decides the snap side and the right-hand snap position.
        width = service.getResources().getDisplayMetrics().widthPixels;
    }

    @After
    public void stopTorch() {
        FlashController controller = new FlashController(app);
        if (controller.getMode() != FlashMode.OFF) controller.stopFlashing();
        await(() -> controller.getMode() == FlashMode.OFF);
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.yield();
        assertTrue(condition.getAsBoolean());
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    private void touch(int action, int x, int y) {
        // Down time and event time are both 0. With no offset, the raw and view coordinates
        // coincide, so x and y act as screen positions.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) button.getLayoutParams();
    }

    /** Taps at x, lets the menu's slide play and returns the menu window. */
    private View tap(int x) {
        touch(MotionEvent.ACTION_DOWN, x, 300);
        touch(MotionEvent.ACTION_UP, x, 300);
        drawFrames();
        View menu = null;
        // The menu window is the one holding img_light; if several windows hold it the last one
        // wins, and null means no menu is shown.
        for (View view : views()) if (view.findViewById(R.id.img_light) != null) menu = view;
        return menu;
    }

    /** Plays the screen's part: view animations advance only when their windows are drawn. */
    private void drawFrames() {
        // About 31 frames of 16 ms, roughly half a second of animation.
        for (int t = 0; t < 500; t += 16) {
            Host.idle(16);
            // The loop walks a copy of the list, since an animation ending during a draw may add
            // or remove windows.
            for (View view : views().toArray(new View[0])) {
                // Only laid-out views are drawn, each into a bitmap of its own size.
                if (view.getWidth() > 0 && view.getHeight() > 0) view.draw(new Canvas(Bitmap.createBitmap(
                        view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private static int leftMargin(View menu, int id) {
        // Icon positions are compared through the left margin of each icon's parent frame.
        View frame = (View) menu.findViewById(id).getParent();
        return ((ViewGroup.MarginLayoutParams) frame.getLayoutParams()).leftMargin;
    }

    private void click(View menu, int id) {
        menu.findViewById(id).performClick();
        // idle(0) runs whatever the click posted to the main looper.
        Host.idle(0);
    }

    @Test
    public void dragMovesButtonReleaseSnapsToNearerSideAndIdleFades() {
        assertEquals(1, views().size());
        assertTrue(button.isShown());
        touch(MotionEvent.ACTION_DOWN, width - 20, 300);
        // While dragging, the window's x and y follow the touch point exactly.
        touch(MotionEvent.ACTION_MOVE, width / 4, 400);
        assertEquals(width / 4, params().x);
        assertEquals(400, params().y);
        touch(MotionEvent.ACTION_UP, width / 4, 400);
        // After release at width / 4 (the left half), 400 ms of animation must leave the button at
        // 4 dp from the left with y unchanged.
        Host.idle(400);
        assertEquals(FloatWindowService.dpToPx(app, 4), params().x);
        assertEquals(400, params().y);

        touch(MotionEvent.ACTION_DOWN, 20, 400);
        touch(MotionEvent.ACTION_MOVE, width * 3 / 4, 200);
        touch(MotionEvent.ACTION_UP, width * 3 / 4, 200);
        Host.idle(400);
        // A release at three quarters of the width snaps to the right side: x = width − 52 dp.
        assertEquals(width - FloatWindowService.dpToPx(app, 52), params().x);
        assertEquals(200, params().y);

        // After 7500 ms without touch the button fades to alpha 0.4; a new touch restores full
        // opacity within 400 ms.
        Host.idle(7500);
        assertEquals(0.4f, button.getAlpha(), 0.01f);
        touch(MotionEvent.ACTION_DOWN, width - 20, 200);
        Host.idle(400);
        assertEquals(1f, button.getAlpha(), 0.01f);
    }

    @Test
    public void tapExpandsMenuOnItsSideLightTogglesTorchAndCentreCollapses() {
        // A tap near the right edge replaces the button window with the menu.
        View menu = tap(width - 20);
        assertFalse(views().contains(button));
        // On the right side, the centre icon lies to the right of the music icon; after a tap on
        // the left side the order is reversed.
        assertTrue(leftMargin(menu, R.id.img_center) > leftMargin(menu, R.id.img_music));
        View light = menu.findViewById(R.id.img_light);
        click(menu, R.id.img_light);
        // Switching on is checked at once, but switching off is awaited because the stop completes
        // asynchronously.
        assertTrue(Host.torchOn());
        assertTrue(light.isSelected());
        click(menu, R.id.img_light);
        await(() -> !Host.torchOn());
        assertFalse(light.isSelected());

        // Centre puts the button back at once; the menu window is removed only after its slide has
        // been drawn.
        click(menu, R.id.img_center);
        assertTrue(views().contains(button));
        drawFrames();
        assertFalse(views().contains(menu));
        menu = tap(20);
        assertTrue(leftMargin(menu, R.id.img_center) < leftMargin(menu, R.id.img_music));

        click(menu, R.id.img_light);
        assertTrue(Host.torchOn());
        // Destroying the service must switch the torch off.
        service.onDestroy();
        await(() -> !Host.torchOn());
    }

    @Test
    public void musicAndEnterGoToMusicPageOrHomeScreenByForeground() {
        Host.registerSound();
        // setup() creates, starts and resumes MainActivity, so the app is in the foreground.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearNextStartedActivities(); // the Call page's permission request
        View menu = tap(width - 20);
        // In the foreground, music only broadcasts the float music action and starts no activity.
        click(menu, R.id.img_music);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.quaratro.ldsg.float.music", broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // In the foreground, enter goes to the home screen.
        click(menu, R.id.img_enter);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Once MainActivity is stopped, music opens MainActivity on page 3 with
        // FLAG_ACTIVITY_NEW_TASK, and enter opens MainActivity as well.
        main.pause().stop();
        menu = tap(width - 20);
        click(menu, R.id.img_music);
        Intent music = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(3, music.getIntExtra("page", 0));
        assertTrue((music.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        click(menu, R.id.img_enter);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
