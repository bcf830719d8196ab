package app.analytics;

import android.os.Bundle;

/**
 * Forwards events and user properties to measurement and lets a listener subscribe per origin.
 * registerListener reports failure by returning null rather than throwing, so callers must check
 * the result.
 */
public interface AnalyticsConnector {

    /**
     * Receives events forwarded from analytics.
     */
    interface AnalyticsListener {
        /**
         * @param type   the event type.
         * @param bundle the event parameters.
         */
        void onEvent(int type, Bundle bundle);
    }

    /**
     * Handle returned for a registered {@link AnalyticsListener}.
     */
    interface ListenerRegistration {
    }

    /**
     * Logs an event with the given parameters.
     *
     * @param origin
     * @param name
     * @param bundle event parameters.
     */
    void logEvent(String origin, String name, Bundle bundle);

    /**
     * Sets a user property.
     *
     * @param origin
     * @param name
     * @param value
     */
    void setUserProperty(String origin, String name, Object value);

    /**
     * Registers a listener for the given origin.
     *
     * @param origin   the origin to listen for.
     * @param listener the {@link AnalyticsListener} that will receive events.
     * @return a {@link ListenerRegistration} object, or {@code null} if registration failed.
     */
    ListenerRegistration registerListener(String origin, AnalyticsListener listener);
}
