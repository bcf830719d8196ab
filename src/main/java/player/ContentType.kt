/*
 * The player tells apart two content kinds, MAIN and AD.
 */
package player

enum class ContentType {
    MAIN, AD
}
