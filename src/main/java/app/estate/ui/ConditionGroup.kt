/*
 * Holds a row view, a name, a subtitle and a list of SectionState children.
 */
package app.estate.ui

import android.view.View

class ConditionGroup {
    var view: View? = null
    var name: String? = null
    var subtitle: String? = null
    var children: List<SectionState> = ArrayList()
}
