/*
 * Wraps a mutable list of UrlParts, each holding scheme, host, path and query.
 */
package app.listing2

import java.util.ArrayList

class UrlList {
    var urls: MutableList<UrlParts> = ArrayList()
}
