/*
 * Builds and sends the two HTTP steps of an slogin. requestRedirectLocation posts the form from
 * buildParams to the endpoint chosen by version and returns the Location header. isErrorUrl then
 * sorts that location: extractCode reads the code from an error location and logs its
 * ErrorMessages text, while requestCodes fetches a good location with the device id header and
 * returns the client's cookies. SloginLoader calls them in that order.
 */
package app.slogin;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import jp.co.weltalin.yconnect.core.http.HttpHeaders;
import jp.co.weltalin.yconnect.core.http.HttpParameters;
import jp.co.weltalin.yconnect.core.http.HttpClient;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

import logging.AppLogger;

public class SloginRequest {
    private static final String TAG = "f";
    private String token;
    private String snonce;
    private String loginType;
    private String redirectUri;
    private String clientId;
    private String sdk;
    private SSOLoginTypeDetail detail;
    private int version;

    public SloginRequest(String token, String snonce, String loginType, String redirectUri, String clientId, String sdk, SSOLoginTypeDetail detail, int version) {
        this.token = token;
        this.snonce = snonce;
        this.loginType = loginType;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.sdk = sdk;
        this.detail = detail;
        this.version = version;
    }

    private HttpParameters buildParams() {
        HttpParameters httpParameters = new HttpParameters();
        httpParameters.put("token", this.token);
        httpParameters.put("snonce", this.snonce);
        httpParameters.put("login_type", this.loginType);
        httpParameters.put("client_id", this.clientId);
        // The sdk value gets "a" appended, so "x" is sent as "xa".
        httpParameters.put("sdk", this.sdk + "a");
        // detail must be non-null, since calling getValue() on null throws NullPointerException.
        httpParameters.put("login_type_detail", this.detail.getValue());
        // redirect_uri is sent only when non-empty; a null or "" URI leaves it out.
        if (!TextUtils.isEmpty(this.redirectUri)) {
            httpParameters.put("redirect_uri", this.redirectUri);
        }
        return httpParameters;
    }

    public List<String> requestCodes(String location, String deviceId) throws IOException {
        HttpClient client = new HttpClient();
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(deviceId);
        client.get(location, null, httpHeaders);
        return client.getCookies();
    }

    public String extractCode(String location) {
        // A null or empty location means the first step failed; it is logged as a server error and
        // yields no code.
        if (TextUtils.isEmpty(location)) {
            AppLogger.error(TAG, "error=server_error error_description=server_error.");
            return null;
        }
        Uri uri = Uri.parse(location);
        // For ".../slogin/error?code=1234" this returns "1234". A location without a code returns
        // null, and the log lookups then use the names ERROR_null and DESCRIPTION_null.
        String queryParameter = uri.getQueryParameter("code");
        AppLogger.error(TAG, "error=" + ErrorMessages.getError(queryParameter) + " error_description=" + ErrorMessages.getDescription(queryParameter));
        return queryParameter;
    }

    public boolean isErrorUrl(String location) {
        // Null or empty counts as an error, as do the absolute v1 error URL and the relative v2
        // error path.
        if (TextUtils.isEmpty(location) || location.startsWith("https://yjapp.auth.login.weltalin.co.jp/yconnect/v1/slogin_error") || location.startsWith("/yconnect/v2/slogin/error")) {
            return true;
        }
        return false;
    }

    public String requestRedirectLocation() throws IOException {
        HttpClient client = new HttpClient();
        client.post(getEndpoint(), buildParams(), null);
        return client.getResponseHeaders().get("Location");
    }

    private String getEndpoint() {
        // Version 1 selects the v1 endpoint; any other value, including 0, selects v2.
        if (this.version != 1) {
            return "https://yjapp.auth.login.weltalin.co.jp/yconnect/v2/slogin";
        }
        return "https://yjapp.auth.login.weltalin.co.jp/yconnect/v1/slogin";
    }
}
