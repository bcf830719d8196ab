/*
 * Static helpers that act only while the accessibility manager reports both accessibility and
 * touch exploration enabled. Each focus move and announcement first calls
 * isTouchExplorationActive, which fetches the AccessibilityManager from the given context. Other
 * helpers build or attach delegates that rewrite the node info a view reports: a role description
 * from a MediaKind, a Button class name, or a node with its click action removed. Nothing is kept
 * between calls, and the manager is looked up again every time.
 */
package app.util2

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.endpoints.MediaKind

class AccessibilityHelper {

    companion object {

        private fun getAccessibilityManager(
            context: Context
        ): AccessibilityManager? {
            // The safe cast yields null if the lookup returns null or some other type, so callers
            // must handle a missing manager.
            return context.getSystemService(
                Context.ACCESSIBILITY_SERVICE
            ) as? AccessibilityManager
        }

        fun isTouchExplorationActive(
            context: Context
        ): Boolean {

            // With no manager there is nothing to query, so the helper reports touch exploration
            // as off.
            val manager =
                getAccessibilityManager(context)
                    ?: return false

            return manager.isEnabled &&
                    manager.isTouchExplorationEnabled
        }

        fun postFocusAfterDelay(

            context: Context,
            view: View,
            delayMillis: Long = 500L,
            onCompleted: () -> Unit = {}

        ) {

            if (!isTouchExplorationActive(context)) {
                return
            }

            // The view is hidden from accessibility until the posted block runs, and is set back
            // to YES only at the end of that block, after onCompleted.
            view.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO

            // With the default of 500 ms, the block runs on the view's message queue half a second
            // after this call.
            view.postDelayed({

                view.requestFocus()

                // requestFocus only moves input focus. This action moves the separate
                // accessibility focus that the screen reader follows.
                view.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                    null
                )

                view.sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_FOCUSED
                )

                view.sendAccessibilityEvent(
                    AccessibilityEvent.TYPE_VIEW_SELECTED
                )

                onCompleted()

                view.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES

            }, delayMillis)
        }

        fun announceForAccessibility(
            context: Context?,
            contentDescription: String
        ) {

            // A null context ends the call without announcing anything.
            val safeContext = context ?: return

            if (!isTouchExplorationActive(safeContext)) {
                return
            }

            val event = AccessibilityEvent.obtain()

            event.eventType =
                AccessibilityEvent.TYPE_ANNOUNCEMENT

            // The announced text is exactly contentDescription. The event is sent through the
            // manager, not from a view.
            event.text.add(contentDescription)

            getAccessibilityManager(safeContext)
                ?.sendAccessibilityEvent(event)
        }

        fun setAccessibilityRole(
            view: View,
            role: MediaKind
        ) {

            // This replaces any delegate that was already set on the view.
            ViewCompat.setAccessibilityDelegate(
                view,
                RoleAccessibilityDelegate(role)
            )
        }

        /**
         * Announces the view as a button.
         */
        fun getButtonDelegate(): View.AccessibilityDelegate {
            return object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // super fills the node first, so only the class name changes and the view's
                    // text, actions and state are kept.
                    info.className = android.widget.Button::class.java.name
                }
            }
        }

        fun getNonClickableDelegate():
                View.AccessibilityDelegate {

            return NonClickableAccessibilityDelegate()
        }

        class NonClickableAccessibilityDelegate :
            View.AccessibilityDelegate() {

            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {

                super.onInitializeAccessibilityNodeInfo(
                    host,
                    info
                )

                // This overwrites the class name that super set from the host view.
                info.className = ""

                info.removeAction(
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK
                )

                // Both the click action and the clickable flag are cleared, so the node reports no
                // way to click.
                info.isClickable = false
            }
        }

        class RoleAccessibilityDelegate(
            private val role: MediaKind
        ) : AccessibilityDelegateCompat() {

            override fun onInitializeAccessibilityNodeInfo(
                view: View,
                info: AccessibilityNodeInfoCompat
            ) {

                super.onInitializeAccessibilityNodeInfo(
                    view,
                    info
                )

                // role.kind becomes the role description that services read for the view.
                info.roleDescription = role.kind
            }
        }
    }

    /**
     * It overrides nothing, so a view given this delegate behaves as it would with the base
     * delegate.
     */
    class PassThroughAccessibilityDelegate :
        View.AccessibilityDelegate()
}
