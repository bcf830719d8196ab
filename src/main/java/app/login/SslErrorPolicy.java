/*
 * Answers no for every SSL error, whatever handler is passed.
 */
package app.login;

import android.webkit.SslErrorHandler;

public class SslErrorPolicy {

    public static boolean isSslErrorAllowed(SslErrorHandler handler) {
        return false;
    }

}
