package jp.co.weltalin.android.realestate

import extensions.launchInScope

/**
 * Each invoke launches a new coroutine that runs the push SDK initialisation.
 */
class UpdateToV2Action(private val activity: TopActivity): () -> Unit {
    override fun invoke() {
        launchInScope {
            updateToV2RetryCoroutine(activity)
        }
    }
}
