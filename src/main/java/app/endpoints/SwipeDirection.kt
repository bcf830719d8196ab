/*
 * Up and down swipes, each with a private code, "0" or "1".
 */
package app.endpoints

enum class SwipeDirection(private val code: String) {
    SWIPE_UP("0"),
    SWIPE_DOWN("1")
}
