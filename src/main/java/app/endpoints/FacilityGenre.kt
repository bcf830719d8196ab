/*
 * Defines the nearby-facility genres with a display title, icon and position, and maps external
 * genre codes to them through fromGenreCode.
 */
package app.endpoints

import androidx.annotation.DrawableRes
import jp.co.weltalin.android.realestate.R

/**
 * position runs 0 to 14 in declaration order, the same as each entry's ordinal, so reordering
 * entries without updating it breaks that match.
 */
enum class FacilityGenre (val title: String, @DrawableRes val icon: Int, val position: Int){
    SUPERMARKET("スーパー", R.drawable.s1_region_detailed_icon_supermarket_48, 0),
    CONVENIENCE_STORE("コンビニ", R.drawable.s1_region_detailed_icon_convenience_store_48, 1),
    BAKERY("パン屋", R.drawable.s1_region_detailed_icon_bakery_48, 2),
    CLEANERS("クリーニング", R.drawable.s1_region_detailed_icon_cleaners_48, 3),
    BOOK_STORE("本屋", R.drawable.s1_region_detailed_icon_book_store_48, 4),
    PHARMACY("ドラッグストア", R.drawable.s1_region_detailed_icon_pharmacy_48, 5),
    NURSERY_SCHOOL("保育園", R.drawable.s1_region_detailed_icon_nursery_school_48, 6),
    KINDER_GARTEN("幼稚園", R.drawable.s1_region_detailed_icon_kinder_garten_48, 7),
    HOSPITAL("病院", R.drawable.s1_region_detailed_icon_hospital_48, 8),
    POST_OFFICE("郵便局", R.drawable.s1_region_detailed_icon_postoffice_48, 9),
    BANK("銀行", R.drawable.s1_region_detailed_icon_bank_48, 10),
    POLICE_STATION("警察", R.drawable.s1_region_detailed_icon_police_station_48, 11),
    PARK("公園", R.drawable.s1_region_detailed_icon_park_48, 12),
    STATION("駅", R.drawable.s1_region_detailed_icon_station_48, 13),
    BUS("バス停", R.drawable.s1_region_detailed_icon_bus_stop_48, 14),
    ;

    companion object {

        /**
         * Compares the whole string exactly, so the pharmacy key "0202,0402" only matches that
         * combined text; "0202" or "0402" alone, any other spacing, and unknown codes all return
         * null. Stations and bus stops use word keys rather than numeric codes.
         */
        fun fromGenreCode(genreCode: String): FacilityGenre? {
            return when (genreCode) {
                "0205002" -> SUPERMARKET
                "0205001" -> CONVENIENCE_STORE
                "0117" -> BAKERY
                "0412027" -> CLEANERS
                "0208002" -> BOOK_STORE
                "0202,0402" -> PHARMACY
                "0408001" -> NURSERY_SCHOOL
                "0408002" -> KINDER_GARTEN
                "0401" -> HOSPITAL
                "0411001" -> POST_OFFICE
                "0416002" -> BANK
                "0423002" -> POLICE_STATION
                "0305007" -> PARK
                "stations" -> STATION
                "bus_stop" -> BUS
                else -> null
            }
        }
    }
}
