/*
 * Gives each comment source an integer value; the absent case is negative.
 */
package app.endpoints

enum class CommentType (val value: Int) {
    NO_COMMENT(-1), //No Comment
    SELLER_COMMENT(0),
    BROKER_COMMENT(1),
}
