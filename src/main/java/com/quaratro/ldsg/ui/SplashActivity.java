/*
 * Splash screen that plays entry animations and then opens MainActivity. setupView applies the app
 * theme and, on Lollipop and later, lets content draw under a transparent status bar. It then
 * fades in the background, slides the logo up, staggers the container's children in, and registers
 * a lifecycle observer that schedules the launch.
 */
package com.quaratro.ldsg.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseActivity;
import com.quaratro.ldsg.util.DimensionUtils;
import com.quaratro.ldsg.free.R;

public class SplashActivity extends BaseActivity {
    Handler handler = new Handler();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_splash;
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ImageView imgBg = findViewById(R.id.img_bg);
        ImageView imgLogo = findViewById(R.id.img_logo);

        ViewGroup container = findViewById(R.id.container);
        // Fades the background to full opacity over 600 ms.
        ViewCompat.animate(imgBg)
                .alpha(1)
                .setDuration(600)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Raises the logo by 150 dp, starting at 300 ms and lasting 1000 ms, so it moves while the
        // background is still fading.
        ViewCompat.animate(imgLogo)
                .translationY(-DimensionUtils.dpToPx(context, 150))
                .setStartDelay(300)
                .setDuration(1000)
                .setInterpolator(new DecelerateInterpolator(1.2f))
                .start();
        // Each child's start delay is 300 more than the previous: 500, 800, 1100 for the first three.
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // Each child moves 20 dp down and fades to full opacity over 1000 ms.
            ViewCompat.animate(v)
                    .translationY(DimensionUtils.dpToPx(context, 20))
                    .alpha(1)
                    .setStartDelay(i * 300 + 500)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(1000)
                    .start();
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        };
        // Each ON_RESUME posts a fresh 2500 ms countdown to MainActivity, and ON_PAUSE drops all
        // pending callbacks, so leaving the splash cancels the launch.
        getLifecycle().addObserver(new SplashListener() {

            @Override
            public void removeHandle() {
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void startHandle() {
                // Each resume creates a new Handler and replaces the field, and removeHandle
                // clears what was posted on the current one, so only one launch is pending at a
                // time.
                handler = new Handler();
                handler.postDelayed(r, 2500);
            }
        });
    }

    @Override
    protected String getLogTag() {
        return SplashActivity.class.getSimpleName();
    }

    /**
     * Through the lifecycle annotations on these abstract methods, ON_PAUSE maps to removeHandle
     * and ON_RESUME to startHandle.
     */
    abstract class SplashListener implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public abstract void removeHandle();

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public abstract void startHandle();
    }
}
