/*
 * Top-level screen with two pages, a FlashPagerFragment and a PreferenceFragment. A two-segment
 * tab bar kept in step with the pager switches between them, and the toolbar is handed to
 * MainActivity for its drawer toggle. The adapter keeps the flash page in flashFragment, so
 * selectPage can send a request either to the preference page or to a flash sub-page.
 */
package com.quaratro.ldsg.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.quaratro.ldsg.MainActivity;
import com.quaratro.ldsg.base.BaseFragment;
import com.quaratro.ldsg.free.R;

public class HomeFragment extends BaseFragment {

    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private FlashPagerFragment flashFragment;

    public static HomeFragment newInstance() {
        return new HomeFragment();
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
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((MainActivity) activity).setupDrawerToggle(toolbar);

        SegmentTabLayout segmentTabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.viewpager);

        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The labels must follow the adapter order, FLASH at 0 and PREFERENCE at 1, because tab
        // and pager positions are used interchangeably.
        segmentTabLayout.setTabData(new String[]{"FLASH", "PREFERENCE"});

        // The tab's onTabSelect moves the pager and the pager listener's onPageSelected moves the tab
        // back, keeping both in step.
        segmentTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabReselect(int position) {
            }

            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                segmentTabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public String getFragmentTag() {
        return HomeFragment.class.getSimpleName();
    }

    /**
     * For example, selectPage(2) shows the flash page and then moves its inner pager to position
     * 2, the Music sub-page. Both pager moves are skipped before the view exists.
     */
    public void selectPage(int page) {
        // page 4 is the preference tab, every other value selects a flash sub-page
        if (page == 4) {
            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }
        } else {
            if (viewPager != null) {
                viewPager.setCurrentItem(0);
            }
            // The sub-page move is skipped until the adapter has created flashFragment through
            // getItem(0).
            if (pagerAdapter != null && flashFragment != null) {
                flashFragment.setPage(page);
            }
        }
    }

    class HomePagerAdapter extends FragmentPagerAdapter {

        public int flashPage;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "FLASH";
                case 1:
                    return "PREFERENCE";
            }

            return super.getPageTitle(position);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // The flash fragment is created once per HomeFragment instance, starting on
                    // the page held in flashPage; later getItem calls return that same instance.
                    if (flashFragment == null) {
                        flashFragment = FlashPagerFragment.newInstance(flashPage);
                    }
                    return flashFragment;
                case 1:
                    // A new PreferenceFragment is built on each call for position 1; it is not
                    // cached like the flash page.
                    return PreferenceFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
