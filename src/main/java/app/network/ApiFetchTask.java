/*
 * Runs one GET on an AsyncTask background thread and reports the outcome through a
 * DeferredLinkCallback. The callback first gets the chance to add to the parameter map, which then
 * becomes the query string. A response reaches onResponse on the UI thread. A false appendIdfa or
 * an IOException cancels the task instead, so onCancelled calls onError.
 */
package app.network;

import android.os.AsyncTask;

import approach.sdk.ApproachLogger;

import deferred.DeferredLinkAccessor;

import java.io.IOException;
import java.util.Map;

import linking.UriUtils;

public class ApiFetchTask extends AsyncTask<Void, Void, HttpResponse> {

    private String url;
    private Map<String, String> headers;
    private String token;
    private DeferredLinkAccessor.DeferredLinkCallback callback;

    /**
     * Set only when an IOException occurs. When appendIdfa returns false it stays null, so onError
     * then receives null.
     */
    private Exception exception;

    public ApiFetchTask(String url, Map<String, String> headers, String token, DeferredLinkAccessor.DeferredLinkCallback callback) {
        this.url = url;
        this.headers = headers;
        this.token = token;
        this.callback = callback;
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        try {
            boolean appendSucceed = callback.appendIdfa(headers);
            if (!appendSucceed) {
                cancel(true);
                return null;
            }

            String queryString = UriUtils.buildQuery(headers);

            // "?" is always appended, so url must not already carry a query.
            return HttpRequest.get(url + "?" + queryString, token);

        } catch (IOException e) {
            ApproachLogger.error("DeferredFetchAPIAsyncTask", "API request failed!");
            this.exception = e;
            cancel(true);
            return null;
        }
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        super.onPostExecute(httpResponse);
        callback.onResponse(httpResponse);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.onError(exception);
        ApproachLogger.debug("DeferredFetchAPIAsyncTask", "Request canceled.");
    }
}
