/*
 * Stand-in (stubs/): Google Play services can't run on the JVM that hosts the app here (Robolectric), so a
 * GoogleApiClient could never connect. This Robolectric shadow of GoogleApiClient.Builder builds a client that
 * connects at once (the connection callbacks the caller added get onConnected), so calls made through it reach the
 * Play services APIs, which other stand-ins answer (ShadowGeofencingApi). Registered in
 * src/test/resources/robolectric.properties.
 */
package stubs.gms;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.google.android.gms.common.api.GoogleApiClient$Builder", isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {
    @RealObject private Object realBuilder;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        callbacks.add(listener);
        return (GoogleApiClient.Builder) realBuilder;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        // The listener is dropped, so no connection failure is ever reported.
        return (GoogleApiClient.Builder) realBuilder;
    }

    @Implementation
    protected GoogleApiClient build() {
        // Unlike the real build, this doesn't require an added API; added APIs and scopes play no
        // part.
        return new Client(callbacks);
    }

    /** A client that is connected as soon as it is asked to connect. */
    static class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) { this.callbacks = new ArrayList<>(callbacks); }

        @Override public void connect() {
            connected = true;
            // onConnected runs at once on the calling thread inside connect, where the real client
            // connects asynchronously.
            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected((Bundle) null);
        }
        @Override public ConnectionResult blockingConnect() { connect(); return ConnectionResult.RESULT_SUCCESS; }
        @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return blockingConnect(); }
        @Override public void disconnect() { connected = false; }
        @Override public void reconnect() { disconnect(); connect(); }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS); }
        @Override public void stopAutoManage(FragmentActivity activity) { }
        /**
         * Unlike the real client, a listener added while already connected gets no immediate
         * onConnected.
         */
        @Override public void registerConnectionCallbacks(ConnectionCallbacks listener) { callbacks.add(listener); }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) { return callbacks.contains(listener); }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks listener) { callbacks.remove(listener); }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }
}
