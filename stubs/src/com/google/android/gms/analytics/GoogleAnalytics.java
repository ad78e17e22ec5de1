// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics, Google Maven, not on Maven Central).
// Makes trackers that record nothing remotely.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static volatile GoogleAnalytics instance;

    private boolean dryRun;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (GoogleAnalytics.class) {
                if (instance == null) {
                    instance = new GoogleAnalytics();
                }
            }
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public Tracker newTracker(int configResId) {
        // The config resource is ignored, so this tracker gets no tracking ID; the real one reads
        // the ID from that XML resource.
        return new Tracker(null);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }
}
