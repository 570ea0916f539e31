/*
 * Hosts a navigation drawer that swaps a home, a settings and a feedback page inside
 * frame_container, and starts the background listener services the user has turned on. setupView
 * runs once from the base activity: it binds the drawer items, adds the home page on first
 * creation, starts services, creates the flash controller and forwards any "page" extra to the
 * home page. Drawer taps hide the page named by selectedIndex, show or add the chosen one and
 * update the index, which is saved across recreation. Back presses unwind the fragment back stack
 * to home, and a broadcast receiver is registered only between onStart and onStop.
 */
package com.quaratro.ldsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaratro.ldsg.base.BaseActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.util.EmailUtils;
import com.quaratro.ldsg.util.PermissionUtils;
import com.quaratro.ldsg.flash.FlashController;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.service.FloatWindowService;
import com.quaratro.ldsg.service.LevelListenerService;
import com.quaratro.ldsg.service.NotificationCollectorMonitorService;
import com.quaratro.ldsg.service.SmsListenerService;
import com.quaratro.ldsg.ui.AdDialog;
import com.quaratro.ldsg.ui.FeedbackFragment;
import com.quaratro.ldsg.ui.HomeFragment;
import com.quaratro.ldsg.ui.SettingsFragment;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private DrawerLayout drawerLayout;
    /**
     * Indexes used here are 0 for home, 1 for settings and 3 for the nav_translate page; onClick
     * and detachPage both depend on this mapping, and onSaveInstanceState stores it under
     * "selected_index".
     */
    private int selectedIndex; // 当前展示的是哪一页，默认是主页
    private HomeFragment homeFragment;
    private SettingsFragment settingsFragment;
    private FeedbackFragment feedbackFragment;
    /**
     * Created in setupView, so dispatchModeTap and dispatchModeTapTimed must not be called before
     * setupView has run.
     */
    private FlashController modeController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so initFragments can restore which page was showing after the activity is
        // recreated.
        outState.putInt("selected_index", selectedIndex);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    @Override
    public void setupView(Bundle savedInstanceState) {
        bindViews();
        initFragments(savedInstanceState);
        startEnabledServices();
        modeController = new FlashController(context);
        if (getIntent() != null) {
            // A missing extra gives page 0, and the call is skipped while homeFragment is null.
            int page = getIntent().getIntExtra("page", 0);
            if (homeFragment != null) {
                homeFragment.selectPage(page);
            }
        }
    }

    private void bindViews() {
        this.drawerLayout = findViewById(R.id.drawer);
        findViewById(R.id.nav_home).setOnClickListener(this);
        findViewById(R.id.nav_settings).setOnClickListener(this);
        findViewById(R.id.nav_praise).setOnClickListener(this);
        findViewById(R.id.nav_share).setOnClickListener(this);
        findViewById(R.id.nav_translate).setOnClickListener(this);
        findViewById(R.id.nav_ad).setOnClickListener(this);
        findViewById(R.id.nav_privacy).setOnClickListener(this);
    }

    /**
     * Each service starts only when its setting is on and, except for the battery level listener,
     * the matching permission is already granted; nothing here asks for a missing permission.
     */
    private void startEnabledServices() {
        AppSettings settings = AppSettings.getInstance(context.getApplication());

        boolean callEnabled = settings.getCallFlashData().isOpen();
        if (callEnabled && PermissionUtils.hasCallPermission(context))
            startService(new Intent(context, CallListenerService.class));

        boolean smsEnabled = settings.getSmsFlashData().isOpen();
        if (smsEnabled && PermissionUtils.hasSmsPermission(context))
            startService(new Intent(context, SmsListenerService.class));

        boolean notificationEnabled = settings.getNotifyFlashData().isOpen();
        if (notificationEnabled && PermissionUtils.hasNotificationListenerPermission(context))
            startService(new Intent(context, NotificationCollectorMonitorService.class));

        // No permission check is made for the level listener; the setting alone decides.
        boolean levelEnabled = settings.isLowBatteryModeEnabled();
        if (levelEnabled)
            startService(new Intent(context, LevelListenerService.class));

        boolean floatWindowEnabled = settings.isFloatEnabled();
        if (floatWindowEnabled && PermissionUtils.hasOverlayPermission(context)) {
            startService(new Intent(context, FloatWindowService.class));
        }
    }

    private void initFragments(Bundle savedInstanceState) {
        // Home is added without addToBackStack, so it stays as the base page that back presses
        // return to and never pop.
        if (savedInstanceState == null) {
            homeFragment = HomeFragment.newInstance();
            FragmentManager fm = this.getSupportFragmentManager();
            fm.beginTransaction()
                    .add(R.id.frame_container, homeFragment, homeFragment.getFragmentTag())
                    .commit();
        } else {
            // On recreation only the index is restored; the fragment fields stay null until a
            // drawer tap looks the fragments up by tag.
            selectedIndex = savedInstanceState.getInt("selected_index");
        }
    }

    @Override
    protected String getLogTag() {
        return MainActivity.class.getSimpleName();
    }

    /**
     * Works as a toggle and returns whether flashing is now running. With mode OFF and (100, 200),
     * the durations are set, flashing starts and true is returned; the next tap sees ON or TOGGLE,
     * stops it and returns false.
     */
    public boolean dispatchModeTap(int onTime, int offTime) {
        switch (modeController.getMode()) {
            case ON:
            case TOGGLE:
                modeController.stopFlashing();
                return false;
            case OFF:
                modeController.setDurations(onTime, offTime);
                modeController.start();
                return true;
        }
        // Reached only when the controller reports a mode not listed in the switch.
        return false;
    }

    /**
     * Same toggle as dispatchModeTap, except the timer value is passed as the repeat count before
     * start.
     */
    public boolean dispatchModeTapTimed(int onTime, int offTime, int timer) {
        switch (modeController.getMode()) {
            case ON:
            case TOGGLE:
                modeController.stopFlashing();
                return false;
            case OFF:
                modeController.setDurations(onTime, offTime);
                modeController.setRepeatCount(timer);
                modeController.start();
                return true;
        }
        return false;
    }

    /**
     * Links the drawer to the toolbar's navigation icon; syncState makes the icon match whether
     * the drawer is currently open. The overridden callbacks only call super.
     */
    public void setupDrawerToggle(Toolbar toolbar) {
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.open_draw, R.string.close_draw) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment ;
        // Every fragment the manager holds gets the result, whatever its request code, and null
        // entries are skipped.
        List<Fragment> fragments = this.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                fragment = fragments.get(i);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions so its granted or denied callbacks run on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onBackPressed() {
        // 如果抽屉打开，就先关闭抽屉
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            // An open drawer takes the first back press. After that, every back stack entry is
            // popped at once, so settings or feedback return straight to home; only with an empty
            // stack does the default back behaviour run.
            FragmentManager fm = getSupportFragmentManager();
            int backCount = fm.getBackStackEntryCount();
            if (backCount > 0) {
                for (int i = 0; i < backCount; i++) {
                    // popBackStack only queues a pop, so calling it backCount times queues one pop
                    // per entry rather than re-reading the count.
                    fm.popBackStack();
                    selectedIndex = 0; // 0代表是主页
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The drawer closes for every tap, including items that open dialogs or outside screens.
        drawerLayout.closeDrawers();  // 关闭抽屉
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = null;
        switch (v.getId()) {
            case R.id.nav_home:// 首页
                // Tapping the page that is already shown does nothing.
                if (selectedIndex != 0) {
                    transaction = fm.beginTransaction();
                    detachPage(selectedIndex, transaction);
                    homeFragment = (HomeFragment) fm.findFragmentByTag(HomeFragment.class.getSimpleName());
                    if (homeFragment == null) {
                        homeFragment = HomeFragment.newInstance();
                        transaction.add(homeFragment, homeFragment.getFragmentTag());
                    } else {
                        transaction.show(homeFragment);
                    }
                    transaction.commit();
                    selectedIndex = 0;

                    // 然后在回退栈中依次 pop 出去
                    int backCount = fm.getBackStackEntryCount();
                    if (backCount > 0) {
                        for (int i = 0; i < backCount; i++) {
                            fm.popBackStack();
                        }
                    }
                }
                break;
            case R.id.nav_settings: // 设置
                // Example: with selectedIndex 3, detachPage hides the feedback page, settings is
                // found by tag or created and pushed, and selectedIndex becomes 1.
                if (selectedIndex != 1) {
                    transaction = fm.beginTransaction();
                    detachPage(selectedIndex, transaction);
                    settingsFragment = (SettingsFragment) fm.findFragmentByTag(SettingsFragment.class.getSimpleName());
                    if (settingsFragment == null) {
                        settingsFragment = SettingsFragment.newInstance();
                        transaction.add(R.id.frame_container, settingsFragment, settingsFragment.getFragmentTag());
                        // Pushing the transaction lets a back press or the home item pop this page
                        // off again.
                        transaction.addToBackStack(settingsFragment.getFragmentTag());
                    } else {
                        // An instance already held by the manager is shown again rather than added
                        // a second time.
                        transaction.show(settingsFragment);
                    }
                    transaction.commit();
                    selectedIndex = 1;
                }
                break;
            case R.id.nav_translate: // 问题反馈
                if (selectedIndex != 3) {
                    transaction = fm.beginTransaction();
                    detachPage(selectedIndex, transaction);
                    feedbackFragment = (FeedbackFragment) fm.findFragmentByTag(FeedbackFragment.class.getSimpleName());
                    if (feedbackFragment == null) {
                        feedbackFragment = FeedbackFragment.newInstance();
                        transaction.add(R.id.frame_container, feedbackFragment, feedbackFragment.getFragmentTag());
                        transaction.addToBackStack(feedbackFragment.getFragmentTag());
                    } else {
                        transaction.show(feedbackFragment);
                    }
                    transaction.commit();
                    selectedIndex = 3;
                }
                break;
            case R.id.nav_ad:// 广告弹窗
                // This item and the rate, share and privacy items leave selectedIndex unchanged,
                // because they do not swap the page in the container.
                AdDialog adDialog = new AdDialog(context);
                adDialog.show();
                break;
            case R.id.nav_praise:// 好评
                EmailUtils.rateApp(context);
                break;
            case R.id.nav_share:// 分享
                // The Play Store link in the shared text is built from the running package name.
                EmailUtils.shareApp(context, "Flash Call reminds me of" +
                        " incoming calls,SMS,and notifications ,so I don't miss them！" +
                        "have a try! Get it:\nhttps://play.google.com/store/apps/details?id=" +
                        getPackageName());
                break;
            case R.id.nav_privacy:// 隐私政策
                // Opens the privacy page in a Custom Tab whose toolbar uses the primary colour and
                // shows no title.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
                builder.setShowTitle(false);
                CustomTabsIntent customTabsIntent = builder.build();
                Uri uri = Uri.parse("http://privacy.example/policy.html");
                customTabsIntent.launchUrl(context, uri);
                break;
            default:
                break;
        }
    }

    /**
     * 在事务中移出相应页码的fragment
     */
    private void detachPage(int index, FragmentTransaction transaction) {
        // Hides the fragment rather than removing it, so it keeps its state and the tag lookup in
        // onClick can show it again.
        BaseFragment fragment = null;
        switch (index) {
            case 0:
                fragment = homeFragment;
                break;
            case 1:
                fragment = settingsFragment;
                break;
            case 3:
                fragment = feedbackFragment;
                break;
        }

        // fragment stays null if that page was never created or the index has no case, and then
        // nothing is hidden.
        if (fragment != null) transaction.hide(fragment);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // Same "page" handling as setupView, for intents that reach this already running
            // instance.
            int page = intent.getIntExtra("page", 0);
            if (homeFragment != null) homeFragment.selectPage(page);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the receiver active only while the
        // activity is started.
        registerMusicReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterMusicReceiver();
    }

    private void registerMusicReceiver() {
        try {
            // Only broadcasts with this exact action reach musicReceiver.
            IntentFilter filter = new IntentFilter("com.quaratro.ldsg.float.music");
            registerReceiver(musicReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterMusicReceiver() {
        if (musicReceiver != null)
            unregisterReceiver(musicReceiver);
    }

    /**
     * 接收到广播之后，主页切换到第 3 页
     */
    BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // homeFragment can be null, for example after recreation before a home tap, and the
            // broadcast is then ignored.
            if (homeFragment != null)
                homeFragment.selectPage(3);
        }
    };
}
