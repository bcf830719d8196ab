/*
 * Plain holder for a catalog title and its lists of genres, people, languages, suggestions and
 * related entries.
 */
package app.listing2

import java.util.ArrayList

class CatalogEntry {
    var title = ""
    var genres: List<String> = ArrayList()
    var actors: List<String> = ArrayList()
    var directors: List<String> = ArrayList()
    var languages: List<String> = ArrayList()
    var suggestions: List<String> = emptyList()
    var related: List<String> = emptyList()
}
