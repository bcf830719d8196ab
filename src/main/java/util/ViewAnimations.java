package util;

import android.view.View;
import android.view.ViewGroup;

/**
 * View の配置の補助
 */
public final class ViewAnimations {
    private ViewAnimations() {
    }

    /**
     * Leaves offset pixels below the view, the room its slide-in animation starts from.
     */
    public static void setOffset(View view, int offset) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).bottomMargin = offset;
            view.setLayoutParams(params);
        }
    }
}
