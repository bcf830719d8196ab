/*
 * A process-wide singleton that holds the application context, a config built from properties, and
 * the deferred-link helpers. initialize fills these only while no context is set. Later calls,
 * including getInstance, return the same object unchanged, so their params are ignored.
 * fetchDeferredLink and setFallbackUrl read config and context, so initialize must run before
 * them. Both use the configured timeout when no expiry is given, and both hand the work to the
 * recorder along with the package name.
 */
package jp.co.weltalin.approach;

import android.content.Context;
import android.net.Uri;

import approach.sdk.ApproachConfig;
import approach.sdk.DefaultSmartSensorBridge;
import sdk.DeferredCallback;
import approach.sdk.UriCallback;

import deferred.BaseDeferredAccessor;
import deferred.DeferredLinkAccessor;
import deferred.DeferredLinkRequester;
import deferred.MapDeferredAccessor;

import java.util.Properties;

import util.UrlValidator;

/**
 * The ApproachManager class is main accessor of Approach SDK.
 */
public final class ApproachManager {

    /**
     * Created eagerly at class load; initialize fills its fields later.
     */
    private final static ApproachManager instance = new ApproachManager();
    private final static String className = instance.getClass().getName();
    private Context context;
    private ApproachConfig config;
    private DefaultSmartSensorBridge storage;

    BaseDeferredAccessor deferredSender;
    DeferredLinkRequester deferredRecorder;

    private ApproachManager() {
        context = null;
        config = null;
        deferredSender = null;
        storage = null;
        deferredRecorder = null;
    }

    /**
     * Returns an instance of the Approach.
     * @param context Context object.
     * @param params Configuration parameters.
     * @return An instance of the ApproachManager.
     */
    public static ApproachManager initialize(Context context, Properties params) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        // Only the application context is stored, so the long-lived singleton does not hold an
        // Activity passed in by the caller.
        Context applicationContext = context.getApplicationContext();

        // Only the first call with a non-null context sets the fields; params on later calls have
        // no effect.
        if (instance.context == null) {
            instance.context = applicationContext;
            instance.config = new ApproachConfig(params);
            instance.deferredSender = new MapDeferredAccessor(applicationContext);
            instance.deferredRecorder = new DeferredLinkAccessor(applicationContext);
            instance.storage = new DefaultSmartSensorBridge(applicationContext);
        }

        return instance;
    }

    /**
     * Requests the deferred link for this package; the configured timeout
     * is used when expire is null.
     */
    public void fetchDeferredLink(String deepLinkPrefix, Integer expire, UriCallback callback) {

        // A null callback becomes a no-op whose shouldOverrideUri returns true.
        if (callback == null) {
            callback = new UriCallback() {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public boolean shouldOverrideUri(Uri uri) {
                    return true;
                }

                @Override
                public void onFinish() {
                }
            };
        }

        if (expire == null) {
            // Example: expire null uses config.getTimeoutSeconds(); an explicit 0 is passed
            // through as 0.
            expire = config.getTimeoutSeconds();
        }

        deferredRecorder.fetchDeferredLink(context.getPackageName(), expire, deepLinkPrefix, callback);
    }

    /**
     * unimplemented feature.
     */
    protected DeferredCallback getCallback() {
        // Returns null in every case, so callers receive no callback.
        return null;
    }

    /**
     * Validates and registers the fallback url.
     */
    public void setFallbackUrl(String fallbackUrl, Integer expire) {
        // An invalid URL throws before any request is made.
        if (!UrlValidator.isValid(fallbackUrl)) {
            throw new IllegalArgumentException("fallbackUrl is invalid.");
        }

        if (expire == null) {
            expire = config.getTimeoutSeconds();
        }

        deferredRecorder.fetchFallbackLink(fallbackUrl, context.getPackageName(), expire);
    }

    public static ApproachManager getInstance(Context context) {
        // Passes null params, so if this is the first call, the config is built from null.
        return initialize(context, null);
    }

    public static ApproachConfig getConfig() {
        // Null until initialize has run.
        return instance.config;
    }

}
