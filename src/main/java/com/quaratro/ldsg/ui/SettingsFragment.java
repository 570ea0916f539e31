/*
 * Shows two switches backed by AppSettings. The float switch needs overlay permission and starts
 * or stops FloatWindowService, while the boot switch is only saved. Both are restored from
 * settings, which onCreate loads before onViewCreated reads them. Turning the float switch on
 * without permission sends the user to request it, and onActivityResult then sets the switch, the
 * saved flag and the service to match the actual permission.
 */
package com.quaratro.ldsg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.FloatWindowService;
import com.quaratro.ldsg.util.PermissionUtils;

public class SettingsFragment extends BaseFragment {
    private AppSettings settings;
    private SwitchCompat floatSwitch;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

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
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((MainActivity) activity).setupDrawerToggle(toolbar);
        floatSwitch = view.findViewById(R.id.sw_float);
        SwitchCompat bootSwitch = view.findViewById(R.id.sw_boot);
        // Restored before any listener is attached, so restoring does not write the values back.
        floatSwitch.setChecked(settings.isFloatEnabled());
        bootSwitch.setChecked(settings.isBootEnabled());
        floatSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled, so unchecked means the user just turned it off.
                // The flag is saved and the service stopped without any permission check.
                if (!floatSwitch.isChecked()) {
                    settings.setFloatEnabled(false);
                    activity.stopService(new Intent(activity, FloatWindowService.class));
                    return;
                }
                if (!PermissionUtils.hasOverlayPermission(activity)) {
                    // The switch stays off until onActivityResult with REQUEST_OVERLAY confirms
                    // overlay permission.
                    PermissionUtils.requestOverlayPermission(SettingsFragment.this);
                    floatSwitch.setChecked(false);
                } else {
                    // With permission held, the saved flag and the service follow the new switch
                    // state.
                    settings.setFloatEnabled(floatSwitch.isChecked());
                    if (floatSwitch.isChecked()) {
                        activity.startService(new Intent(activity, FloatWindowService.class));
                    } else {
                        activity.stopService(new Intent(activity, FloatWindowService.class));
                    }
                }
            }
        });
        // Every change of the boot switch is saved at once, with no service or permission
        // involved.
        bootSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setBootEnabled(isChecked);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionUtils.REQUEST_OVERLAY) {
            // Permission is read again instead of trusting resultCode. On denial, the switch, the
            // saved flag and the service are all turned off.
            if (PermissionUtils.hasOverlayPermission(activity)) {
                floatSwitch.setChecked(true);
                settings.setFloatEnabled(true);
                activity.startService(new Intent(activity, FloatWindowService.class));
            } else {
                floatSwitch.setChecked(false);
                settings.setFloatEnabled(false);
                activity.stopService(new Intent(activity, FloatWindowService.class));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public String getFragmentTag() {
        return SettingsFragment.class.getSimpleName();
    }

}
