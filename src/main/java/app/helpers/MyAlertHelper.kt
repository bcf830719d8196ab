/*
 * Wraps condition classification so that an alert-complete listener gets notified, and saves alert
 * delivery settings. showAlert passes the listener to ConditionSync.classifyConditions inside an
 * AlertCallback. That callback calls onCompleteUpdate on the main thread whether the request
 * succeeds or fails. dispatchAlert reads a delivery mask from the JSON and saves it through the
 * IntentManager. It uses the default mask only when the read mask is blank or none and the action
 * type is not one of four listed actions.
 */
package app.helpers

import android.content.Context
import app.alert.json.ConditionApiService
import app.endpoints.DeliveryType
import app.endpoints.SyncAction
import app.extensions.launchMain
import listeners.AlertCallback as AlertCompleteListener
import app.listing.ConditionListener
import app.realestate.core.CrashReporter
import app.search3.ConditionSync
import app.util2.SearchConditionUtil
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * アラート機能
 */
object MyAlertHelper {
    /**
     * Success and failure are handled the same way: the JSON and the failure result are ignored,
     * and the listener is told the update finished.
     */
    class AlertCallback(private val listener: AlertCompleteListener) : ConditionListener {
        override fun onSuccess(json: JSONObject?) {
            launchMain {
                try {
                    listener.onCompleteUpdate()
                } catch (e: Exception) {
                    // Exceptions thrown by the listener are recorded instead of propagating out of
                    // the main-thread block.
                    CrashReporter.recordException(e)
                }
            }
        }

        override fun onFailure(response: OkHttpCommonManager.Result?) {
            launchMain {
                try {
                    listener.onCompleteUpdate()
                } catch (e: Exception) {
                    CrashReporter.recordException(e)
                }
            }
        }
    }

    fun showAlert(context: Context?, listener: AlertCompleteListener) {
        // With a null context nothing runs, so the listener is never notified.
        if (context == null) return
        ConditionSync.classifyConditions(context, true, AlertCallback(listener))
    }

    /**
     * アラート配信設定
     */
    fun dispatchAlert(manager: IntentManager?, obj: JSONObject?, actionType: SyncAction = SyncAction.UPDATE_FROM_MY) {
        if (manager == null) {
            return
        }
        val deliveryMask = ConditionApiService.getDeliveryMask(obj)
        // 保存画面経由でない場合はOFFをONにしない
        val isSaveFromClick = when (actionType) {
            // These four actions count as not coming from a save click, and every other SyncAction
            // counts as a click.
            SyncAction.UPDATE_FROM_MY,
            SyncAction.ADD_NEW_CONDITION_LOCAL,
            SyncAction.SYNC_CONDITION_LOCAL_TO_MY,
            SyncAction.CHANGE_SWITCH_SETTING_PUSH_ALL-> false
            else -> true
        }
        // 配信マスクが該当し、かつ保存画面経由の場合は既定の配信設定を使う
        val deliveryMaskForSave = when {
            // For example, a blank mask with ADD_NEW_CONDITION_LOCAL is saved unchanged, while the
            // same mask with any unlisted action becomes DeliveryType.DEFAULT.mask.
            DeliveryType.isBlankOrNone(deliveryMask) && isSaveFromClick -> DeliveryType.DEFAULT.mask
            else -> deliveryMask
        }
        // 配信設定の保存
        SearchConditionUtil.saveMyAlertSetting(deliveryMaskForSave, manager)
    }
}
