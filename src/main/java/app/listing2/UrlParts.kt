/*
 * Holds a URL's scheme, host, path and query as separate strings, each starting empty.
 */
package app.listing2

class UrlParts {
    var host = ""
    var path = ""
    var query = ""
    var scheme = ""
}
