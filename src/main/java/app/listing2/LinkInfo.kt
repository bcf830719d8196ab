/*
 * Holds display fields for a link and derives its target URL from them.
 */
package app.listing2

import android.text.TextUtils

class LinkInfo {
    var title: String = ""
    var link: String = ""
    var image: String = ""
    var summary: String = ""
    var prefix: String = ""
    var suffix: String = ""
    var count: String = "0"
    var label: String = ""
    var badge: String = ""

    /**
     * Uses link if it is non-empty, else prefix plus suffix: prefix "x/" and suffix "y" give
     * "x/y".
     */
    val url: String
        get() = if (TextUtils.isEmpty(link)) prefix + suffix else link
}
