/*
 * Holds an ad error's category, numeric type, code and message, all private, with data-class
 * equality over the four.
 */
package yvp.player.error

data class YvpAdError constructor(
    private val yvpAdErrorType: ErrorType,
    private val type: Int,
    private val code: Int,
    private val message: String
) {

    enum class ErrorType(private val code: Int) {

        AD_ERROR(16201)
    }
}
