/*
 * Runs an slogin. login packs the id token, snonce, redirect URI, client id, sdk string, detail
 * and token version into a Bundle. It passes that Bundle, with loader id 1 and a
 * SloginLoaderCallbacks, to LoaderManager.d. The result comes back through this object's
 * onLoginSuccess or onLoginFailure, which forward it to the callback given to setCallback and then
 * clear it, so setCallback must come before the result arrives.
 */
package app.slogin;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;

import token.IdTokenParser;
import common.AppLogger;
import task.ContextTask;
import task.TaskCallback;

public class SloginFlow implements LoginCallback {
    private static final String TAG = "b";
    private LoginCallback callback;
    private Context context;

    public void login(FragmentActivity fragment, String str, String str2, SSOLoginTypeDetail detail) {
        // Only the application context is stored; it is handed to ContextTask later, when a
        // failure code is below 11000.
        this.context = fragment.getApplicationContext();
        YJLoginManager instance = YJLoginManager.getInstance();
        Bundle bundle = new Bundle();
        bundle.putString("idToken", str);
        bundle.putString("snonce", str2);
        // "suggest" is fixed here, and SloginRequest sends it as login_type.
        bundle.putString("loginType", "suggest");
        bundle.putString("redirectUri", instance.getRedirectUri());
        bundle.putString("clientId", instance.getClientId());
        bundle.putString("sdk", YJLoginManager.s());
        bundle.putSerializable("loginTypeDetail", detail);
        try {
            bundle.putInt("version", new IdTokenParser(str).getVersion());
        } catch (IdTokenException unused) {
            // This reports failure and clears the callback, and the loader below is not started.
            onLoginFailure(null);
            return;
        }
        LoaderManager.getInstance(fragment).d(1, bundle, new SloginLoaderCallbacks(fragment, this));
    }

    public void clearCallback() {
        this.callback = null;
    }

    @Override
    public void onLoginSuccess() {
        LoginCallback loginCallback = this.callback;
        if (loginCallback != null) {
            loginCallback.onLoginSuccess();
        }
        clearCallback();
    }

    public void setCallback(LoginCallback loginCallback) {
        this.callback = loginCallback;
    }

    @Override
    public void onLoginFailure(String str) {
        AppLogger.warn(TAG, "Slogin failed. errorCode:" + str);
        // A null code or "11000" reports failure at once, while "10500" takes the task path below.
        // A non-numeric code makes parseInt throw NumberFormatException. The registered callback
        // receives null on every path, never the code itself.
        if (str == null || Integer.parseInt(str) >= 11000) {
            if (this.callback != null) {
                this.callback.onLoginFailure(null);
                clearCallback();
                return;
            }
            return;
        }
        // Codes below 11000 run the task first and report the failure once it completes.
        new ContextTask(this.context).execute(new TaskCallback() {
            @Override
            public void onComplete() {
                // The callback is read again at completion, since it may have been cleared or
                // replaced while the task ran.
                if (SloginFlow.this.callback != null) {
                    SloginFlow.this.callback.onLoginFailure(null);
                    SloginFlow.this.clearCallback();
                }
            }
        });
    }
}
