/*
 * Receives push events from the PushService base class and forwards them to PushNotifyHelper. A
 * received push is flattened into a string map of the intent's extras, a delete passes the intent
 * through unchanged, and push messages are ignored.
 */
package jp.co.weltalin.android.realestate.models.services

import android.content.Context
import android.content.Intent
import app.search3.PushNotifyHelper
import app.push.PushService

class OriginalPushService : PushService() {
    override fun onPushReceived(context: Context?, intent: Intent?) {
        super.onPushReceived(context, intent)

        PushNotifyHelper().handleMessageData(context,
            mutableMapOf<String, String>().apply {
                intent?.extras?.apply {
                    keySet()?.forEach { key ->
                        if (null != key) {
                            // Extras whose value is not a String make getString return null, so
                            // they are skipped and only string-valued extras reach the helper.
                            put(key, getString(key) ?: return@forEach)
                        }
                    }
                }
            }
        )
    }

    override fun onPushMessage(intent: Intent) {
        // Do nothing
    }

    override fun onPushDelete(context: Context?, intent: Intent?) {
        PushNotifyHelper().handleNotification(context, intent)
    }

    companion object {
        private val TAG = OriginalPushService::class.java.simpleName
    }
}
