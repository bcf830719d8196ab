/*
 * A TextView that sets the icon typeface and converts its initial text with StringUtils.toIconText
 * in each constructor, so text from XML shows as an icon; text set later is not converted here.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import app.util2.AccessibilityHelper
import app.util2.IconTypefaces
import app.util2.StringUtils

open class IconTextView : TextView {

    constructor(context: Context) : super(context) {
        applyIconTypeface()
        convertTextToIcon()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyIconTypeface()
        convertTextToIcon()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyIconTypeface()
        convertTextToIcon()
    }

    private fun applyIconTypeface() {
        typeface = IconTypefaces.loadIconTypeface(context)
    }

    private fun convertTextToIcon() {
        // アイコンを表現するテキストを生成
        text = StringUtils.toIconText(text.toString())
    }

    override fun onPopulateAccessibilityEvent(event: AccessibilityEvent?) {
        super.onPopulateAccessibilityEvent(event)
        event?.let {
            // TextView reports its accessibility class name as android.widget.TextView, so this
            // subclass matches; on a hover-enter it asks AccessibilityHelper to post focus to this
            // view after 100 ms.
            if (it.className == "android.widget.TextView" && it.eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                AccessibilityHelper.postFocusAfterDelay(context, this, 100L)
            }
        }
    }
}
