/*
 * Logs player actions as numbered entries: send builds a map of this logger's action id, the
 * current order and the action's code, name and optional params, logs it, then advances the order.
 */
package app.log2

import android.content.Context
import app.dorrator.LogType
import app.dorrator.SessionIdGenerator

class ActionLogger(
    context: Context,
    eiCookie: String?,
    accessToken: String?,
    domain: String,
    serviceKey: String,
) : BaseLogger(
    context = context,
    eiCookie = eiCookie,
    accessToken = accessToken,
    domain = domain,
    serviceKey = serviceKey
) {
    companion object;

    override val logName: String = "yvp_sdk_action_log"

    /**
     * If generating the id throws, every entry from this logger uses the literal "actionId".
     */
    val actionId: String = try {
        SessionIdGenerator.generateSessionId()
    } catch (_: Exception) {
        "actionId"
    }

    private var actionOrder: Int = 1

    fun buildParams(actionLogType: ActionType): Map<String, String> {
        val p = mutableMapOf<String, String>()
        p["action_id"] = actionId
        p["action_order"] = actionOrder.toString()
        p["action_code"] = actionLogType.actionCode.toString()
        p["action_name"] = actionLogType.actionName
        actionLogType.params?.let { p["params"] = it }
        return p
    }

    fun send(actionLogType: ActionType) {
        sendLog(buildParams(actionLogType), LogType.Kind.ACTION_LOG)
        // The order advances only after sendLog returns, so the first send carries order 1 and the
        // second 2; calling buildParams alone never changes it.
        actionOrder++
    }

}
