package util;

import android.util.Patterns;
import android.webkit.URLUtil;

public final class UrlValidator {
    private UrlValidator() {
    }

    /** An http or https URL of the web address form; null is invalid. */
    public static boolean isValid(String url) {
        return url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }
}
