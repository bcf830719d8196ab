/*
 * Suspend wrapper that calls PushPfUtils.initSdk with the given TopActivity.
 */
package jp.co.weltalin.android.realestate

import app.util2.PushPfUtils

internal suspend fun loginCoroutine(activity: TopActivity) {
    PushPfUtils.initSdk(activity)
}
