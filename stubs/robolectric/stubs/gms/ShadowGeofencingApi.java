/*
 * Stand-in (stubs/): the geofencing service of Google Play services (LocationServices.GeofencingApi, whose
 * implementation class in play-services-location 16.0.0 is com.google.android.gms.internal.location.zzaf), which
 * can't run on the JVM that hosts the app here (Robolectric). This Robolectric shadow keeps the geofences the app
 * adds (with the PendingIntent given for them) and removes, and enter(...) delivers an entry into one of them to
 * its PendingIntent as the device would (transition extra; no geofence list). Registered in
 * src/test/resources/robolectric.properties.
 */
package stubs.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.google.android.gms.internal.location.zzaf", isInAndroidSdk = false)
public class ShadowGeofencingApi {
    /** The geofences now registered, by request id. */
    public static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    @Implementation
    protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                // Geofences here only sit in the map: no location is watched, so an entry happens
                // only when enter is called.
                geofences.put(geofence.getRequestId(), geofence);
                intents.put(geofence.getRequestId(), intent);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        synchronized (geofences) {
            for (String id : intents.keySet().toArray(new String[0])) {
                if (intents.get(id).equals(intent)) {
                    intents.remove(id);
                    geofences.remove(id);
                }
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        synchronized (geofences) {
            for (String id : requestIds) {
                intents.remove(id);
                geofences.remove(id);
            }
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /** The device enters the geofence: its PendingIntent is sent with the transition. */
    public static void enter(Context context, String requestId) throws PendingIntent.CanceledException {
        PendingIntent intent;
        synchronized (geofences) {
            intent = intents.get(requestId);
        }
        intent.send(context, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER));
    }

    @Resetter
    public static void reset() {
        synchronized (geofences) {
            geofences.clear();
            intents.clear();
        }
    }
}
