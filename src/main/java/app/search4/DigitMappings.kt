/*
 * Holds six fixed string-to-string lookup tables, each wrapped by Collections.unmodifiableMap, so
 * put or remove throws UnsupportedOperationException. A value is either one number or two numbers
 * separated by a space, e.g. keypadMapA maps "2" to "2 3", so callers must split on the space. A
 * key that is not present yields null.
 */
package app.search4

import java.util.Collections

object DigitMappings {
            val keypadMapA:Map<String, String> = Collections.unmodifiableMap(hashMapOf(
        "1" to "1",
        "2" to "2 3",
        "3" to "4",
        "4" to "5 6",
        "5" to "7",
        "6" to "8 9",
        "7" to "10",
        "8" to "11 12",
        "9" to "13 14"
    ))
            val keypadMapB:Map<String, String> = Collections.unmodifiableMap(hashMapOf(
        "1" to "1",
        "2" to "2 3",
        "3" to "4 5",
        "4" to "6 7",
        "5" to "8 9",
        "0" to "0"
    ))
            val keypadMapC:Map<String, String> = Collections.unmodifiableMap(hashMapOf(
        "0" to "0",
        "1" to "5",
        "2" to "3",
        "3" to "7",
        "4" to "6",
        "5" to "8",
        "6" to "9",
        "7" to "10"
    ))
            val keypadMapD:Map<String, String> = Collections.unmodifiableMap(hashMapOf(
        "0" to "0",
        "1" to "1",
        "2" to "2",
        "3" to "3",
        "4" to "4",
        "5" to "5",
        "6" to "6",
        "7" to "9",
        "8" to "10"
    ))

    /**
     * Several keys ("0", "5" and "10") map to "0", so this table cannot be inverted to a unique
     * key.
     */
    val keypadMapE:Map<String, String> = Collections.unmodifiableMap(hashMapOf(
        "0" to "0",
        "1" to "1",
        "2" to "2",
        "3" to "3",
        "4" to "4",
        "5" to "0",
        "6" to "5",
        "7" to "6",
        "8" to "7",
        "9" to "8",
        "10" to "0"
    ))
    val keypadMapF:Map<String, String> = Collections.unmodifiableMap(hashMapOf(
        "21" to "1",
        "22" to "3",
        "23" to "2"
    ))
}
