/*
 * Lazily builds one default HttpClient on the first getInstance call and returns that same
 * instance on every later call.
 */
package sdk.config;

import http.HttpClient;

public final class ConfigHolder {

    private static HttpClient httpClient;

    public static HttpClient getInstance() {
        if (httpClient == null) {
            httpClient = new HttpClient.HttpClientBuilder()
                    .build();
        }
        return httpClient;
    }
}
