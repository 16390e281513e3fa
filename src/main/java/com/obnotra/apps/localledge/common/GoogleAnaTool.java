/*
 * Wraps one shared Google Analytics tracker in static, synchronized methods. start opens a new
 * session, ending any running one first, and stop ends the session and clears the reference. The
 * tracking methods log and skip their work when the tracker is null. Otherwise each one records
 * its hit, and every one except trackReferrer then calls dispatch to send the pending hits right
 * away.
 */
package com.obnotra.apps.localledge.common;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnaTool {

    private final static String TAG = "GoogleAnaTool";
    private static GoogleAnalyticsTracker tracker = null;

    public static synchronized void start(Context context) {
        if (tracker != null) {
            stop(context);
        }
        final String sAccount = "UA-00000000-0"; // Google Analytics
                                                 // account
        tracker = GoogleAnalyticsTracker.getInstance();
        // A dispatch period of 0 turns off automatic sending, which is why the tracking methods
        // dispatch by hand.
        tracker.startNewSession(sAccount, 0, context);
    }

    public static synchronized void stop(Context context) {
        if (tracker != null) {
            // Stops the session through getInstance(), the same shared object that start stored in
            // tracker.
            GoogleAnalyticsTracker ins = GoogleAnalyticsTracker.getInstance();
            ins.stopSession();
            tracker = null;
        }
    }

    public static synchronized void trackPage(String page) {
        if (tracker == null) {
            Log.v(TAG, "Err Tracker is nulllll");
        } else {
            tracker.trackPageView(page);
            // Every call also records a fixed Clicks/Button event with value 0, whatever the page.
            tracker.trackEvent("Clicks", // Category
                    "Button", // Action
                    "High Road", // Label
                    0); // Value
            tracker.dispatch();
            Log.v(TAG, "Begin trackger page: " + page);
        }
    }

    public static synchronized void track(String page) {
        if (tracker == null) {
            Log.e(TAG, "instance is null");
        } else {
            tracker.trackPageView(page);
            tracker.dispatch();
            Log.v(TAG, page);
        }
    }

    /**
     * Tracks the root path "/"; if start has not been called, it logs an error instead.
     */
    public static void trackStarted() {
        track("/");
    }

    /**
     * @param Catelog
     *            (category)
     * @param acttion
     *            (clicks)
     * @param label
     *            (Button)
     * @param value
     *            (value)
     */
    public static synchronized void trackEvent(String Catelog, String acttion, String label, int value) {
        if (tracker == null) {
            Log.e(TAG, "instance is null");
        } else {
            tracker.trackEvent(Catelog, // Category
                    acttion, // Action
                    label, // Label
                    value); // Value
            tracker.dispatch();
        }
    }

    public static synchronized void trackReferrer(String sReferrer) {
        if (tracker == null) {
            Log.v(TAG, "Err Tracker REferrer is nulllll");
        } else {
            // No dispatch happens here; the referrer is only set on the tracker.
            tracker.setReferrer(sReferrer);
            Log.v(TAG, "Begin trackger Referrer: " + sReferrer);
        }
    }

}
