package listeners

import androidx.fragment.app.Fragment

/**
 * A fragment told by TopActivity when the back stack changes: it left the top (removed or
 * covered) or became the top.
 */
interface StackChangeListener {
    fun onLeftTop(removed: Boolean, previousStack: List<Fragment>, currentStack: List<Fragment>)

    fun onBecameTop(previousStack: List<Fragment>, currentStack: List<Fragment>)
}
