package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.drawerlayout.widget.DrawerLayout

/**
 * A DrawerLayout whose own back-key handling can be switched off, so the back key reaches the
 * activity (and the screen's key listener) instead of only closing the drawer.
 */
class ControlDrawerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr) {

    private var callSuperOnKeyDown = true

    fun setCallSuperOnKeyDown(callSuper: Boolean) {
        callSuperOnKeyDown = callSuper
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!callSuperOnKeyDown) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }
}
