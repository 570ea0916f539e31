/*
 * Feeds a RecyclerView with one header view at position 0 followed by one row per AppInfo, each
 * row showing an app's name, icon and check state. Rows are counted only once a header is set, and
 * app index i is shown at adapter position i + 1. Tapping a row or its check box toggles the app
 * and saves it through AppSettings. Checking an unchecked app first asks the CheckListener for
 * permission, and when permission is missing it shows the hint and leaves the app unchecked. Under
 * a GridLayoutManager the header is made to span every column.
 */
package com.quaratro.ldsg.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaratro.ldsg.bean.AppInfo;
import com.quaratro.ldsg.config.AppSettings;
import com.quaratro.ldsg.free.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {

    /**
     * Set by setApps. Index i maps to adapter position i + 1 because the header takes position 0.
     */
    private List<AppInfo> appList;
    private LayoutInflater layoutInflater;
    private View headerView;
    private CheckListener checkListener;
    private AppSettings settings;

    public AppListAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);
        // The context must be an Activity, since it is cast to reach the Application for
        // AppSettings. Any other Context throws ClassCastException here.
        settings = AppSettings.getInstance(((Activity) context).getApplication());
    }

    @Override
    public int getItemCount() {
        // With no header the list reports zero items even if apps were set. With a header and 5
        // apps it reports 6.
        int count = 0;
        if (headerView != null) {
            count += 1;
            if (appList != null) {
                count += appList.size();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 is an app row. onCreateViewHolder picks the holder by
        // these values.
        if (isHeaderPosition(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            // The header spans the full row width.
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Each app row takes one span, so in a two-column grid two apps share a row.
                    return (isHeaderPosition(position)) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AppViewHolder) {
            // Subtract one to skip the header: position 3 reads appList index 2. Header holders
            // are not AppViewHolder and are left as created.
            final AppInfo appInfo = appList.get(position - 1);
            AppViewHolder appHolder = (AppViewHolder) holder;
            appHolder.nameText.setText(appInfo.getName());
            appHolder.iconView.setImageDrawable(appInfo.getIcon());
            appHolder.checkBox.setChecked(appInfo.isCheck());
            appHolder.checkBackground.setSelected(appInfo.isCheck());
            // Both tints share the same RGB. The checked one has the higher alpha (0x4C against
            // 0x19), so checked rows are more opaque.
            if (appInfo.isCheck()) {
                appHolder.groupView.setBackgroundColor(Color.parseColor("#4C5B19D0"));
            } else {
                appHolder.groupView.setBackgroundColor(Color.parseColor("#195B19D0"));
            }
            appHolder.groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the move from unchecked to checked needs the listener's permission
                    // check, and unchecking always goes through. Without a listener no check is
                    // made at all.
                    if (checkListener != null && !appInfo.isCheck()) {
                        if (!checkListener.hasPermission()) {
                            checkListener.showPermissionHint();
                            // The check box may already show the toggled state from its own click,
                            // so it and its background are forced back to unchecked before
                            // returning without saving.
                            appHolder.checkBox.setChecked(false);
                            appHolder.checkBackground.setSelected(false);
                            return;
                        } else {
                            checkListener.onChecked();
                        }
                    }
                    // Flip the state, redraw this row, then persist the new state keyed by name
                    // and package.
                    appInfo.setCheck(!appInfo.isCheck());
                    notifyItemChanged(position);
                    settings.setAppChecked(appInfo.getName(), appInfo.getPackageName(), appInfo.isCheck());
                }
            });
            // Same logic as the row click, so tapping either the row or the box has the same
            // effect.
            appHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkListener != null && !appInfo.isCheck()) {
                        if (!checkListener.hasPermission()) {
                            checkListener.showPermissionHint();
                            appHolder.checkBox.setChecked(false);
                            appHolder.checkBackground.setSelected(false);
                            return;
                        } else {
                            checkListener.onChecked();
                        }
                    }
                    appInfo.setCheck(!appInfo.isCheck());
                    notifyItemChanged(position);
                    settings.setAppChecked(appInfo.getName(), appInfo.getPackageName(), appInfo.isCheck());
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new HeaderViewHolder(headerView);
        }
        return new AppViewHolder(layoutInflater.inflate(R.layout.item_notification_app, parent, false));
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Announces the header plus any apps already set, e.g. 1 + 4 = 5 rows inserted from
        // position 0.
        notifyItemRangeInserted(0, getItemCount());
    }

    public boolean isHeaderPosition(int position) {
        return position == 0;
    }

    public void setApps(List<AppInfo> apps) {
        this.appList = apps;
        notifyDataSetChanged();
    }

    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Consulted only when an unchecked app is tapped. hasPermission decides the outcome:
     * showPermissionHint runs when it is false, and onChecked runs before the app is marked
     * checked.
     */
    public interface CheckListener {
        void onChecked();

        void showPermissionHint();

        boolean hasPermission();
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AppViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private ImageView iconView;
        private CheckBox checkBox;
        private View groupView;
        private FrameLayout checkBackground;

        public AppViewHolder(View itemView) {
            super(itemView);
            groupView = itemView.findViewById(R.id.view_group);
            nameText = itemView.findViewById(R.id.tv_app_name);
            iconView = itemView.findViewById(R.id.img_app_icon);
            checkBox = itemView.findViewById(R.id.check_app);
            checkBackground = itemView.findViewById(R.id.check_bg);
        }
    }
}
