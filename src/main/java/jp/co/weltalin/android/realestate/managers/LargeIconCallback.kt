/*
 * Finishes the big-picture download for a push notification. It stores the response bitmap in the
 * shared BigPictureParams and marks the picture as loaded. It then asks PushNotificationHelper to
 * recheck whether the shared NotificationData can be posted.
 */
package jp.co.weltalin.android.realestate.managers

import android.content.Context
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper.NotificationData

class LargeIconCallback(private val pictureParams: NotificationData.BigPictureParams, private val context: Context, private val data: NotificationData, tag: String) : OkHttpCommonManager.BaseListener(tag) {

    override fun onSuccess(response: OkHttpCommonManager.Result?) {
        super.onSuccess(response)
        pictureParams.bitmap = response?.bitmap
        pictureParams.bitmapLoaded = true
        PushNotificationHelper.notifyFromCallback(context, data)
    }

    override fun onFailure(response: OkHttpCommonManager.Result?) {
        super.onFailure(response)
        // A failed download still counts as loaded, so the notification is not held back. The
        // bitmap stays null, and postNotification then skips the big-picture style.
        pictureParams.bitmapLoaded = true
        PushNotificationHelper.notifyFromCallback(context, data)
    }
}
