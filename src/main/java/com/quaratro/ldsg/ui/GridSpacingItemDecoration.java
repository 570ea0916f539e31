/*
 * Adds spacing between grid items by adapter position: position 0 gets no offsets, odd positions
 * get side spacing on both sides, even ones only on the right, and positions above 2 also get top
 * spacing.
 */
package com.quaratro.ldsg.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int sideSpacing;
    private int topSpacing;

    public GridSpacingItemDecoration(int sideSpacing, int topSpacing) {
        this.sideSpacing = sideSpacing;
        this.topSpacing = topSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            return;
        }
        // For example, position 3 gets left, right and top spacing, and position 2 gets only right
        // spacing.
        if (position % 2 == 1) {
            outRect.left = sideSpacing;
            outRect.right = sideSpacing;
        } else {
            outRect.left = 0;
            outRect.right = sideSpacing;
        }
        if (position > 2) {
            outRect.top = topSpacing;
        }
    }
}
