/*
 * Keeps a draggable floating button on screen as an overlay window and, on a tap, swaps it for a
 * small menu window with light, music, enter and center buttons. DragTouchListener moves the
 * button window during drags, snaps it to the nearer screen edge on release and restarts a timer
 * that dims it. A short, still touch calls expand. expand and collapse each add one window and
 * remove the other when the first slide animation ends, and expanded and onLeftSide decide which
 * layout and direction apply. windowParams and expandedParams refer to one LayoutParams object, so
 * both windows share its position, size and flags.
 */
package com.quaratro.ldsg.service;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.quaratro.ldsg.FlashCallApplication;
import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.util.Logger;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.flash.FlashMode;
import com.quaratro.ldsg.free.R;

public class FloatWindowService extends Service {
    private WindowManager windowManager;
    private View closeView;
    private WindowManager.LayoutParams windowParams;
    private FlashController flashController;
    /**
     * Read once in onCreate and used both for the starting right-edge position and for deciding
     * which half a release falls in.
     */
    private int screenWidth;
    private Context context;
    private View expandedView;
    /**
     * True while the menu window is up. The drag listener ignores moves and releases while it is
     * set, and the menu buttons clear it when they collapse.
     */
    private boolean expanded;
    /**
     * Set on each release of the button and reused by collapse, so the menu slides back toward the
     * edge it opened from.
     */
    private boolean onLeftSide;
    private WindowManager.LayoutParams expandedParams;
    /**
     * Holds light, music, enter and center in that order, matching indices 0 to 2 of the slide
     * animation arrays. Index 3 is never animated.
     */
    private View[] childViews;
    /**
     * One-shot dimming timer. A touch down cancels it, and a release without a tap or the end of a
     * collapse starts it again.
     */
    private CountDownTimer fadeTimer;
    /**
     * value animator 用来实现动画过程中改变悬浮窗口的位置。
     */
    private ValueAnimator positionAnimator;
    private boolean redMode;

    class DragTouchListener implements View.OnTouchListener {
        private long downTime;
        private int downX;
        private int downY;
        /**
         * Raw pixel distance, not dp, under which a touch counts as still.
         */
        private int touchSlop = 15;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                // Down cancels a pending dim and restores full opacity before recording the start
                // point and time used by the tap test.
                case MotionEvent.ACTION_DOWN:
                    if (fadeTimer != null) {
                        fadeTimer.cancel();
                    }
                    closeView.animate().alpha(1).setDuration(300).start();
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    downTime = System.currentTimeMillis();
                    if (!expanded) Logger.d("FloatWindowService", "onTouch: down");
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag cancels any running edge-snap animation so the two do not both write
                    // windowParams.
                    if (positionAnimator != null && positionAnimator.isRunning()) {
                        positionAnimator.cancel();
                        positionAnimator = null;
                    }
                    if (!expanded) {
                        Logger.d("FloatWindowService", "onTouch: move");
                        int moveX = (int) event.getRawX();
                        int moveY = (int) event.getRawY();
                        // Movement within the slop is ignored so jitter at the start of a tap does
                        // not shift the window. Past it, the window's top-left corner follows the
                        // raw finger position.
                        if (Math.abs(moveX - downX) > touchSlop || Math.abs(moveY - downY) > touchSlop) {
                            moveTo(moveX, moveY);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!expanded) {
                        Logger.d("FloatWindowService", "onTouch: up");
                        int upX = (int) event.getRawX();
                        int upY = (int) event.getRawY();
                        // On a 1080-pixel-wide screen, a release at x=539 counts as left and one
                        // at x=540 counts as right.
                        onLeftSide = upX < screenWidth / 2;//判断是否靠左
                        // A tap is a release within 15 pixels of the down point on both axes and
                        // at most 1200 ms after it. It opens the menu and returns true, so the
                        // snap and the timer restart below are skipped.
                        if ((Math.abs(upX - downX) < touchSlop && Math.abs(upY - downY) < touchSlop)
                                && ((System.currentTimeMillis() - downTime) <= 1200)) {
                            expand(onLeftSide);
                            expanded = true;
                            return true;
                        }
                        //归位close视图
                        if (closeView != null && closeView.isShown()) {
                            // The target is 4dp from the left edge, or the spot that puts the 48dp
                            // button 4dp from the right edge. At density 2.0 on a 1080-pixel
                            // screen, the right target is 1080 - 8 - 96 = 976.
                            animatePosition(closeView, windowParams.x, onLeftSide
                                            ? dpToPx(getApplicationContext(), 4)
                                            : screenWidth
                                            - dpToPx(getApplicationContext(), 4)
                                            - dpToPx(getApplicationContext(), 48),
                                    windowParams.y, windowManager, windowParams);
                        }
                        if (fadeTimer != null) {
                            fadeTimer.start();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every path except the tap returns false, leaving the event unconsumed.
            return false;
        }
    }

    /**
     * Places the menu 51dp above the button's stored position at 112 by 146 dp and fades it in
     * over 300 ms while the side buttons slide in. Because expandedParams is windowParams, these
     * writes also change the button's stored position and size.
     */
    private void expand(boolean onLeft) {
        expandedView = onLeft ? inflateLeftMenu() : inflateRightMenu();
        expandedParams.x = windowParams.x;
        expandedParams.y = windowParams.y + dpToPx(this, -51);
        expandedParams.width = dpToPx(this, 112);
        expandedParams.height = dpToPx(this, 146);

        expandedView.setAlpha(0);
        try {
            windowManager.addView(expandedView, expandedParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TranslateAnimation[] translateX = new TranslateAnimation[childViews.length];
        if (onLeft) {
            // Offsets are in dp and run from the start point to zero. On the left, light starts
            // 31dp left and 53dp below its place, music 64dp left, and enter 31dp left and 53dp
            // above. The right side mirrors x.
            translateX[0] = createSlideAnimation(-31, 0, 53, 0);
            translateX[1] = createSlideAnimation(-64, 0, 0, 0);
            translateX[2] = createSlideAnimation(-31, 0, -53, 0);
        } else {
            translateX[0] = createSlideAnimation(31, 0, 53, 0);
            translateX[1] = createSlideAnimation(64, 0, 0, 0);
            translateX[2] = createSlideAnimation(31, 0, -53, 0);
        }
        // Only the first slide carries a listener, because all three last 300 ms. Its end removes
        // the button window.
        translateX[0].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (closeView != null && closeView.isShown()) {
                        windowManager.removeView(closeView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        for (int i = 0; i < childViews.length; i++) {
            // Index 3 is the center button, which stays in place.
            if (i == 3) continue;
            if (childViews[i] != null) {
                childViews[i].animate().alpha(100);
                childViews[i].startAnimation(translateX[i]);
            }
        }
        expandedView.animate().alpha(1).setDuration(300).start();
    }

    /**
     * Reverses expand by undoing the 51dp upward shift, shrinking back to 48 by 48 dp, re-adding
     * the button window, then sliding the side buttons back and fading the menu out.
     */
    private void collapse(boolean onLeft) {
        windowParams.x = expandedParams.x;
        windowParams.y = expandedParams.y - dpToPx(this, -51);
        windowParams.width = dpToPx(this, 48);
        windowParams.height = dpToPx(this, 48);
        try {
            windowManager.addView(closeView, windowParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TranslateAnimation[] translateX = new TranslateAnimation[childViews.length];
        if (onLeft) {
            translateX[0] = createSlideAnimation(0, -33, 0, 51);
            translateX[1] = createSlideAnimation(0, -64, 0, 0);
            translateX[2] = createSlideAnimation(0, -33, 0, -51);
        } else {
            translateX[0] = createSlideAnimation(0, 33, 0, 51);
            translateX[1] = createSlideAnimation(0, 64, 0, 0);
            translateX[2] = createSlideAnimation(0, 33, 0, -51);
        }

        // When the slide ends, the menu window is removed and the dim timer starts again.
        translateX[0].setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (expandedView != null && expandedView.isShown()) {
                        windowManager.removeView(expandedView);
                    }
                    if (fadeTimer != null) {
                        fadeTimer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        for (int i = 0; i < childViews.length; i++) {
            if (i == 3) continue;
            if (childViews[i] != null) {
                childViews[i].animate().alpha(0);
                childViews[i].startAnimation(translateX[i]);
            }
        }
        expandedView.animate().alpha(0).setDuration(300).start();
    }

    /**
     * Starts the flash when the controller reports FlashMode.OFF and stops it otherwise, then
     * marks the view selected to match. A null controller is created on demand.
     */
    private void toggleLight(View view) {
        boolean selected;
        if (flashController == null) {
            flashController = new FlashController(context);
        }
        if (flashController.getMode() == FlashMode.OFF) {
            flashController.start();
            selected = true;
        } else {
            flashController.stopFlashing();
            selected = false;
        }
        view.setSelected(selected);
    }

    /**
     * Scales by display density and adds 0.5 before truncating, so 48dp at density 1.5 gives 72.
     * Negative values truncate toward zero, so -51dp at density 2.0 gives -101, and the -101 that
     * collapse subtracts undoes the same shift in expand.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private View createCloseView() {
        View view = LayoutInflater.from(this).inflate(R.layout.float_close, null);
        view.setOnTouchListener(new DragTouchListener());
        return view;
    }

    /**
     * The button starts at 48 by 48 dp, 4dp in from the right edge and 176dp from the top, with
     * positions measured from the top-left because of the START | TOP gravity.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.alpha = 100;
        lp.width = dpToPx(this, 48);
        lp.height = dpToPx(this, 48);
        lp.x = screenWidth - dpToPx(context, 48) - dpToPx(context, 4);
        lp.y = dpToPx(context, 176);
        lp.format = PixelFormat.RGBA_8888;
        lp.gravity = Gravity.START | Gravity.TOP;
        // Android 8.0 (API 26) and later take TYPE_APPLICATION_OVERLAY for windows over other
        // apps, while older releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // 不可获得焦点，全屏显示。
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return lp;
    }

    private View inflateLeftMenu() {
        // Each inflation replaces childViews, so the slide animations in expand and collapse act
        // on the buttons of the menu currently shown.
        View view = LayoutInflater.from(this).inflate(R.layout.float_left, null);
        childViews = new View[4];
        bindMenuButtons(view, childViews);
        return view;
    }

    private View inflateRightMenu() {
        View view = LayoutInflater.from(this).inflate(R.layout.float_right, null);
        childViews = new View[4];
        bindMenuButtons(view, childViews);
        return view;
    }

    private void bindMenuButtons(View view, View[] views) {
        // Wires the four buttons and fills views as light, music, enter, center. The light
        // button's selected state comes from the controller's mode, which relies on onCreate
        // having set flashController.
        ImageView imgCenter = view.findViewById(R.id.img_center);
        ImageView imgLight = view.findViewById(R.id.img_light);
        imgLight.setSelected(flashController.getMode() != FlashMode.OFF);
        ImageView imgMusic = view.findViewById(R.id.img_music);
        ImageView imgEnter = view.findViewById(R.id.img_enter);
        imgCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse(onLeftSide);
                expanded = false;
            }
        });

        imgLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLight(imgLight);
            }
        });

        imgMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the app in front, a broadcast with the music action is sent for it to
                // handle. Otherwise MainActivity opens on page 3, which needs
                // FLAG_ACTIVITY_NEW_TASK because it is started from a service.
                if (FlashCallApplication.isAppInForeground()) {
                    Intent intent = new Intent();
                    intent.setAction("com.quaratro.ldsg.float.music");
                    sendBroadcast(intent);
                } else {
                    Intent intent = new Intent(FloatWindowService.this, MainActivity.class);
                    intent.putExtra("page", 3);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        imgEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapse(onLeftSide);
                expanded = false;
                Intent intent;
                // In the foreground this sends the user to the home screen, and otherwise brings
                // up MainActivity, so the same button switches between the two.
                if (FlashCallApplication.isAppInForeground()) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intent);
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_OUTSIDE is delivered because FLAG_WATCH_OUTSIDE_TOUCH is set on the
                // shared params, and it closes the menu when the user touches elsewhere.
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    collapse(onLeftSide);
                    expanded = false;
                }
                return false;
            }
        });
        views[0] = imgLight;
        views[1] = imgMusic;
        views[2] = imgEnter;
        views[3] = imgCenter;
    }

    private TranslateAnimation createSlideAnimation(float fromX, float toX, float fromY, float toY) {
        // Each dp argument becomes rounded pixels before the 300 ms animation is built, so fromX
        // and toX are pixel deltas from the view's laid-out place.
        TranslateAnimation slideAnimation = new TranslateAnimation(dpToPx(this, fromX),
                dpToPx(this, toX), dpToPx(this, fromY), dpToPx(this, toY));
        slideAnimation.setDuration(300);
        slideAnimation.setFillAfter(true);//动画结束后保持当前状态
        return slideAnimation;
    }

    private void animatePosition(final View view, int fromX, int toX, final int y,
                                 final WindowManager wm, final WindowManager.LayoutParams params) {
        // Moves the window horizontally from fromX to toX over 300 ms and holds y fixed. Keeping
        // the animator in positionAnimator lets a new drag or onDestroy cancel it, and updates are
        // skipped once the view is no longer shown.
        positionAnimator = ValueAnimator.ofInt(fromX, toX);
        positionAnimator.setDuration(300);
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.x = (int) animation.getAnimatedValue();
                params.y = y;
                try {
                    if (wm != null && view != null && view.isShown()) {
                        wm.updateViewLayout(view, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        positionAnimator.start();
    }

    //更新关闭容器位置
    public void moveTo(int x, int y) {
        // Writes straight into windowParams, so the last dragged position is where snapping and
        // expand start from.
        if (closeView != null) {
            windowParams.x = x;
            windowParams.y = y;
            try {
                windowManager.updateViewLayout(closeView, windowParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowParams = createLayoutParams();
        closeView = createCloseView();
        windowManager.addView(closeView, windowParams);
        // expandedParams is windowParams itself, not a copy, so the outside-touch flag added next
        // also applies to the button window.
        expandedParams = windowParams;
        expandedParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        flashController = new FlashController(context);
        //透明度渐变
        fadeTimer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (closeView != null) {
                    closeView.animate().setDuration(2000).alpha(0.4f).start();
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each window is removed only while shown, because the button and the menu alternate and
        // removing a view that is not attached throws.
        try {
            if (windowManager != null) {
                if (closeView != null && closeView.isShown()) {
                    windowManager.removeView(closeView);
                }
                if (expandedView != null && expandedView.isShown()) {
                    windowManager.removeView(expandedView);
                }
            }
            if (fadeTimer != null) {
                fadeTimer.cancel();
                fadeTimer = null;
            }
            if (positionAnimator != null) {
                positionAnimator.cancel();
                positionAnimator = null;
            }
            if (flashController != null) {
                flashController.stopFlashing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only extra_red is read, and an intent without extras keeps the earlier value.
                redMode = bundle.getBoolean("extra_red", false);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
