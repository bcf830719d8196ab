/*
 * Push broadcast receiver that keeps all receive and dismiss behavior of the base class.
 */
package jp.co.weltalin.android.realestate.models.receiver

import android.content.Context
import android.content.Intent

import app.push.PushBroadcastReceiver

/**
 * プッシュ受信
 */
class OriginalPushReceiver: PushBroadcastReceiver() {

    /**
     * Forwards unchanged to the base receiver.
     */
    override fun onPushReceive(context: Context, intent: Intent) {
        super.onPushReceive(context, intent)
    }

    /**
     * Forwards unchanged to the base receiver.
     */
    override fun onPushDismiss(context: Context, intent: Intent) {
        super.onPushDismiss(context, intent)
    }

    companion object {
        private val TAG = OriginalPushReceiver::class.java.simpleName
    }
}
