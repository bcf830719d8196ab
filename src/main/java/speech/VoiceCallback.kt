/*
 * Receives how a recognition ends: onResult carries the RecognitionResult and onError the
 * RecognizerException.
 */
package speech

import jp.co.weltalin.android.yjvoice2.recognizer.RecognizerException

/**
 * 認識の終わりの通知。onFinish は発話がないまま時間切れになった場合
 */
interface VoiceCallback {
    fun onFinish()
    fun onResult(result: RecognitionResult)
    fun onError(e: RecognizerException)
}
