/*
 * Holds a rent route as three lists of value objects: coordinates, facilities and altitudes, where
 * each facility and altitude carries its own coordinate. Every class here defines equality, hash
 * and text form over all of its constructor fields, private ones included. These calls nest, so
 * comparing two routes compares the lists, which compare each element, which in turn compares its
 * coordinate. All three lists default to empty.
 */
package aireport

class AIReportRentRoute(
    // 座標
    val coordinates: List<CoordinateValue> = listOf(),
    // 施設
    val facilities: List<FacilityValue> = listOf(),
    // 標高
    val altitudes: List<AltitudeValue> = listOf()
) {
    override fun equals(other: Any?): Boolean = when {
        other !is AIReportRentRoute -> false
        // List equality goes element by element in order, so the same points in a different order
        // make two routes unequal.
        this.coordinates != other.coordinates -> false
        this.facilities != other.facilities -> false
        this.altitudes != other.altitudes -> false
        else -> true
    }

    // ここに書いているメンバについてのみhashCodeを計算すること
    // 新たにメンバを追加する場合はhashCodeの実装も変更すること
    override fun hashCode(): Int {
        // Combines the three list hashes in constructor order; a list's hash depends on each
        // element's hashCode below, so changing an element class's hash changes this one too.
        var result = coordinates.hashCode()
        result = 31 * result + facilities.hashCode()
        result = 31 * result + altitudes.hashCode()
        return result
    }

    override fun toString(): String =
        "AIReportRentRouteValueObject(coordinates=$coordinates, facilities=$facilities, altitudes=$altitudes)"

    /**
     * Latitude and longitude are kept as strings and compared as text, so "35.0" and "35.00" count
     * as different coordinates.
     */
    class CoordinateValue(
        // 緯度
        val lat: String?,
        // 経度
        val lon: String?
    ) {
        override fun equals(other: Any?): Boolean = when {
            other !is CoordinateValue -> false
            this.lat != other.lat -> false
            this.lon != other.lon -> false
            else -> true
        }

        // ここに書いているメンバについてのみhashCodeを計算すること
        // 新たにメンバを追加する場合はhashCodeの実装も変更すること
        override fun hashCode(): Int {
            // A null lat or lon adds 0, so CoordinateValue(null, null) hashes to 0.
            var result = lat?.hashCode() ?: 0
            result = 31 * result + (lon?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String = "CoordinateValueObject(lat=$lat, lon=$lon)"
    }

    class FacilityValue(
        // 座標
        val coordinate: CoordinateValue? = null,
        // 距離
        val distance: Double? = null,
        // ジャンルコード
        private val genreCode: String? = null,
        // ジャンル名
        private val genreName: String? = null,
        // 施設名
        val name: String? = null,
        // 徒歩時間 [分]
        val walkMinutes: Double? = null
    ) {
        /**
         * genreCode and genreName are private yet still decide equality, so two facilities that
         * match on every public field can be unequal.
         */
        override fun equals(other: Any?): Boolean = when {
            other !is FacilityValue -> false
            this.coordinate != other.coordinate -> false
            this.distance != other.distance -> false
            this.genreCode != other.genreCode -> false
            this.genreName != other.genreName -> false
            this.name != other.name -> false
            this.walkMinutes != other.walkMinutes -> false
            else -> true
        }

        // ここに書いているメンバについてのみhashCodeを計算すること
        // 新たにメンバを追加する場合はhashCodeの実装も変更すること
        override fun hashCode(): Int {
            // Folds six fields with 31 as the multiplier; the nested coordinate contributes its
            // own hash, or 0 when absent.
            var result = coordinate?.hashCode() ?: 0
            result = 31 * result + (distance?.hashCode() ?: 0)
            result = 31 * result + (genreCode?.hashCode() ?: 0)
            result = 31 * result + (genreName?.hashCode() ?: 0)
            result = 31 * result + (name?.hashCode() ?: 0)
            result = 31 * result + (walkMinutes?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "FacilityValueObject(coordinate=$coordinate, distance=$distance, genreCode=$genreCode, " +
                "genreName=$genreName, name=$name, walkMinutes=$walkMinutes)"
    }

    /**
     * Here coordinate and walkMinutes are private, while on FacilityValue they are public; both
     * still take part in equals and hashCode.
     */
    class AltitudeValue(
        // 標高
        val altitude: Double?,
        // 座標
        private val coordinate: CoordinateValue?,
        // 距離
        val distance: Double?,
        // 徒歩時間 [分]
        private val walkMinutes: Double?
    ) {
        override fun equals(other: Any?): Boolean = when {
            other !is AltitudeValue -> false
            this.altitude != other.altitude -> false
            this.coordinate != other.coordinate -> false
            this.distance != other.distance -> false
            this.walkMinutes != other.walkMinutes -> false
            else -> true
        }

        // ここに書いているメンバについてのみhashCodeを計算すること
        // 新たにメンバを追加する場合はhashCodeの実装も変更すること
        override fun hashCode(): Int {
            var result = altitude?.hashCode() ?: 0
            result = 31 * result + (coordinate?.hashCode() ?: 0)
            result = 31 * result + (distance?.hashCode() ?: 0)
            result = 31 * result + (walkMinutes?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "AltitudeValueObject(altitude=$altitude, coordinate=$coordinate, distance=$distance, " +
                "walkMinutes=$walkMinutes)"
    }
}
