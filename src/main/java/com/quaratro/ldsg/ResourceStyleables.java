package com.quaratro.ldsg;

import com.quaratro.ldsg.free.R;

/**
 * Styleables read by the app's custom views.
 */
public class ResourceStyleables {
    /**
     * DimImageView's one boolean attribute, showDim, at index 0.
     */
    public static final int[] dimImageViewAttrs = R.styleable.DimImageView;
}
