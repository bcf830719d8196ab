/*
 * Holds a prefecture code and name, with copy and value constructors, a loose match in equal and
 * two preset instances.
 */
package jp.co.weltalin.android.realestate.managers.entity

import app.util2.StringUtils

class Prefecture() {
    var code: String? = ""
    var name: String? = ""

    constructor(prefecture: Prefecture) : this() {
        code = prefecture.code
        name = prefecture.name
    }

    constructor(code: String, name: String) : this() {
        this.code = code
        this.name = name
    }

    // コードか名前のどちらかが空でなく一致すれば同じ都道府県とみなす
    fun equal(prefecture: Prefecture): Boolean {
        // Blank fields never match: code "13" against "13" is true whatever the names, but two
        // prefectures with blank codes and blank names are not equal.
        if ((!code.isNullOrBlank() && code == prefecture.code) ||
                (!name.isNullOrBlank() && name == prefecture.name)) {
            return true
        } else {
            return false
        }
    }

    companion object {
        private const val TOKYO_CODE = "13"
        /**
         * DEFAULT and HAMAMATSU are single shared instances with mutable fields; their names are
         * looked up once, when the companion initialises.
         */
        val DEFAULT: Prefecture = Prefecture(TOKYO_CODE, StringUtils.getPrefectureName(TOKYO_CODE))

        private const val HAMAMATSU_CODE = "22"
        val HAMAMATSU: Prefecture = Prefecture(HAMAMATSU_CODE, StringUtils.getPrefectureName(HAMAMATSU_CODE))
    }
}
