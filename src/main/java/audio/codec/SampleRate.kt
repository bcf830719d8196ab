/*
 * Each constant carries its rate in value; hertz returns that same number.
 */
package audio.codec

/**
 * サンプリングレート (Hz)
 */
enum class SampleRate(val value: Int) {
    SampleRate8000(8000),
    SampleRate16000(16000);

    val hertz: Int
        get() = value
}
