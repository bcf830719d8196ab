/*
 * Shows the screen that follows a successful FIDO registration from the promotion and logs that it
 * was shown each time its view is created. Tapping Next logs the close link, sets RESULT_OK on the
 * host activity with the service_url it was created with, and finishes that activity. newInstance
 * must be used, because the URL is read only from the arguments Bundle.
 */
package app.fido

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.yconnect.core.ult.LinkData
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.core.ult.YConnectUlt

internal class FidoPromotionCompletionFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.appsso_fragment_fido_promotion_completion,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view logs the registered event again.
        sendUltPromotionRegistered()
        view.findViewById<Button>(R.id.appsso_promotion_completion_next).setOnClickListener {
            onNextClicked(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onNextClicked(view: View) {
        // Disabling the button for one second stops a double tap from logging twice or setting the
        // result twice.
        disableViewBriefly(view)
        sendLinkClick(closeLinkData)
        val intent = Intent()
        // Returns the URL given to newInstance; it is null if none was passed.
        intent.putExtra("service_url", arguments?.getString("service_url"))
        val activity = requireActivity()
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    fun disableViewBriefly(view: View) {
        view.isEnabled = false
        // Handler() binds to the calling thread's looper, and clicks arrive on the main thread, so
        // the re-enable also runs there.
        val handler = Handler()
        handler.postDelayed({ reenableView(view) }, 1000L)
    }

    private fun reenableView(view: View) {
        view.isEnabled = true
    }

    private fun sendLinkClick(linkData: LinkData) {
        // The method returns without logging if there is no logger or if the first entry has no
        // position or slk; first() throws if slkPosList is empty.
        val ultLogger = YJLoginManager.getInstance().getUltLogger() ?: return
        val pageId = linkData.linkValue
        val position = linkData.slkPosList.first().posValue ?: return
        val slk = linkData.slkPosList.first().slkValue ?: return
        ultLogger.sendLinkClick(pageId, position, slk)
    }

    fun sendUltPromotionRegistered() {
        val ultLogger = YJLoginManager.getInstance().getUltLogger() ?: return
        val yconnectUltParameter = YConnectUlt.createUltParameter("promotion",
            YJLoginManager.getUltLoginState(requireContext()),
            "fido_promo_registered",
            "success"
        )
        ultLogger.sendUltLinkData(yconnectUltParameter, listOf(closeLinkData))
    }

    companion object {
        /**
         * Held in the companion, so one LinkData is shared by every instance and by both logging
         * calls.
         */
        private val closeLinkData =
            LinkData("contents").apply { add("close", "0") }

        /**
         * Keeping the URL in arguments lets it survive fragment recreation, because the framework
         * restores the arguments Bundle.
         */
        fun newInstance(serviceUrl: String?): FidoPromotionCompletionFragment {
            val bundle = Bundle()
            bundle.putString("service_url", serviceUrl)
            val fragment = FidoPromotionCompletionFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
