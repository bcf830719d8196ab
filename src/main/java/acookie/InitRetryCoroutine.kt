/*
 * Same decision as the handle path: a null or empty token gives type 2, an invalid one type 1 and
 * a valid one 0. The result is enqueued at priority 1.
 */
package acookie

internal class InitRetryCoroutine(
    private val parent: InitRetryScope
) {
    suspend operator fun invoke() {
        val token = parent.interactor.loginAccessToken.token(parent.context)
        val valid = parent.interactor.loginAccessToken.isValid(parent.context)
        val requestType = when {
            token.isNullOrEmpty() -> 2
            !valid -> 1
            else -> 0
        }
        parent.interactor.enqueue(
            RequestQueueElement(
                context = parent.context,
                type = requestType,
                priority = 1
            )
        )
    }
}
