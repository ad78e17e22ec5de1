/*
 * Stand-in (stubs/): Google Play services belong to the device, and the JVM that hosts the app here (Robolectric)
 * has none, so GoogleApiAvailability would answer that they are missing. This Robolectric shadow answers that the
 * device has them (SUCCESS). Registered in src/test/resources/robolectric.properties.
 */
package stubs.gms;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.common.GoogleApiAvailability", isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, where the real class checks the installed Play services.
        return ConnectionResult.SUCCESS;
    }
}
