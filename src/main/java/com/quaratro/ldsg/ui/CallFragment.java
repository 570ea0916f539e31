/*
 * Lets the user switch call flashing on or off and tune its on and off durations in milliseconds,
 * saving each choice through the shared AppSettings instance fetched in onCreate. onViewCreated
 * fills the widgets from the stored call flash data, wires the listeners, then calls
 * makeCallPermission. That method either syncs the stored flag and CallListenerService to the
 * switch, or asks for the call permission. Permission results go to EasyPermissions, which calls
 * the grant and deny callbacks and reruns makeCallPermission after a grant; a permanent denial
 * opens the system settings dialog, and onActivityResult checks again on return.
 */
package com.quaratro.ldsg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.bean.FlashData;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.service.BaseFlashService;
import com.quaratro.ldsg.service.CallListenerService;
import com.quaratro.ldsg.util.PermissionUtils;

import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CallFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private SwitchCompat callSwitch;
    private AppCompatSeekBar onSeekBar, offSeekBar;
    private TextView offFrequencyText, onFrequencyText;
    private AppSettings settings;

    public static CallFragment newInstance() {
        return new CallFragment();
    }

    /**
     * Null data leaves every widget unchanged. Without the call permission the switch is forced
     * off and the stored flag is overwritten to false. The seek listeners are attached only after
     * this runs in onViewCreated, so the labels have to be written here directly.
     */
    private void updateView(FlashData data) {
        if (data != null) {
            if (PermissionUtils.hasCallPermission(activity)) {
                callSwitch.setChecked(data.isOpen());
            } else {
                callSwitch.setChecked(false);
                settings.setCallOpen(false);
            }
            onSeekBar.setProgress(data.getOnTime());
            offSeekBar.setProgress(data.getOffTime());
            onFrequencyText.setText(String.format(Locale.getDefault(), "%dms",data.getOnTime()));
            offFrequencyText.setText(String.format(Locale.getDefault(),"%dms",data.getOffTime()));
        }
    }

    @Override
    protected void onInvisible() {
        // The null check skips the stop when no host activity is set.
        if (activity != null) {
            activity.stopService(new Intent(activity, BaseFlashService.class));
        }
    }

    @Override
    protected void onVisible() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callSwitch = view.findViewById(R.id.sw_call);
        onSeekBar = view.findViewById(R.id.seek_call_on);
        offSeekBar = view.findViewById(R.id.seek_call_off);
        onFrequencyText = view.findViewById(R.id.tv_call_on_frequency);
        offFrequencyText = view.findViewById(R.id.tv_call_off_frequency);

        // Relies on settings having been assigned in onCreate.
        updateView(settings.getCallFlashData());

        // SwitchCompat flips its checked state before onClick runs, so makeCallPermission reads
        // the state the user just chose.
        callSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCallPermission();
            }
        });
        // The label follows every progress change, but the stored value is written only when a
        // drag ends, so setProgress calls made in code do not write settings.
        onSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onFrequencyText.setText(String.format("%sms", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settings.setCallOnTime(seekBar.getProgress());
            }
        });
        offSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                offFrequencyText.setText(String.format("%sms", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settings.setCallOffTime(seekBar.getProgress());
            }
        });
        TextView previewView = view.findViewById(R.id.tv_flash_preview);
        TextView doneView = view.findViewById(R.id.tv_flash_done);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the host to MainActivity and passes the current on and off durations; the
                // returned flag becomes the preview button's selected state.
                boolean selected = ((MainActivity) activity).dispatchModeTap(onSeekBar.getProgress(), offSeekBar.getProgress());
                previewView.setSelected(selected);
            }
        });
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "Successfully", Toast.LENGTH_SHORT).show();
            }
        });
        // Runs the permission check on each view creation: with permission held, the stored flag
        // and service are matched to the switch at once; without it a request is shown.
        makeCallPermission();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_call;
    }

    @Override
    public String getFragmentTag() {
        return CallFragment.class.getSimpleName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the AppSettingsDialog opened in onPermissionsDenied is handled. The
        // switch, stored flag and CallListenerService all follow whether permission is now held,
        // so granting it in system settings turns call flashing on.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            boolean hasPermission = PermissionUtils.hasCallPermission(activity);
            if (hasPermission) {
                callSwitch.setChecked(true);
                settings.setCallOpen(true);
                activity.startService(new Intent(activity, CallListenerService.class));
            } else {
                callSwitch.setChecked(false);
                settings.setCallOpen(false);
                activity.stopService(new Intent(activity, CallListenerService.class));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method that dereferences settings depends on this assignment.
        settings = AppSettings.getInstance(activity.getApplication());
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // EasyPermissions calls this before rerunning the annotated makeCallPermission, which then
        // stores the open flag and starts the service from this checked state.
        callSwitch.setChecked(true);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The click had already toggled the switch on, so it is reverted here. When the user has
        // chosen not to be asked again, the only path left is the system settings screen, whose
        // result comes back through onActivityResult.
        callSwitch.setChecked(false);
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * EasyPermissions re-runs this after a grant for REQUEST_CALL. With permission, the
     * setting and service follow the switch; without it only a request is made and nothing is
     * stored.
     */
    @AfterPermissionGranted(PermissionUtils.REQUEST_CALL)
    public void makeCallPermission() {
        if (PermissionUtils.hasCallPermission(activity)) {
            settings.setCallOpen(callSwitch.isChecked());
            if (callSwitch.isChecked()) {
                activity.startService(new Intent(activity, CallListenerService.class));
            } else {
                activity.stopService(new Intent(activity, CallListenerService.class));
            }
        } else {
            PermissionUtils.requestCallPermission(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which dispatches to onPermissionsGranted,
        // onPermissionsDenied and the method annotated with REQUEST_CALL.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
