/*
 * Loads the slogin result off the main thread. It posts the request to get a redirect Location and
 * returns the code when that location is an error. Otherwise it fetches the location with the
 * stored device cookie, saves the returned cookies and yields "success". The result is therefore
 * null, an error code or "success", and SloginLoaderCallbacks maps it to failure or success.
 */
package app.slogin;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.List;

import storage.AccountStorage;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import logging.AppLogger;

@SuppressLint("SetJavaScriptEnabled")
public class SloginLoader extends AsyncTaskLoader<String> {
    private static final String TAG = "d";
    private Context context;
    private String idToken;
    private String snonce;
    private String loginType;
    private String redirectUri;
    private String clientId;
    private String sdk;
    private SSOLoginTypeDetail detail;
    private int version;
    private String deviceId;

    public SloginLoader(Context context, String idToken, String snonce, String loginType, String redirectUri, String clientId, String sdk, SSOLoginTypeDetail detail, int version) {
        super(context);
        this.context = context;
        this.idToken = idToken;
        this.snonce = snonce;
        this.loginType = loginType;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.sdk = sdk;
        this.detail = detail;
        this.version = version;
        // The device cookie is read once, when the loader is built, not when the background load
        // runs.
        this.deviceId = AccountStorage.getCookie(context);
    }

    @Override
    public String loadInBackground() {
        AppLogger.debug(TAG, "Request slogin and reLogin.");
        SloginRequest sloginRequest = new SloginRequest(this.idToken, this.snonce, this.loginType, this.redirectUri, this.clientId, this.sdk, this.detail, this.version);
        String redirectLocation = null;
        try {
            redirectLocation = sloginRequest.requestRedirectLocation();
        } catch (IOException unused) {
            // A missing location is treated as a server error below.
        }
        // An IOException leaves redirectLocation null, and isErrorUrl counts an empty location as
        // an error, so extractCode logs server_error and returns null.
        if (sloginRequest.isErrorUrl(redirectLocation)) {
            return sloginRequest.extractCode(redirectLocation);
        }
        List<String> codes;
        try {
            codes = sloginRequest.requestCodes(redirectLocation, this.deviceId);
        } catch (IOException unused2) {
            return null;
        }
        // A null or empty cookie list yields null, which the callbacks treat as a failure with no
        // code.
        if (codes == null || codes.isEmpty()) {
            return null;
        }
        AccountStorage.saveCookies(this.context, codes);
        return "success";
    }

    @Override
    protected void onStartLoading() {
        // Without forceLoad, starting the loader would not run loadInBackground.
        forceLoad();
    }
}
