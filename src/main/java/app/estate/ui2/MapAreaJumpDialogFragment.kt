/*
 * Hosts a full-screen, transparent, title-less dialog whose child container first shows a
 * prefecture list and then either a city list or a station list, depending on dialogType. Child
 * fragments call showSubFragment to move forward; a pick in the city or station list is reported
 * to the AreaSelectCallback and the dialog closes. The back button and the hardware back key pop
 * the child back stack, and they dismiss the dialog only when nothing is left to pop.
 * setDialogType should be called before the child fragments call showSubFragment or updateTitle.
 */
package app.estate.ui2

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.endpoints.SearchKindType
import app.listing.AreaSelectCallback
import app.util2.FragmentNavigator
import jp.co.weltalin.android.realestate.R

class MapAreaJumpDialogFragment(
    private val listener: AreaSelectCallback,
    private var isCross: Boolean
) : DialogFragment() {

    private var contentView: View? = null
    /**
     * Read only by showSubFragment and updateTitle; only SEARCH_AREA picks the city branch, so
     * null acts like any other kind and leads to stations.
     */
    private var dialogType: SearchKindType? = null

    /**
     * The first prefecture list is added without a back-stack entry, so an empty stack means the
     * user is at the root and the whole dialog closes.
     */
    private fun navigateBack() {
        val fm = childFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Applies the full-screen size and transparent background again once the dialog has
        // started.
        dialog?.let { dlg ->
            val window = dlg.window!!
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onDestroyView() {
        dialog?.dismiss()
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!)
        val window = dialog.window!!
        // requestFeature must run before the dialog gets content, which DialogFragment adds after
        // this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Moves the flow one step forward from the fragment that calls it; fragment types not matched
     * below do nothing, and a null code or name is passed on as an empty string.
     */
    fun showSubFragment(subFragment: Fragment, code: String?, name: String?) {
        val codeVal = code ?: ""
        val nameVal = name ?: ""
        when (subFragment) {
            is PrefectureSelectFragment -> {
                if (dialogType === SearchKindType.SEARCH_AREA) {
                    // The `true` flag adds this step to the back stack, so back returns to the
                    // prefecture list instead of closing the dialog.
                    FragmentNavigator.replaceChildFragment(
                        this,
                        R.id.sub_fragment,
                        CityListFragment.create(codeVal, nameVal, isCross),
                        true
                    )
                } else {
                    FragmentNavigator.replaceChildFragment(
                        this,
                        R.id.sub_fragment,
                        StationSelectFragment.create(codeVal, nameVal, isCross),
                        true
                    )
                }
            }
            is CityListFragment -> {
                // A city or station pick ends the flow: the code (and, for stations, the name)
                // goes to the listener, then the dialog closes.
                listener.onAreaSelected(codeVal)
                dismiss()
            }
            is StationSelectFragment -> {
                listener.onStationSelected(codeVal, nameVal)
                dismiss()
            }
        }
    }

    fun updateTitle(subFragment: Fragment) {
        // Needs onCreateView to have run first, because contentView is set there.
        val title = contentView!!.findViewById<TextView>(R.id.map_jump_title)
        // The prefecture step shows a longer title than the later steps, and each kind of search
        // has its own text.
        if (subFragment is PrefectureSelectFragment) {
            if (dialogType === SearchKindType.SEARCH_AREA) {
                title.text = "市区町村から探す 都道府県選択"
            } else {
                title.text = "駅から探す 都道府県選択"
            }
        } else {
            if (dialogType === SearchKindType.SEARCH_AREA) {
                title.text = "市区町村から探す"
            } else {
                title.text = "駅から探す"
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.map_area_jump_dialog, container, false)
        contentView = view
        view.findViewById<View>(R.id.backButton).setOnClickListener { navigateBack() }
        contentView!!.findViewById<View>(R.id.closeButton).setOnClickListener { dismiss() }
        // Only the release of the back key is consumed, so one press runs navigateBack once.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                navigateBack()
                true
            } else {
                false
            }
        }
        // Shows the first step and puts no back-stack entry below it, which navigateBack relies
        // on.
        FragmentNavigator.replaceChildFragment(
            this,
            R.id.sub_fragment,
            PrefectureSelectFragment.create(isCross),
            false
        )
        return view
    }

    fun setDialogType(type: SearchKindType?) {
        dialogType = type
    }
}
