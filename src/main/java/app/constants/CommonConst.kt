/*
 * Holds the new-arrival day counts for new apartments and rentals, both seven, read through
 * getters.
 */
package app.constants

object CommonConst {
    /** 新着とみなす日数 (NewArrivalHelper): 売買の種目は 7 日、新築マンションと賃貸はここで決める */
    object NewArrival {
        private const val NEW_APARTMENT_DAYS = 7
        private const val RENTAL_DAYS = 7

        fun getNewApartmentDays(): Int = NEW_APARTMENT_DAYS
        fun getRentalDays(): Int = RENTAL_DAYS
    }
}
