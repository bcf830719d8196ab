/*
 * Receives push messages and configures one of two push managers before handing each message on to
 * the base service, choosing which from the login state.
 */
package jp.co.weltalin.android.realestate.models.receiver

import android.annotation.SuppressLint

import app.extensions.launchDefault
import app.push.PushMessagingService
import app.search3.PushNotifyHelper
import app.util2.PushPfUtils

import com.google.firebase.messaging.RemoteMessage

import jp.co.weltalin.android.realestate.managers.LoginManager

/**
 * FCM Notification
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class OriginalFcmMessageService: PushMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // The message is logged synchronously, before the background work below starts.
        PushNotifyHelper.logMessage(message)

        launchDefault {
            // The choice is made on each message: while a refresh is pending the main push manager
            // is set up, otherwise the other one.
            if (LoginManager.getInstance().isRefreshPending()) {
                PushPfUtils.setupPushManager()
            } else {
                PushPfUtils.setupOtherPushManager()
            }
            // Placed after the setup inside the same block, so base handling only starts once one
            // of the two managers has been set up.
            super@OriginalFcmMessageService.onMessageReceived(message)
        }
    }

}
