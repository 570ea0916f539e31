/*
 * Shows a feedback screen whose toolbar is wired to the main activity's drawer toggle and whose
 * send icon starts a feedback email through EmailUtils.
 */
package com.quaratro.ldsg.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.free.R;
import com.quaratro.ldsg.util.EmailUtils;

public class FeedbackFragment extends BaseFragment {
    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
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
        view.findViewById(R.id.img_send_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap hands the host activity to EmailUtils.
                EmailUtils.sendFeedbackEmail(activity);
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_translate;
    }

    @Override
    public String getFragmentTag() {
        // Returns the simple class name, "FeedbackFragment", as this fragment's tag.
        return FeedbackFragment.class.getSimpleName();
    }

}
