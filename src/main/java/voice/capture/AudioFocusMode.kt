/*
 * Lists the two audio focus modes; AudioConfig defaults to withPlay.
 */
package voice.capture

enum class AudioFocusMode {
    withPlay,
    mute
}
