package jp.co.weltalin.android.realestate.views

/** Names the listener an estate detail page hands to the screens it opens (the reviews screen). */
interface BaseFragment {
    /** Told on leaving the reviews screen whether the detail page should move to its note view. */
    fun interface BaseFragmentListener {
        fun onChanged(changed: Boolean)
    }
}
