// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (+ Builder,
// ConnectionCallbacks, OnConnectionFailedListener). A connection succeeds once the user has signed in
// through SignInStandInActivity (the resolution of the failed connection); callbacks arrive on the
// main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInStandInActivity;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            // This builds even when no API was added; Play services' build() throws
            // IllegalArgumentException when addApi was never called.
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final String description;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        description = "apis=" + builder.apis + " scopes=" + builder.scopes;
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /** Stand-in plumbing (the Drive stand-in finds its storage through the client's context). */
    public Context getContext() {
        return context;
    }

    /** Connects in the background; onConnected or onConnectionFailed follows on the main looper. */
    public void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting)
                    return; // disconnected meanwhile
                deliver(attempt());
            }
        });
    }

    /** Connects on the calling thread; the callbacks still follow on the main looper. */
    public ConnectionResult blockingConnect() {
        // There is no thread check here; Play services throws IllegalStateException when
        // blockingConnect is called on the UI thread.
        if (connected)
            return new ConnectionResult(ConnectionResult.SUCCESS, null);
        final ConnectionResult result = attempt();
        connecting = false;
        connected = result.getErrorCode() == ConnectionResult.SUCCESS;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(result);
            }
        });
        return result;
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Forgets the signed-in account and connects again (which then fails until the user signs in). */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        // This runs whether or not the client is connected and reports success at once; Play
        // services throws IllegalStateException when the client is not connected yet.
        SignInStandInActivity.forgetAccount(context);
        Log.i(TAG, "account cleared, reconnecting");
        disconnect();
        connect();
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    private ConnectionResult attempt() {
        String account = SignInStandInActivity.getAccount(context);
        if (account != null)
            return new ConnectionResult(ConnectionResult.SUCCESS, null);
        return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, SignInStandInActivity.resolutionIntent(context));
    }

    private void deliver(ConnectionResult result) {
        connecting = false;
        connected = result.getErrorCode() == ConnectionResult.SUCCESS;
        notifyListeners(result);
    }

    private void notifyListeners(ConnectionResult result) {
        Log.i(TAG, "connection " + (result.getErrorCode() == ConnectionResult.SUCCESS ? "succeeded" : "failed: " + result) + " (" + description + ")");
        if (result.getErrorCode() == ConnectionResult.SUCCESS) {
            for (ConnectionCallbacks callback : callbacks)
                callback.onConnected(null);
        } else {
            for (OnConnectionFailedListener listener : failedListeners)
                listener.onConnectionFailed(result);
        }
    }
}
