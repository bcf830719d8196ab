package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.IOException

import app.endpoints.PageScreen
import app.realestate.core.CrashReporter
import app.util2.FileUtils

import jp.co.weltalin.android.realestate.R

class CopyrightFragment : TopChildFragment(){
    init {
        page = PageScreen.COPYRIGHT
    }

    companion object {
        fun newInstance(): CopyrightFragment {
            val fragment = CopyrightFragment()

            return fragment
        }
    }

    override fun onPause() {
        super.onPause()
        refreshDrawerState()
        topActivity?.setupHamburgerClick()
    }

    override fun onResume() {
        page = PageScreen.COPYRIGHT
        super.onResume()
        topActivity?.navigationDrawer?.showBackArrow()
        topActivity?.hideHamburger()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a TopActivity no view is created, and the asset is never read.
        val activity = topActivity ?: return null
        page = PageScreen.COPYRIGHT
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.copyright_main, container, false)

        val copyrightText = rootView.findViewById<View>(R.id.copyright_text_view) as TextView
        try {
            // If the read fails, the exception is only reported, and the TextView keeps whatever
            // text the layout gives it.
            copyrightText.setText(FileUtils.readAssetText(activity, "copyright.txt"))
        } catch (e: IOException) {
			CrashReporter.recordException(e)
        }

        return rootView
    }
}
