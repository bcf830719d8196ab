/*
 * Static checks of token expiry against a time: the stored access token against Clock.now, a given
 * token against Clock.now plus a 3600 leeway, and the stored ID token against a given response
 * time. Each comparison treats a remaining time of exactly zero as still valid.
 */
package app.login;

import android.content.Context;

import ai.SessionStore;

import uh.RentRoute;

import wh.IdTokenParser;

import zh.AppLogger;
import zh.Clock;

/**
 * Token有効期限ユーティリティクラス
 *
 */
public class TokenExpiry {

    private static final String TAG = "a0";

    /**
     * IDトークンの有効期限を取得する
     *
     * @param context Context
     * @return 有効期限。IDトークンが無い場合はnull
     */
    public static Long getIdTokenExpiry(final Context context) {
        IdTokenParser parseIdToken = SessionStore.getInstance().getIdToken(context);
        if(parseIdToken == null) {
            return null;
        }

        return parseIdToken.getExpiry();
    }

    /**
     * アクセストークンの有効期限が切れているか判定する.
     *
     * @param context Context
     */
    public static boolean isAccessTokenExpired(final Context context) {
        final RentRoute at = SessionStore.getInstance().loadAccessToken(context);
        // With no stored access token the answer is not expired, whereas isIdTokenExpired treats a
        // missing token as expired.
        if(at == null) {
            return false;
        }

        final long accessTokenExp = at.getExpiry();
        final long currentTime = Clock.now();
        AppLogger.debug(TAG, "accessTokenExp : " + accessTokenExp);
        AppLogger.debug(TAG, "currentTime : " + currentTime);
        // Example: expiry 1000 and now 1000 give 0, so not expired; now 1001 gives -1, so expired.
        if(accessTokenExp - currentTime >= 0) {
            AppLogger.error(TAG, "AccessToken is not expired.");
            return false;
        }
        else {
            AppLogger.error(TAG, "AccessToken is expired.");
            return true;
        }
    }

    /**
     * 3600の猶予を加えた現在時刻でアクセストークンの有効期限切れを判定する.
     */
    public static boolean isTokenExpiredAt(final RentRoute token) {
        // Expects a non-null token; the leeway moves now forward, so a token counts as expired
        // 3600 units early. Example: expiry 5000 and now 2000 give 5000 - 5600 = -600, expired;
        // now 1400 gives 0, still valid.
        final long currentTime = Clock.now();
        final long accessTokenExp = token.getExpiry();
        AppLogger.debug(TAG, "accessTokenExp : " + accessTokenExp);
        AppLogger.debug(TAG, "currentTime + EXPIRATION_LEEWAY: " + currentTime + "3600");

        if(accessTokenExp - (currentTime + 3600L) >= 0) {
            AppLogger.error(TAG, "AccessToken is not expired.");
            return false;
        }
        else {
            AppLogger.error(TAG, "AccessToken is expired.");
            return true;
        }
    }

    /**
     * IDトークンの有効期限が切れているか判定する.
     *
     * @param context Context
     * @param responseTime サーバレスポンス時刻
     */
    public static boolean isIdTokenExpired(final Context context, final long responseTime) {
        // Compares against the caller's response time, not the device clock; a missing ID token
        // counts as expired.
        final Long idTokenExp = getIdTokenExpiry(context);
        if(idTokenExp == null) {
            return true;
        }

        final long remainingTime = idTokenExp - responseTime;
        AppLogger.debug(TAG, "idToken_expiredTime : " + idTokenExp);
        AppLogger.debug(TAG, "responseTime : " + responseTime);
        if(remainingTime >= 0) {
            AppLogger.error(TAG, "IdToken is not expired.");
            return false;
        }
        else {
            AppLogger.error(TAG, "IdToken is expired.");
            return true;
        }
    }
}
