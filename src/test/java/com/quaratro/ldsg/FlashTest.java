/*
 * Drives the flash features end to end under Robolectric. A broadcast or callback reaches a
 * listener service, and the test reads the recorded start of BaseFlashService. Because Robolectric
 * only records service starts and stops, the test builds the flash service itself with startFlash
 * and destroys it by hand. Torch changes reported by CameraManager collect in the torch list, and
 * a probe FlashController reads the flash mode. Each test begins and ends with settleFlash, so no
 * blinking or flash thread carries over from one test to the next.
 */
package com.quaratro.ldsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.flash.FlashMode;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.NotificationCollectorMonitorService;
import com.quaratro.ldsg.service.NotificationService;
import com.quaratro.ldsg.service.SmsListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Call, SMS and notification flashes from their listeners to the torch, the skip rules of
 * BaseFlashService, the boot start and FlashController's blinking.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {

    private final Application app = (Application) Host.context();
    private final AppSettings settings = AppSettings.getInstance(app);
    /** Every torch change the app makes, in order (true = on). */
    private final List<Boolean> torch = Collections.synchronizedList(new ArrayList<>());
    /** Reads the mode that all controllers share. */
    private FlashController probe;

    @Before
    public void setUp() throws Exception {
        // The flash camera is added before settleFlash builds its FlashController.
        Host.addFlashCamera();
        probe = settleFlash();
        torch.clear();
        // These static flags outlive a test, so they are reset here; a call or low battery left
        // over from another test would otherwise make the flash skip.
        CallListenerService.isInCall = false;
        LevelListenerService.isLowBattery = false;
        // The call flash's on and off times are fixed here, so the blinking the ringing test waits
        // for does not depend on earlier stored values.
        settings.setCallOnTime(40);
        settings.setCallOffTime(40);
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).registerTorchCallback(
                new CameraManager.TorchCallback() {
                    @Override
                    public void onTorchModeChanged(String id, boolean on) {
                        torch.add(on);
                    }
                }, null);
    }

    @After
    public void tearDown() throws Exception {
        settleFlash();
    }

    @Test
    public void ringingBlinksTheTorchUntilOffHookOrIdleStopsIt() throws Exception {
        settings.setCallOpen(true);
        // The listener service is created and started before any broadcast, so it is listening
        // when phone() sends the states.
        Robolectric.buildService(CallListenerService.class).create().startCommand(0, 1);

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Type 1 is the call flash. Robolectric records the start without running the service, so
        // startFlash builds it from this intent.
        Intent flash = nextStarted(BaseFlashService.class);
        assertEquals(1, flash.getIntExtra("extra_flash_type", 0));
        ServiceController<?> service = startFlash(flash);
        // At least three on-phases and one off-phase show that the torch blinks rather than
        // staying lit.
        await(() -> Collections.frequency(torch, true) >= 3 && torch.contains(false));

        // Going off-hook must both request a stop of the flash service and mark the call as
        // active. Robolectric only records the stop, so the service is destroyed by hand before
        // the torch is checked.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(flash.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(CallListenerService.isInCall);
        service.destroy();
        awaitOff();

        // Idle also requests a stop and clears isInCall, so later flashes are no longer skipped as
        // "in call".
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(flash.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertFalse(CallListenerService.isInCall);

        // With the call switch off, a ringing phone starts no flash service at all.
        settings.setCallOpen(false);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(nextStarted(BaseFlashService.class));
    }

    @Test
    public void smsBlinksItsTimesCountAndEndsByItself() throws Exception {
        Robolectric.buildService(SmsListenerService.class).create().startCommand(0, 1);
        // The broadcast carries no message data; the test expects the action alone to start the
        // SMS flash, which is type 2.
        send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        Intent flash = nextStarted(BaseFlashService.class);
        assertEquals(2, flash.getIntExtra("extra_flash_type", 0));

        startFlash(flash);
        // The mode is read right after start and is expected to be TOGGLE, the blinking mode.
        assertEquals(FlashMode.TOGGLE, probe.getMode());
        awaitOff();
        // The service is never destroyed here, so the flash must end on its own after as many
        // on-phases as the configured SMS times.
        assertEquals(settings.getSmsFlashData().getTimes(), Collections.frequency(torch, true));
    }

    @Test
    public void watchedAppNotificationFlashesAndTheMonitorRebindsTheListener() throws Exception {
        settings.setNotificationEnabled(true);
        settings.setNotifyOnTime(40);
        settings.setNotifyOffTime(40);
        settings.setNotifyTimes(2);
        // Only com.example.chat is checked, so a notification from com.example.other must start
        // nothing.
        settings.setAppChecked("Chat", "com.example.chat", true);
        // The listener is only created; the test calls onNotificationPosted directly in place of
        // the system.
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();

        listener.onNotificationPosted(notification("com.example.other"));
        assertNull(nextStarted(BaseFlashService.class));
        listener.onNotificationPosted(notification("com.example.chat"));
        Intent flash = nextStarted(BaseFlashService.class);
        assertEquals(3, flash.getIntExtra("extra_flash_type", 0));
        startFlash(flash);
        awaitOff();
        // Two on-phases, matching setNotifyTimes(2); type 3 is the notification flash.
        assertEquals(2, Collections.frequency(torch, true));

        // Once notifications are disabled, even the watched app starts no flash.
        settings.setNotificationEnabled(false);
        listener.onNotificationPosted(notification("com.example.chat"));
        assertNull(nextStarted(BaseFlashService.class));

        // The rebind counter is static, so the test reads it first and compares against that
        // baseline.
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        // On its first start, with no NotificationService listed as running, the monitor asks for
        // exactly one rebind.
        ServiceController<?> monitor =
                Robolectric.buildService(NotificationCollectorMonitorService.class).create().startCommand(0, 1);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
        // NotificationService is listed as running in this process, so the second start must leave
        // the rebind count unchanged.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationService.class);
        running.pid = Process.myPid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        monitor.startCommand(0, 2);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void callScreenAndTimeRulesSkipTheFlashOnlyWhileTheyHold() throws Exception {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen on but both skip switches off, the flash still runs.
        shadowOf(power).setIsScreenOn(true);
        assertTrue(flashes());

        // The in-call rule skips the flash only while isInCall is true and the switch is on.
        settings.setSkipDuringCall(true);
        CallListenerService.isInCall = true;
        assertFalse(flashes());
        CallListenerService.isInCall = false;
        assertTrue(flashes());

        // The screen rule skips the flash while the screen is on and lets it run again once the
        // screen is off.
        settings.setSkipWhenScreenOn(true);
        assertFalse(flashes());
        shadowOf(power).setIsScreenOn(false);
        assertTrue(flashes());

        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone in which it is now about noon
            TimeZone.setDefault(new SimpleTimeZone(
                    (int) (43_200_000L - System.currentTimeMillis() % 86_400_000L), "noon"));
            // Worked example for the zone above: at 09:30 UTC, the current time modulo a day is
            // 34_200_000 ms, so the offset is 9_000_000 ms (+2:30) and local time reads 12:00.
            settings.setTimeLimitEnabled(true);
            settings.setTimeLimitStart("11:00");
            settings.setTimeLimitEnd("13:00");
            // Noon falls inside 11:00 to 13:00, so the flash is skipped.
            assertFalse(flashes());
            // With start equal to end, the window is empty and the flash runs again.
            settings.setTimeLimitEnd("11:00");
            assertTrue(flashes());
            // windows that span midnight
            settings.setTimeLimitStart("23:00");
            // 23:00 to 13:00 wraps past midnight and still covers noon, so the flash is skipped.
            settings.setTimeLimitEnd("13:00");
            assertFalse(flashes());
            // 23:00 to 07:00 wraps but ends before noon, so the flash runs.
            settings.setTimeLimitEnd("07:00");
            assertTrue(flashes());
        } finally {
            // Restored in finally so that a failed assertion cannot leave the noon zone in place
            // for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lowBatteryLevelSkipsTheFlashInLowBatteryMode() throws Exception {
        settings.setLowBatteryModeEnabled(true);
        Robolectric.buildService(LevelListenerService.class).create().startCommand(0, 1);

        // A level of 10 on a scale of 100 (10 %) must set isLowBattery and skip the flash; 50 %
        // must clear it.
        battery(10);
        assertTrue(LevelListenerService.isLowBattery);
        assertFalse(flashes());
        battery(50);
        assertFalse(LevelListenerService.isLowBattery);
        assertTrue(flashes());

        // With low-battery mode off, even 10 % leaves the flag false.
        settings.setLowBatteryModeEnabled(false);
        battery(10);
        assertFalse(LevelListenerService.isLowBattery);
    }

    @Test
    public void bootStartsOnlyTheEnabledServicesWhosePermissionIsHeld() {
        settings.setBootEnabled(true);
        settings.setCallOpen(true);
        settings.setNotificationEnabled(true);
        settings.setLowBatteryModeEnabled(true);
        settings.setFloatEnabled(true);
        // READ_PHONE_STATE is granted and RECEIVE_SMS is denied. The expected list, in this order,
        // holds only the call and battery listeners; the notification and float switches, although
        // on, add no start here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // startedServices drains the queue, so the second boot check sees only the starts that
        // boot makes.
        assertEquals(Arrays.asList(CallListenerService.class.getName(), LevelListenerService.class.getName()),
                startedServices());

        // With boot turned off, the same broadcast starts nothing.
        settings.setBootEnabled(false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Collections.emptyList(), startedServices());
    }

    @Test
    public void zeroOnDurationGivesASteadyLightUntilStopped() throws Exception {
        FlashController controller = new FlashController(app);
        // An on time of 0 is expected to give FlashMode.ON: the torch is set once and, 150 ms
        // later, has still made no other change.
        controller.setDurations(0, 30);
        controller.start();
        assertEquals(FlashMode.ON, controller.getMode());
        Thread.sleep(150);
        assertEquals(Collections.singletonList(true), torch);
        controller.stopFlashing();
        awaitOff();
    }

    /** A device's capture session: the torch stays lit only while a repeating request asks for it. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class TorchSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Volatile because the controller's thread writes it while the test thread polls it in
         * await.
         */
        static volatile boolean lit;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            // Any repeating request without FLASH_MODE_TORCH turns the torch off; the return value
            // is the request's sequence id.
            lit = request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH;
            return 1;
        }
    }

    @Test
    @Config(shadows = TorchSession.class)
    public void onMeizuTheTorchIsKeptLitByTheCaptureSession() throws Exception {
        // The capture-session path opens a camera device, so the test grants the camera permission
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The manufacturer is set so that the controller takes its capture-session torch path
        // rather than CameraManager's torch mode.
        ShadowBuild.setManufacturer("Meizu");
        TorchSession.lit = false;
        FlashController controller = new FlashController(app);
        controller.setDurations(0, 30);
        controller.start();
        // The test passes once the shadow session has received a repeating request that asks for
        // the torch.
        await(() -> TorchSession.lit);
        controller.stopFlashing();
        awaitIdle(probe);
    }

    @Test
    public void belowLollipopTheLegacyTorchSetsAnOnOnlyFlashBackOff() throws Exception {
        Camera camera = Camera.open();
        Camera.Parameters flash = camera.getParameters();
        // Only OFF and ON are listed as supported flash modes, so the legacy path must light the
        // flash with FLASH_MODE_ON.
        shadowOf(flash).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        camera.release();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to KITKAT so the controller takes its pre-Lollipop Camera path; the
        // finally block restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            FlashController controller = new FlashController(app);
            controller.setDurations(0, 30);
            controller.start();
            // The mode is read straight after start, so it must already be set when start returns.
            assertEquals(Camera.Parameters.FLASH_MODE_ON, flash.getFlashMode());
            controller.stopFlashing();
            awaitIdle(probe);
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** True when a call flash in a fresh BaseFlashService lights the torch. */
    private boolean flashes() throws Exception {
        torch.clear();
        ServiceController<?> service = startFlash(new Intent(app, BaseFlashService.class)
                .putExtra("extra_flash_type", 1));
        // The mode is read straight after the service starts; OFF there means a skip rule held.
        boolean started = probe.getMode() != FlashMode.OFF;
        if (started) {
            // The test waits for the light before destroying the service, so a flash that started
            // is actually seen lit.
            await(Host::torchOn);
        }
        // A call flash blinks until it is stopped, so the service is destroyed to end it before
        // the next check.
        service.destroy();
        awaitOff();
        return started && torch.contains(true);
    }

    static ServiceController<BaseFlashService> startFlash(Intent intent) {
        // This delivers onCreate and onStartCommand to a service built with the intent the app
        // asked to start.
        return Robolectric.buildService(BaseFlashService.class, intent).create().startCommand(0, 1);
    }

    private void phone(String state) {
        send(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void battery(int level) {
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // idle(0) runs the main-looper tasks that are due, so registered receivers have handled
        // the broadcast before the caller asserts.
        Host.idle(0);
    }

    private StatusBarNotification notification(String pkg) {
        Notification notification = new Notification.Builder(app, "flash").setContentTitle("Hi").build();
        // The package name is used both as package and op package, with id 1 and the "flash"
        // channel.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The next start of the given service, skipping others; null when none. */
    static Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf((Application) Host.context()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // The loop drains every recorded start, so a later call sees only new starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private void awaitOff() throws Exception {
        awaitIdle(probe);
        // After mode OFF and idle threads, the torch itself must also be off.
        assertFalse(Host.torchOn());
    }

    /** Waits for mode OFF with every flash thread idle (no stop queued, no phase half slept). */
    static void awaitIdle(FlashController probe) throws Exception {
        // A lightThread in WAITING is parked with nothing to do; TIMED_WAITING or RUNNABLE means a
        // phase is still sleeping or a stop is still being handled.
        await(() -> probe.getMode() == FlashMode.OFF && Thread.getAllStackTraces().keySet().stream()
                .allMatch(t -> !t.getName().equals("lightThread") || t.getState() == Thread.State.WAITING));
    }

    /** Stops whatever a controller runs; returns the controller used, to read the mode with. */
    static FlashController settleFlash() throws Exception {
        FlashController probe = new FlashController(Host.context());
        probe.stopFlashing();
        awaitIdle(probe);
        return probe;
    }

    static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 4000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // passes with no delay; otherwise the loop polls every 10 ms for up to 4000 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
