/*
 * Drives the Call, Notification, Preference and Settings pages inside a live MainActivity and
 * checks three things: what AppSettings stores, which services were started or stopped, and what
 * the torch does. Robolectric plays the system's part here: permissions are granted or denied
 * through the shadow application, notification listener access is written into Settings.Secure,
 * overlay permission comes from ShadowSettings, and results are delivered to the activity. The
 * start and stop queues are drained by services() before each action, so started and stopped
 * report only what that action caused. Flashing is watched through a torch callback and the probe
 * controller's mode, polled by await against the wall clock. settle runs before and after every
 * test.
 */
package com.quaratro.ldsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.flash.FlashMode;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.FloatWindowService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.NotificationService;
import com.quaratro.ldsg.ui.CallFragment;
import com.quaratro.ldsg.ui.NotificationFragment;
import com.quaratro.ldsg.ui.PreferenceFragment;
import com.quaratro.ldsg.ui.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The Call, Notification, Preference and Settings pages (GUIDE jobs 4, 7, 10, 12), each reached
 * from MainActivity as a user does, with the system's answers played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Cast to Application so that shadowOf returns the application shadow, which holds the
     * permission grants and the queues of started and stopped services.
     */
    private final Application app = (Application) Host.context();
    /**
     * The same settings instance that the pages write to, so the tests can read the stored values
     * straight back.
     */
    private final AppSettings settings = AppSettings.getInstance(app);
    /**
     * A controller of the tests' own, used only to read the flash mode and to stop flashing left
     * running.
     */
    private FlashController probe;

    @Before
    public void setUp() throws Exception {
        probe = new FlashController(app);
        settle();
        // Every test starts without notification listener access, whatever an earlier test
        // granted.
        listenerAccess(false);
        // Held, so the Call page does not ask at start (its own tests deny it).
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() throws Exception {
        // Stops any flashing a test left behind, so the next test starts from OFF.
        settle();
    }

    @Test
    public void callPageStoresSwitchAndBarsPreviewTogglesTheTorchDoneToasts() throws Exception {
        Host.addFlashCamera();
        View page = page(start(), CallFragment.class);
        // Empties the service queues that startup filled, so the checks that follow see only what
        // the switch does.
        services();
        click(page, R.id.sw_call);
        assertTrue(settings.getCallFlashData().isOpen());
        assertTrue(started(CallListenerService.class));
        // A second click turns the switch back off, and that stops the listener service.
        click(page, R.id.sw_call);
        assertFalse(settings.getCallFlashData().isOpen());
        assertTrue(stopped(CallListenerService.class));

        // The on and off times are stored as the bars' progress: 40 and 60 here.
        drag(page.findViewById(R.id.seek_call_on), 40);
        drag(page.findViewById(R.id.seek_call_off), 60);
        assertEquals(40, settings.getCallFlashData().getOnTime());
        assertEquals(60, settings.getCallFlashData().getOffTime());

        // Registered before the preview starts, so no switch-on is missed.
        AtomicInteger flashes = torchOns();
        View preview = page.findViewById(R.id.tv_flash_preview);
        preview.performClick();
        assertTrue(preview.isSelected());
        // The torch turns on after the click has returned, so the test polls instead of asserting
        // at once.
        await(() -> flashes.get() > 0);
        preview.performClick();
        assertFalse(preview.isSelected());
        // Stopping the preview has to bring both the shared mode back to OFF and the torch back
        // off.
        await(() -> probe.getMode() == FlashMode.OFF && !Host.torchOn());
        page.findViewById(R.id.tv_flash_done).performClick();
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callSwitchWithoutPermissionAsksAndTheGrantTurnsItOn() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = start();
        View page = page(activity, CallFragment.class);
        // The page already asked at start, because the permission is denied. That request is kept
        // so the next check can prove the switch made a new one.
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        services();
        click(page, R.id.sw_call);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(atStart, ask);
        // The switch asks for both phone state and SMS permissions, even though only the first was
        // denied.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS},
                ask.requestedPermissions);
        // Until an answer arrives, nothing is stored and no service is started.
        assertFalse(settings.getCallFlashData().isOpen());
        assertFalse(started(CallListenerService.class));

        // The grant reaches the page as 1112, re-running its @AfterPermissionGranted method.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        answer(activity, ask, PackageManager.PERMISSION_GRANTED);
        assertTrue(checked(page, R.id.sw_call));
        assertTrue(settings.getCallFlashData().isOpen());
        assertTrue(started(CallListenerService.class));
    }

    @Test
    public void callPermissionDeniedForGoodOpensAppSettingsWhoseResultTurnsItOn() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = start();
        View page = page(activity, CallFragment.class);
        services();
        // The request made at start is denied, and the page then sends the user to the app's
        // settings screen for a result.
        answer(activity, shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        assertFalse(checked(page, R.id.sw_call));
        Intent appSettings = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is now held, so the returning result must turn the switch on, store that
        // and start the service.
        shadowOf(activity).receiveResult(appSettings, Activity.RESULT_OK, null);
        assertTrue(checked(page, R.id.sw_call));
        assertTrue(settings.getCallFlashData().isOpen());
        assertTrue(started(CallListenerService.class));
    }

    @Test
    public void notificationSwitchNeedsListenerAccessThroughItsRationale() throws Exception {
        MainActivity activity = start();
        tab(activity, "Notification");
        View page = page(activity, NotificationFragment.class);
        services();
        click(page, R.id.sw_notification);
        // Without listener access, the switch shows a rationale dialog instead of turning on.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertFalse(checked(page, R.id.sw_notification));
        assertFalse(settings.getNotifyFlashData().isOpen());
        assertFalse(started(NotificationService.class));

        // OK opens the listener settings (1114); coming back with access turns it on.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        // The OK button starts the listener settings screen for a result, and the test answers it
        // once access is written.
        Intent listenerScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", listenerScreen.getAction());
        listenerAccess(true);
        shadowOf(activity).receiveResult(listenerScreen, Activity.RESULT_OK, null);
        assertTrue(checked(page, R.id.sw_notification));
        assertTrue(settings.getNotifyFlashData().isOpen());
        assertTrue(started(NotificationService.class));

        // Access is held now, so later clicks toggle the switch directly without a dialog.
        click(page, R.id.sw_notification);
        assertFalse(settings.getNotifyFlashData().isOpen());
        assertTrue(stopped(NotificationService.class));
        click(page, R.id.sw_notification);
        assertTrue(settings.getNotifyFlashData().isOpen());
        assertTrue(started(NotificationService.class));
    }

    @Test
    public void checkingAnAppNeedsAccessThenWatchesItAndTurnsFlashingOn() throws Exception {
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        // A fake app with a launcher activity is registered, so that the app list on the page
        // contains a row named "Chat".
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat).nonLocalizedLabel = "Chat";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
        MainActivity activity = start();
        tab(activity, "Notification");
        View page = page(activity, NotificationFragment.class);
        View row = appRow(page.findViewById(R.id.recycler_view), "Chat");
        services();

        // The first tap has no listener access, so it only shows the dialog and stores nothing.
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(settings.getWatchedApps().isEmpty());
        assertFalse(started(NotificationService.class));

        listenerAccess(true);
        row.performClick();
        // With access granted, the tap stores the package name mapped to the app's label, turns on
        // notification flashing and starts the service.
        assertEquals("Chat", settings.getWatchedApps().get("com.example.chat"));
        assertTrue(settings.getNotifyFlashData().isOpen());
        assertTrue(checked(page, R.id.sw_notification));
        assertTrue(started(NotificationService.class));
    }

    @Test
    public void notificationBarsStoreAndTimedPreviewBlinksItsCountThenEnds() throws Exception {
        Host.addFlashCamera();
        AtomicInteger flashes = torchOns();
        MainActivity activity = start();
        tab(activity, "Notification");
        View page = page(activity, NotificationFragment.class);
        drag(page.findViewById(R.id.seek_notification_on), 40);
        drag(page.findViewById(R.id.seek_notification_off), 60);
        // Times is stored as the bar's progress too, so a value of 2 means two blinks.
        drag(page.findViewById(R.id.seek_notification_times), 2);
        assertEquals(40, settings.getNotifyFlashData().getOnTime());
        assertEquals(60, settings.getNotifyFlashData().getOffTime());
        assertEquals(2, settings.getNotifyFlashData().getTimes());

        View preview = page.findViewById(R.id.tv_flash_preview);
        preview.performClick();
        assertTrue(preview.isSelected());
        await(() -> flashes.get() > 0);
        // A timed preview ends by itself. After two blinks the mode returns to OFF, the torch has
        // been switched on exactly twice, and it is now off.
        await(() -> probe.getMode() == FlashMode.OFF);
        assertEquals(2, flashes.get());
        assertFalse(Host.torchOn());
    }

    @Test
    public void preferenceSwitchesStoreWhatFlashServiceReadsAndTimeIsPicked() throws Exception {
        MainActivity activity = start();
        tab(activity, "PREFERENCE");
        View page = page(activity, PreferenceFragment.class);
        services();
        // Each of these three switches only stores a flag and starts no service.
        click(page, R.id.sw_skip_call);
        click(page, R.id.sw_skip_screen);
        click(page, R.id.sw_time_limit);
        assertTrue(settings.isSkipDuringCall());
        assertTrue(settings.isSkipWhenScreenOn());
        assertTrue(settings.isTimeLimitEnabled());
        // Low battery mode is the one switch here that drives a service: LevelListenerService
        // starts when it turns on and stops when it turns off.
        click(page, R.id.sw_low_battery);
        assertTrue(settings.isLowBatteryModeEnabled());
        assertTrue(started(LevelListenerService.class));
        click(page, R.id.sw_low_battery);
        assertFalse(settings.isLowBatteryModeEnabled());
        assertTrue(stopped(LevelListenerService.class));

        click(page, R.id.tv_time_start);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 21 and 5 are stored and shown as "21:05", so the minutes are written with two digits.
        picker.updateTime(21, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals("21:05", settings.getTimeLimitStart());
        assertEquals("21:05", text(page, R.id.tv_time_start));
    }

    @Test
    public void floatSwitchNeedsOverlayPermissionAndDrivesItsServiceBootSwitchStores() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.nav_settings).performClick();
        Host.idle(0);
        View page = page(activity, SettingsFragment.class);
        services();
        // The switch cannot draw overlays, so it sends the user to the overlay permission screen
        // and stays off.
        click(page, R.id.sw_float);
        Intent overlayScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayScreen.getAction());
        assertFalse(checked(page, R.id.sw_float));
        assertFalse(settings.isFloatEnabled());

        // The overlay permission is granted before the result arrives, so the page's re-check
        // succeeds.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlayScreen, Activity.RESULT_OK, null);
        assertTrue(checked(page, R.id.sw_float));
        assertTrue(settings.isFloatEnabled());
        assertTrue(started(FloatWindowService.class));
        click(page, R.id.sw_float);
        assertFalse(settings.isFloatEnabled());
        assertTrue(stopped(FloatWindowService.class));
        click(page, R.id.sw_float);
        assertTrue(settings.isFloatEnabled());
        assertTrue(started(FloatWindowService.class));

        // The boot switch only stores its flag.
        click(page, R.id.sw_boot);
        assertTrue(settings.isBootEnabled());
    }

    private MainActivity start() {
        Host.registerSound();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the pages' posted start-up work 100 ms to run before the test touches them.
        Host.idle(100);
        return activity;
    }

    /** The view of the page of that type, found through the nested pagers. */
    private static View page(MainActivity activity, Class<? extends Fragment> type) {
        // requireView throws when the fragment has no view, so a page that has not been created
        // yet must be opened first, for example with tab.
        return find(activity.getSupportFragmentManager(), type).requireView();
    }

    private static Fragment find(FragmentManager fm, Class<? extends Fragment> type) {
        for (Fragment f : fm.getFragments()) {
            // The search goes depth first into each fragment's child manager, because the pages
            // sit inside pagers that are themselves fragments.
            Fragment hit = type.isInstance(f) ? f : find(f.getChildFragmentManager(), type);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Taps the tab with that title. */
    private static void tab(Activity activity, String title) {
        ArrayList<View> views = new ArrayList<>();
        // Collects the views whose text contains the title, and the first one found is the one
        // used.
        activity.getWindow().getDecorView().findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        View view = views.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Host.idle(100);
    }

    /** Waits for AppLoader's list to reach the grid, then returns the row of that app. */
    private static View appRow(RecyclerView grid, String name) throws Exception {
        View[] row = new View[1];
        await(() -> {
            Host.idle(100);
            // Each round scrolls further, so that rows lower down the list get bound.
            grid.scrollBy(0, 2000);
            // Position 0 is never checked. Positions whose view is not bound give a null holder
            // and are skipped.
            for (int i = 1; i < grid.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
                if (holder != null && name.equals(text(holder.itemView, R.id.tv_app_name))) {
                    row[0] = holder.itemView;
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Drags the bar to progress and lets go, as its listener sees a drag. */
    private static void drag(View bar, int progress) throws Exception {
        // SeekBar offers no getter for its listener, so the private field is read through
        // reflection.
        Field field = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
        field.setAccessible(true);
        SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener) field.get(bar);
        listener.onStartTrackingTouch((SeekBar) bar);
        ((SeekBar) bar).setProgress(progress);
        listener.onStopTrackingTouch((SeekBar) bar);
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean checked(View page, int id) {
        return ((Checkable) page.findViewById(id)).isChecked();
    }

    private void listenerAccess(boolean granted) {
        // Access is granted by listing the flattened name of NotificationService in the setting
        // the system reads; false replaces the list with one that leaves it out.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app, NotificationService.class).flattenToString() : "");
    }

    /** Plays the system's permission dialog: the same answer for each permission asked. */
    private static void answer(Activity activity, ShadowActivity.PermissionsRequest ask, int result) {
        int[] results = new int[ask.requestedPermissions.length];
        Arrays.fill(results, result);
        // The answer goes straight to the activity with the request's own code, for example
        // {GRANTED, GRANTED} when two permissions were asked.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
        Host.idle(0);
    }

    /** Counts the torch's switch-ons. */
    private AtomicInteger torchOns() {
        AtomicInteger ons = new AtomicInteger();
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).registerTorchCallback(
                new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String cameraId, boolean enabled) {
                        // Only switches to on are counted, so the count equals the number of
                        // blinks.
                        if (enabled) ons.incrementAndGet();
                    }
                }, null);
        return ons;
    }

    private void services() {
        // Void never matches a service name, so these calls just empty both queues.
        started(Void.class);
        stopped(Void.class);
    }

    private boolean started(Class<?> service) {
        return recorded(service, true);
    }

    private boolean stopped(Class<?> service) {
        return recorded(service, false);
    }

    /** Whether it was started (stopped) since the last look; empties that list. */
    private boolean recorded(Class<?> service, boolean start) {
        boolean hit = false;
        Intent i;
        // The whole queue is read even after a match, so a second look right away returns false.
        while ((i = start ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
            // The start and stop queues are separate, so a stop check never sees the start that
            // came before it.
            hit |= service.getName().equals(i.getComponent().getClassName());
        }
        return hit;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The time limit is two seconds of wall-clock time, checked every 5 ms. The Robolectric
        // clock moves only if the condition moves it, as appRow's does.
        long end = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Stops any flashing left over and waits for the shared mode to read OFF. */
    private void settle() throws InterruptedException {
        // The probe reads the flash mode that every controller shares, so stopping it here also
        // ends flashing that a page started.
        if (probe.getMode() != FlashMode.OFF) probe.stopFlashing();
        await(() -> probe.getMode() == FlashMode.OFF);
    }
}
