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
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        String string = bundle.getString("idToken");
        String string2 = bundle.getString("snonce");
        String string3 = bundle.getString("loginType");
        String string4 = bundle.getString("redirectUri");
        String string5 = bundle.getString("clientId");
        String string6 = bundle.getString("sdk");
        SSOLoginTypeDetail detail = (SSOLoginTypeDetail) bundle.get("loginTypeDetail");
        return new SloginLoader(this.context, string, string2, string3, string4, string5, string6, detail, bundle.getInt("version"));
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String str) {
        // Anything but "success", including null, goes to onLoginFailure unchanged, where
        // SloginFlow compares it with 11000.
        if (str == null || !str.equals("success")) {
            this.callback.onLoginFailure(str);
        } else {
            this.callback.onLoginSuccess();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }
}
