package linking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class DeepLinkLauncher {
    private DeepLinkLauncher() {
    }

    /** Opens the deep link in the app that handles it. */
    public static void launch(Uri uri, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the redirect URL that leads on to the fallback page in the browser. */
    public static void launchFallback(Uri uri, Context context) {
        launch(uri, context);
    }
}
