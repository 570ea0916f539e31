/*
 * Tests the Music page through a MainActivity built by Robolectric. The page's fragment keeps a
 * MediaPlayer, which the test reads by reflection, and asks for a type 4 flash service, which the
 * test builds with FlashTest.startFlash. ShadowAudioRecord sources take the microphone's place.
 * FlashTest's settleFlash and await helpers keep the torch and the flash threads quiet between
 * steps. The FFT test calls the service's transform directly with a signal whose bin magnitudes
 * are known.
 */
package com.quaratro.ldsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.utils.ComplexNumber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * MainActivity's Music page: the looping sound, START / STOP of the microphone flash with its
 * permission and ready gate, and the FFT behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private final Application app = (Application) Host.context();
    private MainActivity activity;
    private FlashController probe;
    /**
     * Kept in a field so that tearDown destroys the service even if the test fails partway
     * through.
     */
    private ServiceController<?> service;

    @Before
    public void setUp() throws Exception {
        Host.registerSound();
        Host.addFlashCamera();
        probe = FlashTest.settleFlash();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        // The microphone source is cleared so it cannot leak into the next test.
        ShadowAudioRecord.clearSource();
        FlashTest.settleFlash();
    }

    @Test
    public void startBlinksTheTorchToLoudInputOnlyAndStopEndsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openMusicPage();
        TextView start = activity.findViewById(R.id.tv_play_flash);

        // One click must start the sound, switch the label to STOP and request a type 4
        // (microphone) flash.
        start.performClick();
        assertEquals("STOP", start.getText().toString());
        assertTrue(player().isPlaying());
        Intent flash = FlashTest.nextStarted(BaseFlashService.class);
        assertEquals(4, flash.getIntExtra("extra_flash_type", 0));

        // Silence is set before the service starts; 300 ms of it must leave the torch dark.
        microphone(0);
        service = FlashTest.startFlash(flash);
        Thread.sleep(300);
        assertFalse(Host.torchOn());
        // A full-scale square wave lights the torch; silence then lets the flash go idle and dark;
        // loud input lights it again.
        microphone(32767);
        FlashTest.await(Host::torchOn);
        microphone(0);
        FlashTest.awaitIdle(probe);
        assertFalse(Host.torchOn());
        microphone(32767);
        FlashTest.await(Host::torchOn);

        // STOP switches the label back, stops the sound and requests a stop; Robolectric only
        // records the stop, so the service is destroyed by hand.
        start.performClick();
        assertEquals("START", start.getText().toString());
        assertFalse(player().isPlaying());
        assertEquals(flash.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        FlashTest.awaitIdle(probe);
        assertFalse(Host.torchOn());

        // A third click is expected to start nothing and instead show a dialog whose message is
        // "music", with the button left at START and unselected.
        start.performClick();
        assertNull(FlashTest.nextStarted(BaseFlashService.class));
        assertFalse(player().isPlaying());
        TextView ad = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("music", ad.getText().toString());
        assertEquals("START", start.getText().toString());
        assertFalse(start.isSelected());
    }

    @Test
    public void playAreaLoopsTheSoundAndASecondTapPausesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openMusicPage();

        // The play area starts a looping sound together with the type 4 flash; a second tap pauses
        // the sound.
        activity.findViewById(R.id.view_play_music).performClick();
        assertTrue(player().isPlaying());
        assertTrue(player().isLooping());
        assertEquals(4, FlashTest.nextStarted(BaseFlashService.class).getIntExtra("extra_flash_type", 0));
        activity.findViewById(R.id.view_play_music).performClick();
        assertFalse(player().isPlaying());
    }

    @Test
    public void startWithoutMicrophoneAsksForItAndStartsOnceGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openMusicPage();

        TextView start = activity.findViewById(R.id.tv_play_flash);
        start.performClick();
        // Without the permission, nothing plays or starts, and the activity records a RECORD_AUDIO
        // request.
        assertFalse(player().isPlaying());
        assertEquals("START", start.getText().toString());
        assertNull(FlashTest.nextStarted(BaseFlashService.class));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // granted: the fragment's request (1113) runs openRecorder again
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric shows no permission dialog, so the test delivers the grant result itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.idle(0);
        assertEquals(4, FlashTest.nextStarted(BaseFlashService.class).getIntExtra("extra_flash_type", 0));
    }

    @Test
    public void aMicrophoneReadOfNothingEndsTheListening() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        // Every microphone read returns 0, so the service's listening must end by itself.
        service = FlashTest.startFlash(new Intent(app, BaseFlashService.class).putExtra("extra_flash_type", 4));
        // The test passes once no thread has a stack frame from an inner or anonymous class of
        // BaseFlashService.
        FlashTest.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(BaseFlashService.class.getName() + "$")));
    }

    @Test
    public void fftGivesTheKnownBinMagnitudes() {
        // 16 samples: constant 100 plus a cosine of amplitude 1000 at bin 3
        ComplexNumber[] signal = new ComplexNumber[16];
        for (int n = 0; n < 16; n++) {
            signal[n] = new ComplexNumber(100 + 1000 * Math.cos(2 * Math.PI * 3 * n / 16));
        }
        // fft is called on a service that is built but not created, since only the transform is
        // needed.
        Robolectric.buildService(BaseFlashService.class).get().fft(signal, 16);
        for (int k = 0; k < 16; k++) {
            // Bin 0 is 16 × 100 = 1600. A real cosine splits between bins 3 and 16 − 3 = 13, each
            // 16 × 1000 / 2 = 8000. All other bins must be 0, within a tolerance of 1.
            int expected = k == 0 ? 1600 : k == 3 || k == 13 ? 8000 : 0;
            assertEquals("bin " + k, expected, signal[k].magnitude(), 1);
        }
    }

    private void openMusicPage() {
        // The flash pager keeps its three pages, so the Music page is built with MainActivity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(0);
        // Void is never started, so this call drains every recorded start.
        FlashTest.nextStarted(Void.class); // drops the starts and stops made while it opened
        while (shadowOf(app).getNextStoppedService() != null) ;
    }

    private MediaPlayer player() throws Exception {
        // The fragment that owns the START view holds the player in its mediaPlayer field.
        Fragment music = FragmentManager.findFragment(activity.findViewById(R.id.tv_play_flash));
        Field field = music.getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(music);
    }

    /** Feeds the microphone a square wave of the given amplitude (0 is silence). */
    private static void microphone(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Samples alternate between +amplitude and −amplitude, so every sample has the
                    // full magnitude; 32767 is the largest short.
                    data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                try {
                    // Each read is paced by 5 ms, so the reading thread cannot spin; if
                    // interrupted, the read returns 0, the same value that ends listening in the
                    // empty-read test.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }
}
