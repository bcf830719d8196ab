/*
 * Gives empty bodies to most LoginEventListener callbacks so a subclass overrides only the events
 * it handles.
 */
package app.login;

import java.util.List;
import java.util.Map;

import jp.co.weltalin.yconnect.sso.IssueCookieError;
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail;
import jp.co.weltalin.yconnect.sso.SwitchAccountError;

import jp.co.weltalin.yconnect.core.ult.LinkData;

/**
 * Stays abstract because five interface methods have no body here: shouldOverrideRequest,
 * onAuthStart, onSessionEnd, onSsoLoginWithId and onSsoLoginType; every concrete subclass must
 * supply them, and the boolean one has no default answer.
 */
public abstract class LoginEventAdapter implements LoginEventListener {

    /**
     * The parameter name differs from the interface's, but the signature matches, so this still
     * overrides it.
     */
    @Override
    public void onLoginSuccess(SSOLoginTypeDetail fragmentAndBrowser) {
        // default no-op
    }

    @Override
    public void onLoginCancelled() {
        // default no-op
    }

    @Override
    public void onLoginFinished() {
        // default no-op
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // default no-op
    }

    @Override
    public void onIssueCookieError(IssueCookieError ex) {
        // default no-op
    }

    @Override
    public void onAuthEnd() {
        // default no-op
    }

    @Override
    public void onWebViewReady() {
        // default no-op.
    }

    @Override
    public void onAuthParams(final String url, final Map<String, String> params) {
        // default no-op.
    }

    @Override
    public void onSwitchAccountError(SwitchAccountError error) {
        // default no-op.
    }

    @Override
    public void onLogout() {
        // default no-op
    }

    @Override
    public void onAccountInfo(String uuid, String status, String displayName) {
        // default no-op
    }

    @Override
    public void onDialogCancel() {
        // default no-op
    }

    @Override
    public void onAccountsLoaded(Map<String, String> linkedAccounts, List<LinkData> latestSwitchableAccounts) {
        // default no-op
    }

}
