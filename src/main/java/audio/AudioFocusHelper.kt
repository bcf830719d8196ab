/*
 * Takes transient media focus for recording and gives it back afterwards. Both public methods are
 * synchronized and share one prebuilt request plus the focusRequested flag, so abandoning does
 * nothing unless an earlier request was granted.
 */
package audio

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

internal class AudioFocusHelper(private val audioManager: AudioManager) {
  constructor(context: Context) : this(context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

  /**
   * Set to true only by a granted request, and set back to false only by a granted abandon.
   */
  private var focusRequested: Boolean = false
  /**
   * The same request object is passed to both request and abandon, so the abandon releases the
   * focus that was requested.
   */
  private val focusRequest: AudioFocusRequestCompat = buildFocusRequest()

  @Synchronized
  @Suppress("BooleanMethodIsAlwaysInverted")
  fun abandonAudioFocus(): Boolean {
    if (!focusRequested) {
      return true
    }
    val result: Boolean = AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest) ==
                          AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    // If the abandon is not granted, the flag stays true so a later call tries again.
    focusRequested = !result
    return result
  }

  @Synchronized
  fun requestAudioFocus(): Boolean {
    if (focusRequested) {
      abandonAudioFocus()
    }
    // If nothing is playing, no request is made and true is returned.
    if (!audioManager.isMusicActive) {
      return true
    }
    val result: Boolean = AudioManagerCompat.requestAudioFocus(audioManager, focusRequest) ==
                          AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    focusRequested = result
    return result
  }

  private fun buildFocusRequest(): AudioFocusRequestCompat {
    val audioAttributesCompat = AudioAttributesCompat.Builder()
      .setUsage(AudioAttributesCompat.USAGE_MEDIA)
      .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
      .build()
    return AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(audioAttributesCompat)
      .setOnAudioFocusChangeListener(SilentFocusListener)
      .build()
  }

  /**
   * Focus changes are ignored, so losing focus neither stops recording nor notifies anyone.
   */
  private object SilentFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
      // no-op
    }
  }
}
