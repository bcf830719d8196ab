/*
 * Connects the loader manager to a LoginCallback. onCreateLoader rebuilds a SloginLoader from the
 * Bundle keys that SloginFlow.login writes, and onLoadFinished turns the loader's string into a
 * success or failure call.
 */
package app.slogin;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

public class SloginLoaderCallbacks implements LoaderManager.LoaderCallbacks<String> {
    private LoginCallback callback;
    private Context context;

    public SloginLoaderCallbacks(Context context, LoginCallback loginCallback) {
        this.context = context;
        this.callback = loginCallback;
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle bundle) {
        // Key names must match those that SloginFlow.login puts. An absent key yields null, or 0
        // for version, and 0 selects the v2 endpoint.
        String idToken = bundle.getString("idToken");
        String snonce = bundle.getString("snonce");
        String loginType = bundle.getString("loginType");
        String redirectUri = bundle.getString("redirectUri");
        String clientId = bundle.getString("clientId");
        String sdk = bundle.getString("sdk");
        SSOLoginTypeDetail detail = (SSOLoginTypeDetail) bundle.get("loginTypeDetail");
        return new SloginLoader(this.context, idToken, snonce, loginType, redirectUri, clientId, sdk, detail, bundle.getInt("version"));
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String result) {
        // Only the exact string "success" counts as success; null or an error code is passed on as
        // the failure code.
        if (result == null || !result.equals("success")) {
            this.callback.onLoginFailure(result);
        } else {
            this.callback.onLoginSuccess();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }
}
