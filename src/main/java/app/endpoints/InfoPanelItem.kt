/*
 * Panels of the rental information view, each pairing a title with a drawable resource.
 */
package app.endpoints

import jp.co.weltalin.android.realestate.R

enum class InfoPanelItem(val title: String, val imageResourceId: Int) {

    /**
     * The embedded newline breaks a title onto two lines; PAST_RENT_TRANSITION is the only
     * single-line title.
     */
    MARKET_PRICE_EACH_FLOOR("間取りごとの\n家賃相場", R.drawable.rent_market),

    PAST_RENT_TRANSITION("過去の家賃推移", R.drawable.rent_transition),

    MARKET_PRICE_IN_SURROUNDING("周辺地域の\n家賃相場", R.drawable.rent_marketsurrounding),

    SURROUNDING_IN_10_MINS("徒歩10分圏内の\n周辺環境", R.drawable.rent_surrounding),

    PROPERTIES_NEAREST_BY_STATION("物件から最寄駅\nまでの間の施設", R.drawable.rent_nearest),

    AREA_RATING_REVIEW("エリアの評価・\nクチコミ", R.drawable.rent_review)
}
