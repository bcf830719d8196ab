/*
 * RequestBundle.addFavorites splits saved favourites by kind and bid. Rental favourites go to
 * rentalIds or rentalFlaggedIds, and kinds "4" and "2" both gather under key "2" of toMap. A
 * favourite missing either its kind or its bid is dropped. toMap covers only the buy side, so
 * rental-only input gives an empty map.
 */
package app.search3

import app.search.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// お気に入りの同期・一覧・比較は保存したお気に入りを API ごとに分けて引き直す: その振り分けの規則
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EntityLoaderRequestBundleTest {
    private fun fav(kind: String?, bid: String?) = Favorite().apply { this.kind = kind; this.bid = bid }

    @Test
    fun favouritesAreSplitByTheApiThatServesTheirKind() {
        val bundle = EntityLoader.RequestBundle()
        bundle.addFavorites(listOf(
            fav("7", "1234567"),      // 賃貸, 物件 id
            fav("7", "AD00000001"),   // 賃貸, 広告 id (8 文字以上)
            fav("4", "u1"),           // 中古マンション -> 売買 API
            fav("2", "h1"),           // 新築一戸建ても売買 API
            fav(null, "x"),           // 種別のないものは飛ばす
            fav("4", null)))
        assertEquals(listOf("1234567"), bundle.rentalIds)
        assertEquals(listOf("AD00000001"), bundle.rentalFlaggedIds)
        assertTrue(bundle.newApiIds.isEmpty())
        // u1 and h1 stay in the order they were added, even though their kinds differ.
        assertEquals(mapOf("2" to listOf("u1", "h1")), bundle.toMap())
    }

    @Test
    fun noCommonOrUsedIdsGiveAnEmptyMap() {
        val bundle = EntityLoader.RequestBundle()
        bundle.addFavorites(listOf(fav("7", "1")))
        // No key with an empty list is written when nothing goes to the buy side.
        assertTrue(bundle.toMap().isEmpty())
    }
}
