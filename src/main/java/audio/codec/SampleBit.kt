/*
 * Each constant carries its bit count in value, 8 or 16.
 */
package audio.codec

/**
 * 1サンプルのbit数
 */
enum class SampleBit(val value: Int) {
    SampleBit8(8),
    SampleBit16(16)
}
