/*
 * Function object that, when invoked, passes updateToV2RetryCoroutine with its TopActivity to
 * launchMain.
 */
package jp.co.weltalin.android.realestate

import app.extensions.launchMain

class UpdateToV2Action(private val activity: TopActivity): () -> Unit {
    override fun invoke() {
        launchMain {
            updateToV2RetryCoroutine(activity)
        }
    }
}
