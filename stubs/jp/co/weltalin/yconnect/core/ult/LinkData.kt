// Stand-in for the login SDK's analytics link module (jp.co.weltalin.yconnect.core.ult, not served
// by any registry): a module name with its (slk, pos) links.
package jp.co.weltalin.yconnect.core.ult

class LinkData(val linkValue: String) {
    class SlkPos(val slkValue: String?, val posValue: String?)

    val slkPosList: MutableList<SlkPos> = mutableListOf()

    fun add(slk: String, pos: String) {
        slkPosList.add(SlkPos(slk, pos))
    }
}
