/*
 * Runs one login. startLogin makes sure a client ID is set, fetching app info first when none is,
 * then builds the authorization URI and opens it in an in-app browser when prompt is "none" or in
 * a WebView otherwise. On authorization success the code and ID token go to a TokenLoader, whose
 * result comes back through onTokenLoaded; that saves the tokens, clears the cache and reports a
 * redirect or a finish. Failure and completion both clear the listener and activity, so callbacks
 * after that reach no listener.
 */
package app.login;

import ai.SessionStore;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import ii.AuthUrlBuilder;
import ii.AuthWebViewHolder;
import ii.AuthorizationListener;
import ii.InAppBrowser;

import jp.co.weltalin.yconnect.YJLoginManager;
import jp.co.weltalin.yconnect.core.oidc.idtoken.IdTokenException;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.YJLoginException;
import jp.co.weltalin.yconnect.sso.api.authorization.AuthorizationResult;

import uh.RentRoute;

import wh.IdTokenParser;

import zh.AppLogger;
import zh.UserIdStore;

import ti.CacheCleaner;
import ji.TokenLoadListener;
import ji.TokenLoader;
import hi.AppInfoCallback;
import hi.AppInfoLoader;
import hi.SaveCallback;
import hi.SessionSaver;
import ei.AppInfo;
import di.NonceGenerator;

/**
 * ログイン画面の制御クラス
 *
 */
public class LoginController implements AuthorizationListener, TokenLoadListener {

    private static final String TAG = "p";

    private Context appContext;
    /**
     * Nulled on failure and on completion; openAuthUri and the token loader step need it, so they
     * must run before either.
     */
    private FragmentActivity fragmentActivity;
    private AuthWebViewHolder webViewHolder;
    /**
     * Exists only on the prompt "none" path, hence the null checks before close.
     */
    private InAppBrowser loginBrowser;

    /**
     * "none" takes the in-app browser and skips onAuthorized and onSuccess; any other value, null
     * included, takes the WebView.
     */
    private final String prompt;
    private final SSOLoginTypeDetail loginType;

    /**
     * Kept from onAuthorizationSuccess so saveToken and onLoginComplete can read the ID token and
     * service URL after the token arrives.
     */
    protected AuthorizationResult authResult;
    /**
     * Read when the URI is built, so set it before startLogin.
     */
    private String extraParam; // 追加パラメータ

    private LoginCallback listener;


    /**
     * コンストラクタ.
     *
     * @param fragmentActivity FragmentActivityインスタンス
     * @param listener         ログインコールバックリスナ
     * @param prompt           prompt値
     * @param loginType    ログインタイプ
     */
    public LoginController(
        final FragmentActivity fragmentActivity
        , final LoginCallback listener
        , final String prompt
        , final SSOLoginTypeDetail loginType) {
        this.fragmentActivity = fragmentActivity;
        this.appContext = fragmentActivity.getApplicationContext();
        this.listener = listener;
        this.prompt = prompt;
        this.loginType = loginType;
    }

    /**
     * Sends the error at most once, since the listener is nulled right after.
     */
    private void notifyFailure(final YJLoginException ex) {
        if (listener != null) {
            listener.onLoginError(ex);
        }
        listener = null;
        fragmentActivity = null;
    }

    /**
     * Parses the user ID from the ID token and stores both tokens under it before marking that
     * user current; a parse failure stores nothing and returns false, which onTokenLoaded reports
     * as save_token_error.
     */
    private boolean saveToken(final RentRoute at) {
        final SessionStore store = SessionStore.getInstance();
        final String idToken = authResult.getIdToken();
        final String uid;
        try {
            uid = new IdTokenParser(idToken).getUserId();
        } catch(IdTokenException ex) {
            AppLogger.warn(TAG, "error=" + ex.getMessage());
            return false;
        }

        UserIdStore.store(appContext, uid);

        store.storeAccessToken(appContext, uid, at);
        store.storeIdToken(appContext, uid, idToken);
        store.setCurrentUser(appContext, uid);

        return true;
    }

    @Override
    public void onAuthorizationSuccess(AuthorizationResult authResult) {
        AppLogger.debug(TAG, "Authorization success.");

        if (loginBrowser != null) {
            loginBrowser.close();
        }

        if (!"none".equals(this.prompt) && listener != null) {
            listener.onAuthorized();
        }

        this.authResult = authResult;

        final Bundle args = new Bundle();
        // A fresh nonce travels with the code and ID token to the loader.
        args.putString("nonce", NonceGenerator.create());
        args.putString("code", this.authResult.getCode());
        args.putString("id_token", this.authResult.getIdToken());

        // The loader receives this controller as its TokenLoadListener, so its result continues in
        // onTokenLoaded.
        TokenLoader loader = new TokenLoader(appContext, this);
        LoaderManager.c(fragmentActivity).d(0, args, loader);
    }

    @Override
    public void onAuthorizationFailure(String errorCode) {
        AppLogger.error(TAG, "Authorization failed. errorCode:" + errorCode);
        if (loginBrowser != null) {
            loginBrowser.close();
        }
        notifyFailure(new YJLoginException(errorCode, "failed to authorization."));
    }

    @Override
    public void onTokenLoaded(final RentRoute loginToken) {
        AppLogger.debug(TAG, "onGetTokenLoaderFinished.");

        // A null token stores nothing and reports get_token_error.
        if (loginToken == null) {
            notifyFailure(new YJLoginException("get_token_error", "failed to get token."));
            return;
        }

        if (!saveToken(loginToken)) {
            AppLogger.warn(TAG, "failed to save token.");
            notifyFailure(new YJLoginException("save_token_error", "failed to save token"));
            return;
        }

        // Runs only once the new tokens are saved.
        CacheCleaner.clear(appContext);

        onLoginComplete();
    }

    /**
     * ログインを開始する
     */
    public void startLogin() {
        // With an empty or null client ID the URI is built inside the fetch callback, so it uses
        // whatever ID the fetch set, or none.
        if (TextUtils.isEmpty(YJLoginManager.getInstance().getClientId())) {
            // clientIDが無ければ取得してからURLを作成してロード
            AppInfoLoader loader = new AppInfoLoader(appContext);
            loader.load(new AppInfoCallback() {
                @Override
                public void onAppInfo(AppInfo appInfo) {
                    if (appInfo != null && !TextUtils.isEmpty(appInfo.getId())) {
                        YJLoginManager.getInstance().setClientId(appInfo.getId());
                    }
                    // ここでID取れなくても認証画面は開く

                    final Uri authUri = AuthUrlBuilder.build(prompt, loginType, extraParam);
                    openAuthUri(authUri);
                }
            });
        } else {
            final Uri authUri = AuthUrlBuilder.build(prompt, loginType, extraParam);
            openAuthUri(authUri);
        }
    }

    /**
     * 認証画面を表示
     *
     * @param authUri 認証画面のURI
     */
    public void openAuthUri(Uri authUri) {
        if ("none".equals(prompt)) {
            loginBrowser = new InAppBrowser(this);
            loginBrowser.open(fragmentActivity, authUri);
        } else {
            if (listener != null) {
                listener.onSuccess();
            }
            // A new holder is made on each call; getWebView returns the latest one, and null
            // before this path has run.
            webViewHolder = new AuthWebViewHolder(fragmentActivity);
            webViewHolder.load(authUri, this);
        }
    }

    /**
     * WebViewインスタンスを取得する
     *
     * @return WebView
     */
    public WebView getWebView() {
        if (webViewHolder != null) {
            return webViewHolder.getWebView();
        }
        return null;
    }

    protected void onLoginComplete() {
        if (listener != null) {
            if (authResult != null && authResult.getServiceUrl() != null) {
                // リダイレクトURL指定があればリダイレクトイベントを起動
                listener.onRedirect(authResult.getServiceUrl());
            } else {
                // リダイレクト指定なしはログイン完了イベント起動
                listener.onFinish();
            }
        }

        // The saved record holds an empty first field, the client ID, the ID token and the current
        // user's ID as text, or an empty string when no user is current; the callback ignores the
        // outcome.
        AppInfo info = new AppInfo("", YJLoginManager.getInstance().getClientId(), authResult.getIdToken(),
            (SessionStore.getInstance().getCurrentYid(appContext) == null) ? "" : SessionStore.getInstance().getCurrentYid(appContext).toString());
        new SessionSaver(appContext).save(info, new SaveCallback() {
            @Override
            public void onSaved() {
                // Do nothing
            }
        });

        fragmentActivity = null;
        listener = null;
    }

    /**
     * 追加パラメータを設定する
     */
    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }
}
