/*
 * Shows the Call, Notification and Music flash screens as three pages of a ViewPager tied to a
 * sliding tab strip, which takes its labels from the adapter's page titles. The starting page
 * comes from the "page" argument set in newInstance and is applied once the view exists. setPage
 * moves the pager later and does nothing before the view is created.
 */
package com.quaratro.ldsg.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.flyco.tablayout.SlidingTabLayout;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.free.R;

public class FlashPagerFragment extends BaseFragment {

    private FlashPagerAdapter pagerAdapter;
    private EventViewPager viewPager;

    public static FlashPagerFragment newInstance(int page) {
        FlashPagerFragment fragment = new FlashPagerFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onInvisible() {

    }

    @Override
    protected void onVisible() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SlidingTabLayout slidingTabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.viewpager);

        pagerAdapter = new FlashPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // With three pages and a limit of 3, every page stays within the limit of whichever page
        // is current, so all three child fragments stay loaded while swiping.
        viewPager.setOffscreenPageLimit(3);
        slidingTabLayout.setViewPager(viewPager);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key reads as 0, the Call page; ViewPager clamps an out-of-range value to
            // the first or last page.
            int page = bundle.getInt("page");
            viewPager.setCurrentItem(page);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_flash;
    }

    @Override
    public String getFragmentTag() {
        return FlashPagerFragment.class.getSimpleName();
    }

    public void setPage(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position);
        }
    }

    class FlashPagerAdapter extends FragmentPagerAdapter {
        public FlashPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions here must match getItem and getCount: 0 is Call, 1 Notification, 2 Music.
            switch (position) {
                case 0:
                    return "Call";
                case 1:
                    return "Notification";
                case 2:
                    return "Music";
            }
            return super.getPageTitle(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment; FragmentPagerAdapter calls getItem only when the
            // child fragment manager holds no fragment for that position.
            switch (position) {
                case 0:
                    return CallFragment.newInstance();
                case 1:
                    return NotificationFragment.newInstance();
                case 2:
                    return MusicFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
