/*
 * Collects view-log parameters (sec, slk, optional pos and map) in insertion order. Entries can be
 * appended singly with chaining, merged from another list, cleared, or replaced wholesale.
 */
package app.customlog

import jp.co.weltalin.android.customlog.CustomLogMap

class ViewLogParamList() {
    data class ViewLogParam(
        val sec: String,
        val slk: String,
        val pos: String?,
        val customLogMap: CustomLogMap? = null
    )

    val entries: MutableList<ViewLogParam> = mutableListOf()

    fun add(
        sec: String,
        slk: String,
        pos: String?,
        customLogMap: CustomLogMap? = null
    ): ViewLogParamList {
        /**
         * An empty map is stored as null, so consumers only ever see a null or non-empty map.
         */
        if (customLogMap == null || customLogMap.isEmpty()) {
            entries.add(ViewLogParam(sec, slk, pos))
        } else {
            entries.add(ViewLogParam(sec, slk, pos, customLogMap))
        }
        return this
    }

    /**
     * A null argument is ignored and leaves entries unchanged.
     */
    fun addAll(viewLogParamList: ViewLogParamList?) {
        viewLogParamList?.let { entries.addAll(it.entries) }
    }

    fun clear() {
        entries.clear()
    }

    /** Replaces the entries with those of viewLogParamList. */
    fun update(viewLogParamList: ViewLogParamList?) {
        entries.clear()
        addAll(viewLogParamList)
    }
}
