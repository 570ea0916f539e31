/*
 * Checks how a user moves through the app: the splash screen's timed hand-off to MainActivity, the
 * drawer pages that replace home, the home tabs kept in step with their pager, and the intents and
 * dialog that the drawer's extra items start. Each test builds a MainActivity through startMain,
 * acts only through clicks, back presses, broadcasts or new intents, and then reads views or the
 * launches Robolectric recorded. The helpers click, shown, drawFrames and nextStarted all use the
 * main field, so a test must call startMain before any of them.
 */
package com.quaratro.ldsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SegmentTabLayout;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launch, the drawer's pages and extras, home's tabs and the feedback e-mail, each reached from
 * the launcher or MainActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Kept beside main so that a test can hand new intents to the same running MainActivity, as
     * the home tab test does with "page" extras.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        Host.registerSound();
    }

    private void startMain() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views are laid out before any test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Gives work posted by the click a turn before the test looks at the views.
        Host.idle(0);
    }

    private boolean shown(int id) {
        // The result is null when the id is not in the current hierarchy, for example a drawer
        // page that was never opened.
        View view = main.findViewById(id);
        // isShown needs every ancestor to be visible, so a page hidden behind another one counts
        // as not shown.
        return view != null && view.isShown();
    }

    /** Plays the screen's part for view animations such as the drawer's slide: idle, then draw. */
    private void drawFrames(int millis) {
        View decor = main.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out; startMain's setup does that.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Each step moves the clock 16 ms and draws one frame. With 600 ms the loop runs for t = 0
        // to 592, which is 38 steps and 608 ms in all.
        for (int t = 0; t < millis; t += 16) {
            Host.idle(16);
            decor.draw(canvas);
        }
    }

    private Intent nextStarted() {
        // Each call removes the launch it returns, so calls made one after another see the
        // activities in the order they were started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The first ViewPager under root with the given page count. */
    private static ViewPager pager(View root, int count) {
        // The root is tested before its children, so an outer pager with the right count is found
        // before any pager nested inside it. Any ViewPager met on the way must have an adapter.
        if (root instanceof ViewPager && ((ViewPager) root).getAdapter().getCount() == count) {
            return (ViewPager) root;
        }
        // A view that is not a ViewGroup ends the loop at once and is treated as a leaf.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) root).getChildAt(i), count);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void splashOpensMainAfterItsDelayAndLeavingCancels() throws Exception {
        ShadowChoreographer.setPaused(true); // frames must not move the clock while the splash starts
        Activity splash = Host.launchSplash();
        // At 2400 ms nothing has been started, and by 2500 ms MainActivity has been, so the splash
        // delay falls between those two times.
        Host.idle(2400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Host.idle(100);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // A second splash is left through pause and stop one second after it starts.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.idle(1000);
        left.pause().stop();
        // 5000 ms is far past the delay, so the empty queue shows that leaving cancels the launch
        // instead of only putting it off.
        Host.idle(5000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // paused under a dialog and resumed without a stop: the launch still comes
        ActivityController<SplashActivity> covered = Robolectric.buildActivity(SplashActivity.class).setup();
        covered.pause().resume();
        // 2500 ms counted from the start is enough to cover the delay, so a pause without a stop
        // must not cancel the launch.
        Host.idle(2500);
        assertEquals(MainActivity.class.getName(),
                shadowOf(covered.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerPagesReplaceHomeAndBackClosesDrawerThenReturnsHome() {
        startMain();
        assertTrue(shown(R.id.tab_layout));
        click(R.id.nav_settings);
        assertTrue(shown(R.id.sw_float));
        assertFalse(shown(R.id.tab_layout));
        // With the drawer closed, back leaves the settings page and brings home back.
        main.onBackPressed();
        Host.idle(0);
        assertTrue(shown(R.id.tab_layout));
        assertFalse(shown(R.id.sw_float));

        click(R.id.nav_translate);
        assertTrue(shown(R.id.img_send_email));
        assertFalse(shown(R.id.tab_layout));
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // The drawer is opened without animation, so it is fully open before the back press.
        drawer.openDrawer(Gravity.START, false);
        // This back press must close the drawer and leave the translate page in place.
        main.onBackPressed();
        // Closing the drawer slides it out, so frames have to be drawn until the slide is over
        // before its state can be read.
        drawFrames(600);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(shown(R.id.img_send_email));
        main.onBackPressed();
        Host.idle(0);
        assertTrue(shown(R.id.tab_layout));
        assertFalse(shown(R.id.img_send_email));
    }

    @Test
    public void homeTabsFollowPagerAndMusicBroadcastOrPageExtraSelectsSubPage() {
        startMain();
        SegmentTabLayout tabs = main.findViewById(R.id.tab_layout);
        // The home pager has two pages, and the flash pager nested in it has three.
        ViewPager home = pager(tabs.getRootView(), 2);
        ViewPager flash = pager(home, 3);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        Host.idle(0);
        assertEquals(1, home.getCurrentItem());
        // Moving the pager back has to move the tab as well, so the link works in both directions.
        home.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());

        home.setCurrentItem(1);
        // Starting from the second home page, the music broadcast must select home page 0 and the
        // flash pager's page 2.
        main.sendBroadcast(new Intent("com.quaratro.ldsg.float.music"));
        Host.idle(0);
        assertEquals(0, home.getCurrentItem());
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(2, flash.getCurrentItem());

        flash.setCurrentItem(0);
        home.setCurrentItem(1);
        // A "page" extra of 3 selects home page 0 and flash page 2, and a "page" extra of 4
        // selects home page 1, whose tab follows.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("page", 3));
        assertEquals(0, home.getCurrentItem());
        assertEquals(2, flash.getCurrentItem());
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("page", 4));
        assertEquals(1, home.getCurrentItem());
        assertEquals(1, tabs.getCurrentTab());
    }

    @Test
    public void feedbackButtonSendsMailToFeedbackAddress() {
        startMain();
        click(R.id.nav_translate);
        click(R.id.img_send_email);
        // The feedback button starts an ACTION_SENDTO intent with the mailto address, and the
        // app's name appears in the subject.
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.feedback_email), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(main.getString(R.string.app_name)));
    }

    @Test
    public void drawerExtrasOpenStoreShareChooserPrivacyPageAndAdDialog() {
        startMain();
        click(R.id.nav_praise);
        // Each click starts exactly one activity, and nextStarted takes them off the queue in the
        // same order.
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());

        click(R.id.nav_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, so the plain-text send is read from
        // there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));

        click(R.id.nav_privacy);
        Intent privacy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://privacy.example/policy.html", privacy.getDataString());

        click(R.id.nav_ad);
        // The ad item shows a dialog instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
