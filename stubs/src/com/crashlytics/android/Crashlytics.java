// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics, Fabric repository, not on Maven Central).
// Crash reporting is remote only; this keeps nothing and sends nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
    }

    public static void log(String msg) {
    }

    public static void setString(String key, String value) {
    }

    public static void setInt(String key, int value) {
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        /**
         * The CrashlyticsCore given to core() is ignored here, while the real builder builds the
         * kit around it.
         */
        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
