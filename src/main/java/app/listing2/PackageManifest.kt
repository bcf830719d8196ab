/*
 * Holds a package's icon, name, description, version string and ItemGroup2 entries.
 */
package app.listing2

import java.util.ArrayList

class PackageManifest {
    var icon: String? = null
    var name = ""
    var description = ""
    var version =
        "0"
    var entries: MutableList<ItemGroup2> = ArrayList()
}
