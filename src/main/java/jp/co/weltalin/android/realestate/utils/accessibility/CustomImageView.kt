/*
 * An ImageView whose accessibility delegate is replaced by the one from
 * AccessibilityHelper.getNonClickableDelegate(). Each of the three constructors applies it, so the
 * setting holds whether the view is created in code or inflated from layout XML.
 */
package jp.co.weltalin.android.realestate.utils.accessibility

import app.util2.AccessibilityHelper
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class CustomImageView : ImageView {

    constructor(context: Context?) : super(context) {
        setupAccessibility()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setupAccessibility()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        setupAccessibility()
    }

    private fun setupAccessibility() {
        accessibilityDelegate = AccessibilityHelper.getNonClickableDelegate()
    }

}
