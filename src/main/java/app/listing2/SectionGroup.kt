/*
 * Labels a list of CatalogEntry sections; both label and list start empty.
 */
package app.listing2

import java.util.ArrayList

class SectionGroup {
    var label = ""
    var sections: List<CatalogEntry> = ArrayList()
}
