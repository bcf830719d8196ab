/*
 * Declares the full set of login, account, WebView and loading events that a listener receives;
 * LoginEventAdapter supplies empty defaults for most of them.
 */
package app.login;

import java.util.EventListener;
import java.util.List;
import java.util.Map;

import jp.co.weltalin.yconnect.sso.IssueCookieError;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SwitchAccountError;

import jp.co.weltalin.yconnect.core.ult.LinkData;

/**
 * Extending the method-less EventListener marker only tags the type as a listener.
 */
public interface LoginEventListener extends EventListener {
    /**
     * The only member returning a value, so any implementation must choose an answer for each URL
     * and error flag.
     */
    boolean shouldOverrideRequest(String url, boolean isError);
    void onAuthStart();
    void onSessionEnd();
    void onLoginFinished();
    void onLogout();
    void onLoginCancelled();
    void onWebViewReady();
    void onDialogCancel();
    void onLoginSuccess(SSOLoginTypeDetail type);
    void onSsoLoginWithId(SSOLoginTypeDetail fragmentAndBrowser, String accountId);
    void onSsoLoginType(SSOLoginTypeDetail type);
    void onAuthEnd();
    void onAuthParams(String url, Map<String, String> params);
    void onLoadingChanged(boolean isLoading);
    void onIssueCookieError(IssueCookieError error);
    void onSwitchAccountError(SwitchAccountError error);
    void onAccountInfo(String uuid, String status, String displayName);
    void onAccountsLoaded(Map<String, String> accounts, List<LinkData> linkedAccounts);
}
