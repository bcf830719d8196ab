/*
 * Counts down a shared counter as each pending action finishes, and only the call that brings it
 * to zero finishes the map inside launchMain. That call saves the map state, sets up the estate
 * list and calls hideMapLoadingLater. If every pin symbol is present, it selects the first pin
 * through the pin manager for its category. Otherwise, unless the privacy dialog is showing, it
 * shows a centered zero-result toast.
 */
package jp.co.weltalin.android.realestate.views

import android.view.Gravity
import android.widget.Toast
import app.endpoints.EstateCategory
import app.extensions.launchMain
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import kotlin.jvm.internal.Ref
import app.listing.ActionCallback
import app.mapbox.util.getData

class ZeroResultCallback(
    private val counter: Ref.IntRef,
    private val fragment: CrossSearchMapFragment,
    private val activity: TopActivity
) :
    ActionCallback {
  override fun onAction() {
    // With the counter starting at 3, the first two calls return early and the third reaches 0 and
    // proceeds.
    counter.element--
    if (counter.element != 0) {
      // まだ案件表示処理が残っている
      return
    }

    launchMain {
      // Stops when the fragment has no context, since the toast below needs one.
      val context = fragment.context ?: return@launchMain
      fragment.saveMapStateFor()
      fragment.setupEstateList()
      fragment.hideMapLoadingLater()
      // all() is true on an empty map, so isNotEmpty keeps an empty map from counting as pins.
      val pins = fragment.estatePinSymbols.isNotEmpty() && fragment.estatePinSymbols.values.all { it != null }
      // Only an explicit false allows the toast.
      val showToast = fragment.isPrivacyDialogShowing() == false
      when {
        pins -> {
          val first = fragment.estatePinSymbols.values.first()
          // A missing kind field passes null to fromKindName.
          val category = first?.getData()?.asJsonObject?.get("kind")?.asString.let { EstateCategory.fromKindName(it) }

          when (
            val manager = when (category) {
              EstateCategory.RENTAL -> fragment.primaryPinManager
              EstateCategory.NEW_APARTMENT -> fragment.secondaryPinManager
              EstateCategory.USED_APARTMENT -> fragment.tertiaryPinManager
              EstateCategory.NEW_HOUSE -> fragment.quaternaryPinManager
              EstateCategory.USED_HOUSE -> fragment.quinaryPinManager
              else -> fragment.senaryPinManager
            }
          ) {
            // A null manager means no pin is selected.
            null -> {
            }
            else -> {
              if (first != null) fragment.selectPin(first, manager)
            }
          }
        }
        // Reached only when pins is false.
        showToast -> {
          // Cancels the earlier toast so repeated zero results don't stack.
          fragment.toast?.cancel()
          fragment.toast = Toast(context).apply {
            this.view = activity.layoutInflater.inflate(R.layout.search_map_zero_toast, null)
            this.setGravity(Gravity.CENTER, 0, 0)
            show()
          }
        }
      }
    }
  }
}
