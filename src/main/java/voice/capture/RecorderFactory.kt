/*
 * Lets callers obtain a Recorder through create without knowing its concrete type.
 */
package voice.capture

interface RecorderFactory {
    /**
     * Recorder の生成
     */
    fun create(): Recorder
}
