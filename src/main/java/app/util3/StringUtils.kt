/*
 * Tests nullable strings for content after trimming: either all must have some, or at least one
 * must.
 */
@file:JvmName("StringUtils")

package app.util3

/**
 * inputsの要素が全てnullでなく、trim後に1文字以上ならtrue
 */
fun allNotBlank(vararg inputs: String?): Boolean {
    // With no arguments, the all-check returns false.
    if (inputs.size == 0) {
        return false
    }

    return inputs.mapNotNull { it }
        .filter { it.trim().isNotEmpty() }
        .size == inputs.size
}

/**
 * inputsの全要素のうち１つでもtrim後に1文字以上ならtrue
 */
fun anyNotBlank(vararg inputs: String?): Boolean {
    return inputs.mapNotNull { it }
        .filter { it.trim().isNotEmpty() }
        .isNotEmpty()
}
