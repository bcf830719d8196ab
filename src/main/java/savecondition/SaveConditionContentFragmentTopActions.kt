package savecondition

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.listing.AddressListener
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.PushTopicManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import app.util2.ViewUtils
import app.extensions.dpToPx
import app.extensions.launchCoroutine
import app.estate.search.SaveConditionService
import app.helpers.AlertHelper

/** Handles the alert switch and the oaza name update of [SaveConditionContentV2Fragment]. */
class SaveConditionContentFragmentTopActions(
        private val fragment: SaveConditionContentV2Fragment,
        private val activity: TopActivity,
) {
        /** Hides the loading state when switching the alert failed. */
        val onServiceError: suspend CoroutineScope.() -> Unit = {
            fragment.listFragment.hideLoading()
        }

        fun onSwitchAlert(topic: String) {
            AlertHelper.showAlert(activity, object : AddressListener {
                override fun onAddressSelected() {
                    // The subscription state is read only once the address is selected, after the
                    // alert.
                    val isActive = PushTopicManager.isSubscribed(fragment.P2(), topic)
                    fragment.viewModel.setCheckedName(activity, topic)
                    fragment.setAlertEnabled(isActive)
                    // Loading is hidden on success here; failures hide it through onServiceError.
                    fragment.listFragment.hideLoading()
                }
            })
        }

        /** Rebinds the condition views and adds the height of the wrapped condition text to the header. */
        fun updateOazasIfMissingName(isUpdating: Ref.BooleanRef) {
            launchCoroutine {
                // The flag is cleared when the coroutine starts, before the views are rebound.
                isUpdating.element = false
                val view = fragment.O0()
                val condition = fragment.condition
                fragment.bindConditionViews(activity, view, condition) {
                    // lineCount is only known after layout, so the height is measured there.
                    ViewUtils.afterLayout(fragment.conditionTextView) { textView ->
                        val margin = dpToPx(2)
                        val linesHeight = dpToPx(fragment.lineHeightDp) * textView.lineCount
                        // Each run adds to the current height. Example: with lineHeightDp 20 and 3
                        // lines, the header grows by dpToPx(20) * 3 + dpToPx(2).
                        fragment.headerHeight = fragment.headerHeight + linesHeight + margin
                        fragment.updateHeaderHeight(activity)
                    }
                }
            }
        }
    }

class SaveConditionContentViewModelFactory(private val fragment: SaveConditionContentV2Fragment) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val context = fragment.requireContext()
        // Each created view model gets its own service bound to the fragment's context.
        val service = SaveConditionService(context)
        // The cast ignores modelClass, so this factory must only be asked for
        // SaveConditionContentViewModel.
        @Suppress("UNCHECKED_CAST")
        return SaveConditionContentViewModel(service) as T
    }
}
