/*
 * Abstract contract for fetching a deferred link with a callback, or for opening a fallback URL.
 */
package deferred;

import approach.sdk.UriCallback;

public abstract class DeferredLinkRequester
{
    public abstract void fetchDeferredLink(String app_identifier, Integer expire, String referrer, UriCallback call);
    public abstract void fetchFallbackLink(String fallback_url, String app_identifier, Integer expire);
}
