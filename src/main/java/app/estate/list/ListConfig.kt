/*
 * Holds the settings of one estate list screen: its screen type, search kind, article kind,
 * commuting time, display mode and selection state.
 */
package app.estate.list

import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime

class ListConfig(val fragmentType: PageScreen) {
    /**
     * Only this class can assign expanded, refreshing or the selection references, but any holder
     * of those references can still change the collections in place.
     */
    var expanded: Boolean = false
        private set
    var searchCondition: SearchKindType? = null
    var articleKind: ArticleKind? = null
    var commutingTime: CommutingTime? = null
    var refreshing: Boolean = false
        private set
    var selectedIds: MutableList<String> = mutableListOf()
        private set
    var selectedItems: MutableMap<String, PropertyItem> = mutableMapOf()
        private set
    var mode = DisplayMode.DEFAULT
    enum class DisplayMode {
        DEFAULT, MINI, CUSTOM
    }
}
