/*
 * Connects the app's analytics calls to one shared MeasurementSdk, created on first use.
 * getInstance builds the singleton under a class lock and, when app.t() is true, also subscribes
 * to a_2 events that switch measurement on or off in the SDK. logEvent and setUserProperty forward
 * to the SDK only when every b_2 check passes, and drop the call silently otherwise.
 * registerListener keeps at most one handler per origin in a concurrent map.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.v2_2;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.f_2;
import com.google.firebase.d_2;

import events.EventSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import measurement.MeasurementSdk;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so that a thread reading a non-null value outside the lock also sees the fully
     * constructed object.
     */
    private static volatile AnalyticsConnector instance;
    final MeasurementSdk appMeasurement;
    /**
     * Keyed by origin. Values are the handler objects built in registerListener.
     */
    final Map<String, Object> listeners;

    AnalyticsConnectorImpl(MeasurementSdk measurementSdk) {
        Preconditions.checkNotNull(measurementSdk);
        this.appMeasurement = measurementSdk;
        this.listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(d_2 app, Context context, EventSubscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two racing threads from each building one.
        if (instance == null) {
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // When app.t() is false, there is no subscription and the bundle passed to the
                    // SDK stays empty.
                    if (app.t()) {
                        // Runnable::run runs the handler on the publishing thread. The handler
                        // takes the same class lock, so it waits for any construction in progress.
                        // checkNotNull throws if an event arrives while instance is still null.
                        subscriber.subscribe(com.google.firebase.a_2.class, Runnable::run, (event) -> {
                            boolean enabled = ((com.google.firebase.a_2) event.getPayload()).a;
                            synchronized(AnalyticsConnectorImpl.class) {
                                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).appMeasurement.setMeasurementEnabled(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.s());
                    }

                    instance = new AnalyticsConnectorImpl(v2_2.s(context, (String)null, (String)null, (String)null, bundle).p());
                }
            }
        }

        return instance;
    }

    @Override
    public void logEvent(String origin, String s, Bundle bundle) {
        // A null bundle becomes an empty one, so the checks and the SDK always receive a non-null
        // bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // If any check fails, the event is dropped with no error returned to the caller.
        if(!b_2.f(origin)){
            return;
        }

        if(!b_2.d(s,bundle)){
            return;
        }

        if(!b_2.c(origin, s, bundle)){
            return;
        }

        // b_2.b runs only after all three checks pass, just before the event is forwarded.
        b_2.b(origin, s, bundle);

        appMeasurement.logEvent(origin, s, bundle);
    }

    @Override
    public void setUserProperty(String origin, String s, Object object) {
        if(!b_2.f(origin)){
            return;
        }

        if(!b_2.g(origin,s)){
            return;
        }

        appMeasurement.setUserProperty(origin, s, object);
    }

    @Override
    public AnalyticsConnector.ListenerRegistration registerListener(String origin, AnalyticsListener listener) {
        Preconditions.checkNotNull(listener);
        // Returns null in three cases: the origin fails b_2.f, the origin already has a handler,
        // or the origin is not "fiam", "crash" or "clx".
        if (!b_2.f(origin)) {
            return null;
        } else if (this.isListenerRegistered(origin)) {
            return null;
        } else {
            MeasurementSdk sdk = this.appMeasurement;
            Object handler;
            // "fiam" gets a d_2 handler, while "crash" and "clx" both get an f_2 handler.
            if ("fiam".equals(origin)) {
                handler = new com.google.firebase.analytics.connector.internal.d_2(sdk, listener);
            } else if (!"crash".equals(origin) && !"clx".equals(origin)) {
                handler = null;
            } else {
                handler = new f_2(sdk, listener);
            }

            if (handler != null) {
                this.listeners.put(origin, handler);
                // The returned handle has no members, so nothing in it refers back to the stored
                // handler.
                return new AnalyticsConnector.ListenerRegistration() {
                };
            } else {
                return null;
            }
        }
    }

    /**
     * An empty origin always counts as unregistered. A null origin would throw at isEmpty, which
     * is why registerListener runs b_2.f first.
     */
    private final boolean isListenerRegistered(String s) {
        return !s.isEmpty() && this.listeners.containsKey(s) && this.listeners.get(s) != null;
    }
}
