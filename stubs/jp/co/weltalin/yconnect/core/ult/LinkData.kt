// Stand-in for the login SDK's analytics link module (jp.co.weltalin.yconnect.core.ult, not served
// by any registry): a module name with its (slk, pos) links.
package jp.co.weltalin.yconnect.core.ult

class LinkData(val moduleName: String) {
    val slkPosList: MutableList<Pair<String, String>> = mutableListOf()

    fun add(slk: String, pos: String) {
        slkPosList.add(slk to pos)
    }
}
