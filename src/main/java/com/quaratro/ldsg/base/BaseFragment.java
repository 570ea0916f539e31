/*
 * Gives every page the same shape: onAttach keeps the host as activity, onCreateView inflates the
 * layout without attaching it to the container and then calls initData, and the pager's visibility
 * hint is split into onVisible and onInvisible.
 */
package com.quaratro.ldsg.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Inflates getLayoutId() and reports pager visibility through onVisible() and onInvisible().
 * The pager can report visibility before attach, so activity may still be null there.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the fragment is hosted by an Activity.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // initData runs before the view is returned, so it cannot reach the new views through
        // getView().
        initData(savedInstanceState);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    protected abstract int getLayoutId();

    public abstract String getFragmentTag();

    protected abstract void onVisible();

    protected abstract void onInvisible();

    protected abstract void initData(Bundle savedInstanceState);
}
