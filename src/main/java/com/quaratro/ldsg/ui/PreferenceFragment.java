/*
 * Binds four switches and two time labels to AppSettings: onCreate fetches the settings once the
 * host is attached, and onViewCreated fills each control from the stored value, then attaches
 * listeners that write every change straight back. The low-battery switch also starts or stops
 * LevelListenerService, and each time label opens a picker whose result is both shown and stored.
 */
package com.quaratro.ldsg.ui;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.LevelListenerService;

import java.util.Locale;

/**
 * The rules that BaseFlashService honours: skip during a call, skip while the screen is on,
 * low-battery mode backed by LevelListenerService, and a time limit with its start and end.
 */
public class PreferenceFragment extends BaseFragment {
    /**
     * Set in onCreate, which runs after onAttach has set activity and before onViewCreated reads
     * the settings.
     */
    private AppSettings settings;

    public static PreferenceFragment newInstance() {
        return new PreferenceFragment();
    }

    /**
     * The visibility hooks and initData do nothing here; all setup happens in onViewCreated.
     */
    @Override
    protected void onInvisible() {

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
        SwitchCompat skipCallSwitch = view.findViewById(R.id.sw_skip_call);
        SwitchCompat skipScreenSwitch = view.findViewById(R.id.sw_skip_screen);
        SwitchCompat lowBatterySwitch = view.findViewById(R.id.sw_low_battery);
        SwitchCompat timeLimitSwitch = view.findViewById(R.id.sw_time_limit);
        final TextView startText = view.findViewById(R.id.tv_time_start);
        final TextView endText = view.findViewById(R.id.tv_time_end);
        // Initial values are set before any listener exists, so they are not written back.
        skipCallSwitch.setChecked(settings.isSkipDuringCall());
        skipScreenSwitch.setChecked(settings.isSkipWhenScreenOn());
        lowBatterySwitch.setChecked(settings.isLowBatteryModeEnabled());
        timeLimitSwitch.setChecked(settings.isTimeLimitEnabled());
        startText.setText(settings.getTimeLimitStart());
        endText.setText(settings.getTimeLimitEnd());
        // Each switch listener writes its own key the moment it flips; the fragment keeps no copy
        // of the values.
        skipCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setSkipDuringCall(isChecked);
            }
        });
        skipScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setSkipWhenScreenOn(isChecked);
            }
        });
        lowBatterySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is stored before the service is touched, so the flag and the running
                // service change together; stopService on a service that is not running has no
                // effect.
                settings.setLowBatteryModeEnabled(isChecked);
                Intent levelService = new Intent(activity, LevelListenerService.class);
                if (isChecked) {
                    activity.startService(levelService);
                } else {
                    activity.stopService(levelService);
                }
            }
        });
        timeLimitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setTimeLimitEnabled(isChecked);
            }
        });
        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true marks the start label, so the pick is stored with setTimeLimitStart.
                pickTime(startText, true);
            }
        });
        endText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(endText, false);
            }
        });
    }

    /**
     * Opens a 24-hour picker at the shown time and stores the pick as "HH:mm".
     */
    private void pickTime(final TextView timeText, final boolean start) {
        // Seeds the picker from the label rather than from the settings: "07:00" splits into "07"
        // and "00", giving hour 7 and minute 0, and the label must keep this form for parseInt to
        // succeed.
        String[] parts = timeText.getText().toString().split(":");
        // The final true argument chooses a 24-hour picker, so hourOfDay runs from 0 to 23, as in
        // the stored text.
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Zero-padded with Locale.US so the stored text keeps ASCII digits; hour 7 and
                // minute 5 become "07:05", which pickTime can parse again next time.
                String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                timeText.setText(time);
                if (start) {
                    settings.setTimeLimitStart(time);
                } else {
                    settings.setTimeLimitEnd(time);
                }
            }
        }, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is already set here because onAttach runs before onCreate.
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_preference;
    }

    @Override
    public String getFragmentTag() {
        return PreferenceFragment.class.getSimpleName();
    }
}
