/*
 * Finishes the small-picture download for a push notification. It sets data.largeIcon from the
 * response and marks the data ready with pushOpen. It then asks PushNotificationHelper to recheck
 * whether to post.
 */
package jp.co.weltalin.android.realestate.managers

import android.content.Context
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper.NotificationData

class SmallIconCallback(private val data: NotificationData, private val context: Context, tag: String) : OkHttpCommonManager.BaseListener(tag) {

    override fun onSuccess(response: OkHttpCommonManager.Result?) {
        super.onSuccess(response)
        // Replaces the default app icon. If the response is null, largeIcon becomes null.
        data.largeIcon = response?.bitmap
        data.pushOpen = true
        PushNotificationHelper.notifyFromCallback(context, data)
    }

    override fun onFailure(response: OkHttpCommonManager.Result?) {
        super.onFailure(response)
        // On failure, the app icon set in buildNotificationData remains the large icon.
        data.pushOpen = true
        PushNotificationHelper.notifyFromCallback(context, data)
    }
}
