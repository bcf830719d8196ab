package savecondition

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import android.widget.TextView
import androidx.core.view.doOnLayout
import app.extensions.ResourceUtils
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import app.extensions.pixels
import app.extensions.launchMain
import app.estate.search.SaveConditionService
import app.helpers.MyAlertHelper
import listeners.AlertCallback

/** Handles the alert switch and the oaza name update of [SaveConditionContentV2Fragment]. */
class SaveConditionContentFragmentTopActions(
        private val fragment: SaveConditionContentV2Fragment,
        private val activity: TopActivity,
) {
        /** Hides the loading state when switching the alert failed. */
        val onServiceError: suspend CoroutineScope.() -> Unit = {
            fragment.hideLoading()
        }

        fun onSwitchAlert(topic: String) {
            MyAlertHelper.showAlert(activity, AlertCallback {
                // The subscription state is read only once the alerts are read back, after the
                // alert.
                val isActive = EstatePushManager.isPushConditionEnabled(ResourceUtils.getDatabaseManager(activity), topic)
                fragment.viewModel.refreshDisplay(activity, topic)
                fragment.setAlertEnabled(isActive)
                // Loading is hidden on success here; failures hide it through onServiceError.
                fragment.hideLoading()
            })
        }

        /** Rebinds the condition views and adds the height of the wrapped condition text to the header. */
        fun updateOazasIfMissingName(isUpdating: Ref.BooleanRef) {
            launchMain {
                // The flag is cleared when the coroutine starts, before the views are rebound.
                isUpdating.element = false
                val view = fragment.requireView()
                val condition = fragment.condition
                fragment.bindConditionViews(activity, view, condition) {
                    // lineCount is only known after layout, so the height is measured there.
                    fragment.conditionTextView.doOnLayout { textView ->
                        val margin = 2.pixels
                        val linesHeight = fragment.lineHeightDp.pixels * (textView as TextView).lineCount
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
        // SaveConditionContentV2ViewModel.
        @Suppress("UNCHECKED_CAST")
        return SaveConditionContentV2ViewModel(service) as T
    }
}
