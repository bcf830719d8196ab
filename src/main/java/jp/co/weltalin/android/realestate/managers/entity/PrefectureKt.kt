/*
 * Null-safe check: null, or a blank or null code or name, counts as empty.
 */
@file:JvmName("PrefectureKt")

package jp.co.weltalin.android.realestate.managers.entity

fun Prefecture?.isEmpty(): Boolean {
    return this == null || code.isNullOrBlank() || name.isNullOrBlank()
}
