/*
 * tint mutates the drawable first, so the colour does not spread to other drawables that share its
 * loaded state.
 */
package util;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable に色を付けます。
 */
public final class TintUtils {
    private TintUtils() {
    }

    public static void tint(Drawable drawable, int color) {
        DrawableCompat.setTint(drawable.mutate(), color);
    }
}
