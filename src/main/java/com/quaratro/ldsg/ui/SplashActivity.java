package com.quaratro.ldsg.ui;

import a.h.l.s;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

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
            // These flags plus a transparent status bar let content draw behind it;
            // setStatusBarColor exists only from Lollipop.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ImageView imgBg = findViewById(R.id.img_bg);
        ImageView imgLogo = findViewById(R.id.img_logo);

        ViewGroup container = findViewById(R.id.container);
        s.b(imgBg)
                .a(1)
                .d(600)
                .e(new DecelerateInterpolator())
                .j();
        s.b(imgLogo)
                .k(-DimensionUtils.dpToPx(context, 150))
                .h(300)
                .d(1000)
                .e(new DecelerateInterpolator(1.2f))
                .j();
        // Each child's h value is 300 more than the previous: 500, 800, 1100 for the first three.
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            s.b(v)
                    .k(DimensionUtils.dpToPx(context, 20))
                    .a(1)
                    .h(i * 300 + 500)
                    .e(new DecelerateInterpolator())
                    .d(1000)
                    .j();
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing here keeps back from MainActivity from returning to the splash.
                finish();
            }
        };
        // Each ON_START posts a fresh 2500 ms countdown to MainActivity, and ON_PAUSE drops all
        // pending callbacks, so leaving the splash cancels the launch.
        a().a(new SplashListener() {

            @Override
            public void removeHandle() {
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void startHandle() {
                handler = new Handler();
                handler.postDelayed(r, 2500);
            }
        });
    }

    @Override
    protected String getLogTag() {
        return SplashActivity.class.getSimpleName();
    }

    abstract class SplashListener implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public abstract void removeHandle();

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public abstract void startHandle();
    }
}
