/*
 * A ViewPager that leaves horizontal drags to any nested ViewPager: reporting such a child as
 * scrollable stops this pager from intercepting the swipe, while other children get the default
 * check.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class EventViewPager extends ViewPager {
    public EventViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v != this && v instanceof ViewPager) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
