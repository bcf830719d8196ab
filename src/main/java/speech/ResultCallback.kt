/*
 * A fun interface, so a lambda can take each partial RecognitionResult.
 */
package speech

/**
 * 途中結果の通知
 */
fun interface ResultCallback {
    fun onPartialResult(result: RecognitionResult)
}
