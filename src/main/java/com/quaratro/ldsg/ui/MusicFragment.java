/*
 * Plays a looping sound and runs a flash session alongside it. With record-audio permission and a
 * ready flash, openRecorder starts BaseFlashService with flash type 4, spins the wave view and
 * starts the point view. The play control only toggles the sound, calling openRecorder on start,
 * while the flash button toggles the whole session by the playing flag. stopFlash undoes the
 * session and runs from the flash button, from failed openRecorder calls and from onInvisible. The
 * player lives from onCreate to onDestroy, and the views are bound in onViewCreated, before any
 * click can reach openRecorder.
 */
package com.quaratro.ldsg.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.util.PermissionUtils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MusicFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    private MediaPlayer mediaPlayer;
    private TextView flashButton;
    private ImageView playIcon;
    private ValueAnimator rotateAnimator;
    private TextView statusText;
    /**
     * True while a flash session runs. It is set only on openRecorder's success path and cleared
     * by stopFlash.
     */
    private boolean playing;
    private MusicPointView musicPointView;

    public static MusicFragment newInstance() {
        return new MusicFragment();
    }

    @Override
    protected void onInvisible() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        if (musicPointView != null) {
            musicPointView.stop();
        }
        stopFlash();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onVisible() {

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View playMusic = view.findViewById(R.id.view_play_music);
        playIcon = view.findViewById(R.id.img_play);
        playMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing here stops only the sound. A running flash session keeps going until the
                // flash button or stopFlash ends it.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playIcon.setSelected(false);
                } else {
                    mediaPlayer.start();
                    playIcon.setSelected(true);
                    // Starting the sound also tries to start the flash session, which pauses the
                    // sound again if permission or flash readiness is missing.
                    openRecorder();
                }
            }
        });
        flashButton = view.findViewById(R.id.tv_play_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the playing flag, not the player. A session that openRecorder
                // refused still shows START, so the next tap tries again.
                if (playing) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    playIcon.setSelected(false);
                    flashButton.setSelected(false);
                    flashButton.setText("START");
                    musicPointView.stop();
                    stopFlash();
                } else {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    playIcon.setSelected(true);
                    flashButton.setSelected(true);
                    flashButton.setText("STOP");
                    musicPointView.start();
                    // The STOP label set above is provisional: when openRecorder cannot start, it
                    // resets the button through stopFlash.
                    openRecorder();
                }
            }
        });
        musicPointView = view.findViewById(R.id.view_play_bg);
        MusicButtonView wave = view.findViewById(R.id.wave_music);
        statusText = view.findViewById(R.id.tv_music);
        // One full turn every 2000 ms, repeated forever at a constant speed. It is started only
        // from openRecorder and cancelled in stopFlash or onInvisible.
        rotateAnimator = ObjectAnimator.ofFloat(wave, "Rotation", 0f, 360f);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(2000);
    }

    @Override
    public String getFragmentTag() {
        return MusicFragment.class.getSimpleName();
    }

    /**
     * Set in onCreate. openRecorder reads flash readiness from it and marks the flash active.
     */
    private AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and set to loop, so the sound repeats until paused.
        // It is released in onDestroy.
        mediaPlayer = MediaPlayer.create(activity, R.raw.sound);
        mediaPlayer.setLooping(true);
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // Once released, the player must not be used again, and this instance creates it only
            // in onCreate.
            mediaPlayer.release();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Only a permanent denial opens the app-settings dialog. An ordinary denial changes
        // nothing here, because openRecorder has already paused the sound and reset the session.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied and
        // rerun openRecorder through its annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions calls this again once a request made with code REQUEST_RECORD_AUDIO is
     * granted. It has three outcomes: flash starts; flash is not ready and an ad dialog is shown;
     * or permission is requested. The last two pause the sound and reset the flash button through
     * stopFlash.
     */
    @AfterPermissionGranted(PermissionUtils.REQUEST_RECORD_AUDIO)
    public void openRecorder() {
        if (PermissionUtils.hasRecordAudioPermission(activity)) {
            if (settings.isFlashReady()) {
                playing = true;
                Intent flashService = new Intent(activity, BaseFlashService.class);
                flashService.putExtra("extra_flash_type", 4);
                activity.startService(flashService);
                settings.setFlashActive();
                flashButton.setSelected(true);
                flashButton.setText("STOP");
                musicPointView.start();
                if (rotateAnimator != null) {
                    rotateAnimator.start();
                }
                if (statusText != null) {
                    statusText.setText("Listening to...");
                }
            } else {
                // Readiness is checked on every start, so the ad dialog can appear on each attempt
                // until AppSettings reports the flash ready.
                stopFlash();
                mediaPlayer.pause();
                playIcon.setSelected(false);
                AdDialog ad = new AdDialog(activity);
                ad.setPlacement("music");
                ad.show();
            }
        } else {
            stopFlash();
            // The request returns at once. If permission is then granted, the annotation reruns
            // openRecorder, which starts the flash but does not restart the sound paused below.
            PermissionUtils.requestRecordAudioPermission(this);
            mediaPlayer.pause();
            playIcon.setSelected(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music;
    }

    /**
     * The null checks let this run from onInvisible even if the views were never bound. playing is
     * cleared first so the state resets even when a later step throws. Exceptions are only logged
     * so teardown continues.
     */
    private void stopFlash() {
        try {
            playing = false;
            if (flashButton != null) {
                flashButton.setSelected(false);
                flashButton.setText("START");
                musicPointView.stop();
            }
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
            }
            if (statusText != null) {
                statusText.setText("Catching music");
            }
            if (activity != null) {
                Intent flashService = new Intent(activity, BaseFlashService.class);
                activity.stopService(flashService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
