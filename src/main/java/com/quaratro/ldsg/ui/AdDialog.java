/*
 * Shows a one-button dialog titled "Ad" whose message is the placement set earlier; the button
 * only dismisses it.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the ad service's dialog, which is not part of this build: a plain dialog that shows
 * its placement and closes. It grants nothing.
 */
public class AdDialog {
    private Context context;
    private String placement;

    public AdDialog(Context context) {
        this.context = context;
    }

    public void setPlacement(String placement) {
        // Must be called before show(), which reads the field when the dialog is built; if it was
        // never set, the message is null.
        this.placement = placement;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("Ad")
                .setMessage(placement)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
