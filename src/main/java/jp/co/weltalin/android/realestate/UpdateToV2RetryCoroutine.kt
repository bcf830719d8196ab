/*
 * Suspend function that calls PushPfUtils.initSdk with the given TopActivity, just like
 * loginCoroutine.
 */
package jp.co.weltalin.android.realestate

import app.util2.PushPfUtils

suspend fun updateToV2RetryCoroutine(activity: TopActivity) {
    PushPfUtils.initSdk(activity)
}
