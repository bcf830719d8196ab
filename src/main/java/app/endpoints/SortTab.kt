/*
 * Describes each sort tab by its title, a selected and an unselected drawable, and the SortType it
 * applies. The left, center and right corner drawables follow declaration order, and no tab uses
 * OLDEST.
 */
package app.endpoints

import jp.co.weltalin.android.realestate.R

enum class SortTab(val title: String, val selectedDrawableId:Int, val unSelectedDrawableId:Int, val sortType: SortType) {
    LATEST("新着順", R.drawable.background_tab_corner_left_selected, R.drawable.background_tab_corner_left_unselected, SortType.LATEST),
    SCORE("評価の高い順", R.drawable.background_tab_center_selected, R.drawable.background_tab_center_unselected, SortType.SCORE),
    SCORE_ASC("評価の低い順",R.drawable.background_tab_corner_right_selected, R.drawable.background_tab_corner_right_unselected, SortType.SCORE_ASC)
}
