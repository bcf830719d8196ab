/*
 * Callback contract with a per-URI decision and a finish or error notification.
 */
package approach.sdk;

import android.net.Uri;

public interface UriCallback {
    boolean shouldOverrideUri(Uri uri);
    void onFinish();
    void onError(Exception ex);
}
