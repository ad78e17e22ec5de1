/*
 * Base class for the two geofence-removal streams and the entry point that creates them.
 * removeGeofences builds one that removes by PendingIntent, and removeGeofencesByIds builds one
 * that removes by request IDs; both wrap the instance through the given ObservableFactory. The
 * ready hook only forwards the client and emitter to doSubscribe, so each subclass chooses which
 * GeofencingApi call to make.
 */
package pl.charmas.android.reactivelocation2.observables.geofence;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.List;

import pl.charmas.android.reactivelocation2.observables.ObservableContext;
import pl.charmas.android.reactivelocation2.observables.BaseLocationObservableOnSubscribe;
import pl.charmas.android.reactivelocation2.observables.ObservableFactory;

/**
 * Geofence removal observable.
 * <p>
 * This observable will emit only one status or exception and will not stay subscribed
 */
public abstract class GeofenceRemovalObservable<T> extends BaseLocationObservableOnSubscribe<T> {

    public static Observable<Status> removeGeofences(
            final ObservableContext apiClient,
            final ObservableFactory observableCreator,
            final PendingIntent pendingIntent
    ) {
        return observableCreator.createObservable(new RemoveGeofencesByIntentObservable(apiClient, pendingIntent));
    }

    public static Observable<Status> removeGeofencesByIds(
            final ObservableContext apiClient,
            final ObservableFactory observableCreator,
            final List<String> geofenceIds
    ) {
        return observableCreator.createObservable(new RemoveGeofencesByIdsObservable(apiClient, geofenceIds));
    }

    /**
     * Package-private, so only classes in this package can extend it.
     */
    GeofenceRemovalObservable(ObservableContext apiClient) {
        super(apiClient);
    }

    @Override
    protected void onGoogleApiClientReady(GoogleApiClient connectedApiClient, ObservableEmitter<? super T> emitter) {
        doSubscribe(connectedApiClient, emitter);
    }

    /**
     * Both subclasses in this package end the stream with either one Status plus completion or a
     * single StatusException.
     */
    protected abstract void doSubscribe(GoogleApiClient connectedApiClient, ObservableEmitter<? super T> emitter);
}
