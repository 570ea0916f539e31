/*
 * Builds one implicit intent per action and starts it at once from the given context; the chooser,
 * store or mail app then takes over, and nothing comes back here.
 */
package com.quaratro.ldsg.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quaratro.ldsg.free.R;

/**
 * Rating, sharing and feedback, each handed to whatever app handles the intent.
 */
public class EmailUtils {

    /**
     * Opens this package's page in the store app.
     */
    public static void rateApp(Context context) {
        // Uses getPackageName(), so the link always points at the running app's own listing.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Offers the text to any app that accepts plain text, through the system chooser.
     */
    public static void shareApp(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser shows the app list every time instead of letting a default share target
        // take over.
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * Starts an e-mail to the feedback address with the app's name in the subject.
     */
    public static void sendFeedbackEmail(Activity activity) {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " Feedback");
        activity.startActivity(intent);
    }
}
