/*
 * Four recording and speech boundary events, each reported without arguments.
 */
package speech

/**
 * 録音と発話の状態の通知
 */
interface StatusCallback {
    fun onListeningStart()
    fun onListeningEnd()
    fun onSpeechStart()
    fun onSpeechEnd()
}
