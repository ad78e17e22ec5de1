// Stand-in for Crashlytics core (com.crashlytics.sdk.android:crashlytics-core, Fabric repository, not on Maven Central).
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {
        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
