/*
 * Shows the FIDO registration promotion and logs that it was shown, along with its register and
 * close links. Register first checks FidoSupport; if FIDO is unsupported it shows the
 * network-error dialog, otherwise it starts FidoRegisterActivity from the host activity. Cancel
 * logs the close link and finishes the activity. The service_url given to newInstance is passed on
 * to the registration activity.
 */
package app.fido

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.yconnect.core.ult.LinkData
import app.util.FidoSupport
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.ult.YConnectUlt
import jp.co.weltalin.yconnect.sso.fido.FidoRegisterActivity

internal class FidoPromotionStartFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.appsso_fragment_fido_promotion_start,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so each recreation logs another impression.
        sendUltPromotionShown()

        requireView().findViewById<Button>(R.id.appsso_promotion_setting)
            .setOnClickListener { onRegisterClicked(it) }
        requireView().findViewById<TextView>(R.id.appsso_promotion_cancel)
            .setOnClickListener { onCancelClicked(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onRegisterClicked(view: View) {
        // Blocks taps for one second so a double tap cannot start registration twice.
        disableViewBriefly(view)
        sendLinkClick(registerLinkData)
        val context = requireContext()
        if (!FidoSupport.isSupported(context)) {
            val fragmentManager = requireActivity().supportFragmentManager
            // requestCode 200 and logTag as the fragment tag let the host tell this dialog apart
            // from others.
            FidoErrorDialogs.showNetworkError(fragmentManager, logTag, 200)
            return
        }
        val intent = FidoRegisterActivity.createIntent(requireContext(), arguments?.getString("service_url"), true)
        // Started from the activity rather than the fragment, so the result for request code 100
        // goes to the activity's onActivityResult.
        requireActivity().startActivityForResult(intent, 100)
    }

    private fun onCancelClicked(view: View) {
        disableViewBriefly(view)
        sendLinkClick(closeLinkData)
        // No result is set, so the caller receives the default RESULT_CANCELED.
        requireActivity().finish()
    }

    fun disableViewBriefly(view: View) {
        view.isEnabled = false
        val handler = Handler()
        handler.postDelayed({ reenableView(view) }, 1000L)
    }

    private fun reenableView(view: View) {
        view.isEnabled = true
    }

    private fun sendLinkClick(linkData: LinkData) {
        val ultLogger = YJLoginManager.getInstance().getUltLogger() ?: return
        val pageId = linkData.linkValue
        // The method returns without logging if the first entry has no position or slk; first()
        // throws on an empty slkPosList.
        val position = linkData.slkPosList.first().posValue ?: return
        val slk = linkData.slkPosList.first().slkValue ?: return
        ultLogger.sendLinkClick(pageId, position, slk)
    }

    fun sendUltPromotionShown() {
        val ultLogger = YJLoginManager.getInstance().getUltLogger() ?: return
        val yconnectUltParameter = YConnectUlt.createUltParameter("promotion",
            YJLoginManager.getUltLoginState(requireContext()),
            "fido_promo",
            "new"
        )
        // Both link entries are sent so that impressions of the register and close links are
        // recorded together with the page view.
        ultLogger.sendUltLinkData(yconnectUltParameter, listOf(registerLinkData, closeLinkData))
    }

    companion object {
        /**
         * Used only as the tag for the unsupported-device error dialog.
         */
        private val logTag = FidoPromotionStartFragment::class.java.simpleName
        private val registerLinkData =
            LinkData("contents").apply { add("reg", "0") }
        private val closeLinkData =
            LinkData("contents").apply { add("close", "0") }

        fun newInstance(serviceUrl: String?): FidoPromotionStartFragment {
            val bundle = Bundle()
            bundle.putString("service_url", serviceUrl)
            val fragment = FidoPromotionStartFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
