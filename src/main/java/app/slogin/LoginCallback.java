/*
 * Listener through which the login flow reports success or failure.
 */
package app.slogin;

import java.util.EventListener;

public interface LoginCallback extends EventListener {
    void onLoginFailure(String errorCode);
    void onLoginSuccess();
}
