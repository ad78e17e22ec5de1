/*
 * Registers geofences with the Play services GeofencingApi and reports the outcome as a one-shot
 * RxJava stream. create wraps a new instance in an Observable through the supplied
 * ObservableFactory. When the base class hands over a GoogleApiClient, onGoogleApiClientReady
 * calls addGeofences with the stored request and PendingIntent and waits for the asynchronous
 * Status. A successful Status is emitted once, followed by completion; a failed Status becomes a
 * StatusException error.
 */
package pl.charmas.android.reactivelocation2.observables.geofence;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import pl.charmas.android.reactivelocation2.observables.ObservableContext;
import pl.charmas.android.reactivelocation2.observables.BaseLocationObservableOnSubscribe;
import pl.charmas.android.reactivelocation2.observables.ObservableFactory;
import pl.charmas.android.reactivelocation2.observables.StatusException;

/**
 * Observable that can set geofences
 * <p>
 * This observable will emit only one status or exception and will not stay subscribed
 */
public class AddGeofencesObservable extends BaseLocationObservableOnSubscribe<Status> {

    /**
     * The request and the intent are only stored here; nothing is sent to Play services until
     * onGoogleApiClientReady runs.
     */
    public static Observable<Status> create(
            final ObservableContext apiClient,
            final ObservableFactory observableCreator,
            final GeofencingRequest geofencingRequest,
            final PendingIntent pendingIntent
    ) {
        return observableCreator.createObservable(new AddGeofencesObservable(apiClient, geofencingRequest, pendingIntent));
    }

    private final GeofencingRequest geofencingRequest;
    private final PendingIntent pendingIntent;

    private AddGeofencesObservable(
            ObservableContext apiClient,
            GeofencingRequest geofencingRequest,
            PendingIntent pendingIntent
    ) {
        super(apiClient);
        this.geofencingRequest = geofencingRequest;
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected void onGoogleApiClientReady(GoogleApiClient connectedApiClient, final ObservableEmitter<? super Status> emitter) {
        LocationServices.GeofencingApi.addGeofences(
                connectedApiClient, geofencingRequest, pendingIntent)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // If the subscriber disposed while the call was pending, the result is
                        // dropped, so no event reaches a disposed emitter.
                        if (emitter.isDisposed()) return;

                        if (status.isSuccess()) {
                            // onNext followed by onComplete yields exactly one item; the error
                            // branch emits no item before failing.
                            emitter.onNext(status);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new StatusException(status));
                        }
                    }
                });
    }
}
