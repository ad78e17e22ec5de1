/*
 * Removes the geofences whose request IDs are in the stored list, using
 * GeofencingApi.removeGeofences, and turns the asynchronous Status into a single emission or a
 * StatusException error.
 */
package pl.charmas.android.reactivelocation2.observables.geofence;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import io.reactivex.ObservableEmitter;

import java.util.List;

import pl.charmas.android.reactivelocation2.observables.ObservableContext;
import pl.charmas.android.reactivelocation2.observables.StatusException;

/**
 * Observable that removes geofences using list of IDs
 */
class RemoveGeofencesByIdsObservable extends GeofenceRemovalObservable<Status> {

    /**
     * The list reference is kept as given and read only when doSubscribe runs, so caller changes
     * made before then affect which IDs are sent.
     */
    private final List<String> requestIds;

    RemoveGeofencesByIdsObservable(ObservableContext apiClient, List<String> requestIds) {
        super(apiClient);
        this.requestIds = requestIds;
    }


    @Override
    protected void doSubscribe(GoogleApiClient connectedApiClient, final ObservableEmitter<? super Status> emitter) {
        LocationServices.GeofencingApi.removeGeofences(connectedApiClient, requestIds)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // A result that arrives after disposal is ignored rather than sent to the
                        // emitter.
                        if (emitter.isDisposed()) return;

                        if (status.isSuccess()) {
                            emitter.onNext(status);
                            emitter.onComplete();
                        } else {
                            // A non-success Status is passed into a StatusException and becomes
                            // the stream's error, with no item emitted.
                            emitter.onError(new StatusException(status));
                        }
                    }
                });
    }
}
