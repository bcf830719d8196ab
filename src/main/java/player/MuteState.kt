/*
 * Only two values exist, so a mute toggle always switches between MUTE and UNMUTE.
 */
package player

/**
 * ミュート状態を表す列挙型
 */
enum class MuteState {
    MUTE, UNMUTE
}
