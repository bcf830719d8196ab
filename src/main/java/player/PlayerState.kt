/*
 * Names five player states; the enum itself defines no transitions or ordering between them.
 */
package player

enum class PlayerState {
    BUFFERING, PLAYING, STOPPED, ENDED, IDLE
}
