/*
 * Removes the geofences registered with the stored PendingIntent through
 * GeofencingApi.removeGeofences. Outcomes are reported as in the ID-based variant: one Status then
 * completion on success, a StatusException otherwise.
 */
package pl.charmas.android.reactivelocation2.observables.geofence;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import io.reactivex.ObservableEmitter;

import pl.charmas.android.reactivelocation2.observables.ObservableContext;
import pl.charmas.android.reactivelocation2.observables.StatusException;

/**
 * Observable that removes geofences using PendingIntent
 */
class RemoveGeofencesByIntentObservable extends GeofenceRemovalObservable<Status> {

    /**
     * Matched against the PendingIntent used when the geofences were added.
     */
    private final PendingIntent pendingIntent;

    RemoveGeofencesByIntentObservable(ObservableContext apiClient, PendingIntent pendingIntent) {
        super(apiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected void doSubscribe(GoogleApiClient connectedApiClient, final ObservableEmitter<? super Status> emitter) {
        LocationServices.GeofencingApi.removeGeofences(connectedApiClient, pendingIntent)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Drops the callback result when the subscriber has already disposed.
                        if (emitter.isDisposed()) return;

                        // Success emits the Status once and completes, so the stream never stays
                        // open after the callback.
                        if (status.isSuccess()) {
                            emitter.onNext(status);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new StatusException(status));
                        }
                    }
                });
    }
}
