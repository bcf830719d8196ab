package linking;

import android.net.Uri;

import java.util.Map;

public final class UriUtils {
    private UriUtils() {
    }

    /** The parameters as an encoded query string, without the leading '?'. */
    public static String buildQuery(Map<String, String> query) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        String encoded = builder.build().getEncodedQuery();
        return encoded == null ? "" : encoded;
    }

    /** A link with a scheme, as a deep link must have; null or empty is invalid. */
    public static boolean isValid(String link) {
        return link != null && !link.isEmpty() && Uri.parse(link).getScheme() != null;
    }
}
