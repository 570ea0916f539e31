/*
 * Lets the user set up notification flashing. A header holds an enable switch, three seek bars,
 * and preview and done buttons, and below it sits a grid of installed apps that AppLoader loads
 * and AppListAdapter lets the user check. Turning on the switch or checking an app needs
 * notification-listener permission: with it, the enabled flag is saved and NotificationService
 * starts; without it, a rationale dialog leads to the permission screen, and onActivityResult
 * brings the switch, the flag and the service in line with the result. Seek-bar values are saved
 * when a touch ends, and leaving the screen stops BaseFlashService.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.bean.AppInfo;
import com.quaratro.ldsg.bean.FlashData;
import com.quaratro.ldsg.data.AppLoader;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.NotificationService;
import com.quaratro.ldsg.util.DimensionUtils;
import com.quaratro.ldsg.util.PermissionUtils;

import java.util.List;
import java.util.Locale;

public class NotificationFragment extends BaseFragment {
    private AppListAdapter appAdapter;
    private AppSettings settings;
    private SwitchCompat notificationSwitch;
    /**
     * The bars hold the on time and off time in milliseconds and a repeat count, matching the
     * labels they drive.
     */
    private AppCompatSeekBar onTimeBar;
    private AppCompatSeekBar offTimeBar;
    private AppCompatSeekBar timesBar;
    private TextView onTimeText;
    private TextView offTimeText;
    private TextView timesText;
    private ProgressBar progressBar;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    protected void onInvisible() {
        // Stops BaseFlashService when the screen is left, so flashing started here does not
        // outlast it. The null check covers calls made while no activity is attached.
        if (activity != null) {
            Intent flashService = new Intent(activity, BaseFlashService.class);
            activity.stopService(flashService);
        }
    }

    private void loadApps() {
        // The callback touches the adapter and the progress bar, so loadApps runs last in
        // onViewCreated, after both exist. If the adapter is null, the progress bar stays visible.
        AppLoader appLoader = new AppLoader(activity, new AppLoader.AppLoadCallback() {
            @Override
            public void onAppsLoaded(List<AppInfo> appList) {
                if (appAdapter != null) {
                    appAdapter.setApps(appList);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        appLoader.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Available before onViewCreated, which reads the saved flash data and installs listeners
        // that write through it.
        settings = AppSettings.getInstance(activity.getApplication());
    }

    private void showNotificationRationale(Context context) {
        // It cannot be cancelled, so the user must choose. Cancel leaves the switch off. OK
        // requests listener access, and onActivityResult handles REQUEST_NOTIFICATION_LISTENER.
        new AlertDialog.Builder(context)
                .setMessage(R.string.rationale_notification)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                notificationSwitch.setChecked(false);
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PermissionUtils.requestNotificationListenerPermission(NotificationFragment.this);
                                dialog.dismiss();
                            }
                        })
                .setCancelable(false)
                .create().show();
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
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Two columns. The adapter's span lookup lets the header fill both.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Adds the 8 dp spacing only when no decoration is present, so it is never stacked twice
        // on the same RecyclerView.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(DimensionUtils.dpToPx(activity, 8.0F), DimensionUtils.dpToPx(activity, 8.0F)));
        }
        appAdapter = new AppListAdapter(activity);
        // Checking an app while permission is held also turns on the global switch, saves the
        // enabled flag and starts NotificationService. Without permission, the rationale dialog
        // opens instead.
        appAdapter.setCheckListener(new AppListAdapter.CheckListener() {
            @Override
            public void onChecked() {
                settings.setNotificationEnabled(true);
                notificationSwitch.setChecked(true);
                activity.startService(new Intent(activity, NotificationService.class));
            }

            @Override
            public void showPermissionHint() {
                showNotificationRationale(activity);
            }

            @Override
            public boolean hasPermission() {
                return PermissionUtils.hasNotificationListenerPermission(activity);
            }
        });
        recyclerView.setAdapter(appAdapter);
        // Inflated with the RecyclerView as parent only for layout params and left unattached. The
        // adapter places it at position 0.
        View headerView = LayoutInflater.from(activity).inflate(R.layout.notification_header, recyclerView, false);
        onTimeBar = headerView.findViewById(R.id.seek_notification_on);
        offTimeBar = headerView.findViewById(R.id.seek_notification_off);
        timesBar = headerView.findViewById(R.id.seek_notification_times);
        notificationSwitch = headerView.findViewById(R.id.sw_notification);
        onTimeText = headerView.findViewById(R.id.tv_notification_on_frequency);
        offTimeText = headerView.findViewById(R.id.tv_notification_off_frequency);
        timesText = headerView.findViewById(R.id.tv_notification_off_times);
        progressBar = headerView.findViewById(R.id.progress);
        // This makes the rows appear, since the adapter counts no items until a header is set.
        appAdapter.setHeaderView(headerView);
        FlashData flashData = settings.getNotifyFlashData();
        // Restoring runs before the seek-bar listeners are set, so setProgress fires none of them
        // and nothing is written back. bindFlashData sets the labels itself for that reason.
        bindFlashData(flashData);
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SwitchCompat has already toggled when the click arrives, so an unchecked state
                // means the user just turned it off.
                if (!notificationSwitch.isChecked()) {
                    activity.stopService(new Intent(activity, NotificationService.class));
                    settings.setNotificationEnabled(false);
                } else {
                    if (PermissionUtils.hasNotificationListenerPermission(activity)) {
                        settings.setNotificationEnabled(true);
                        activity.startService(new Intent(activity, NotificationService.class));
                    } else {
                        showNotificationRationale(activity);
                        // The switch goes straight back off. It turns on only if onActivityResult
                        // later finds permission granted.
                        notificationSwitch.setChecked(false);
                    }
                }
            }
        });
        onTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb live, e.g. progress 150 shows 150ms. The value is
                // saved only when the touch ends.
                onTimeText.setText(String.format(Locale.getDefault(), "%dms", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settings.setNotifyOnTime(seekBar.getProgress());
            }
        });
        offTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                offTimeText.setText(String.format(Locale.getDefault(), "%dms", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settings.setNotifyOffTime(seekBar.getProgress());
            }
        });
        timesBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timesText.setText(String.format(Locale.getDefault(), "%d times", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved on release, like the other two bars.
                settings.setNotifyTimes(seekBar.getProgress());
            }
        });
        final TextView previewView = headerView.findViewById(R.id.tv_flash_preview);
        TextView doneView = headerView.findViewById(R.id.tv_flash_done);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview uses the bars' current positions, whether saved or not, and the returned
                // flag becomes the button's selected state. It assumes the host is MainActivity.
                boolean selected = ((MainActivity) activity).dispatchModeTapTimed(onTimeBar.getProgress(), offTimeBar.getProgress(), timesBar.getProgress());
                previewView.setSelected(selected);
            }
        });
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only confirms, since each bar has already saved its value when its touch ended.
                Toast.makeText(activity, "Successfully", Toast.LENGTH_SHORT).show();
            }
        });
        loadApps();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Permission is read again instead of being taken from resultCode. The switch, the saved
        // flag and the service are then set to match it.
        if (requestCode == PermissionUtils.REQUEST_NOTIFICATION_LISTENER) {
            if (PermissionUtils.hasNotificationListenerPermission(activity)) {
                notificationSwitch.setChecked(true);
                settings.setNotificationEnabled(true);
                activity.startService(new Intent(activity, NotificationService.class));
            } else {
                notificationSwitch.setChecked(false);
                settings.setNotificationEnabled(false);
            }
        }
    }

    private void bindFlashData(FlashData flashData) {
        // With null data the widgets keep their layout defaults.
        if (flashData != null) {
            notificationSwitch.setChecked(flashData.isOpen());
            onTimeBar.setProgress(flashData.getOnTime());
            offTimeBar.setProgress(flashData.getOffTime());
            timesBar.setProgress(flashData.getTimes());
            onTimeText.setText(String.format(Locale.getDefault(), "%dms", flashData.getOnTime()));
            offTimeText.setText(String.format(Locale.getDefault(), "%dms", flashData.getOffTime()));
            timesText.setText(String.format(Locale.getDefault(), "%d times", flashData.getTimes()));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    public String getFragmentTag() {
        return NotificationFragment.class.getSimpleName();
    }
}
