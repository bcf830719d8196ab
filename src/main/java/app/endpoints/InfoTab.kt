/*
 * Tabs of the information view, each carrying only its display label.
 */
package app.endpoints

enum class InfoTab(val label: String) {
    RENT_TRANSITION("家賃推移グラフ"),
    RENT_MARKET("周辺の家賃相場"),
    FACILITIES_NEAR_STATION("最寄り駅までの施設"),
    SCHOOL("学区情報"),
    REVIEW("評価・クチコミ")
}
