/*
 * Merges the rooms from a geocoder result into the item, then has the map fragment expand that
 * item on the main thread. A failed lookup expands it without merging.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Handler
import android.os.Looper
import app.estate.ui.PropertyItem
import app.listing.GeoCoderCallback

class MapItemsCallback(private val item: PropertyItem, private val fragment: CrossSearchMapFragment) :
    GeoCoderCallback {
  override fun onSuccess(items: List<PropertyItem>, total: Int) {
    item.isVisible2 = true
    // Fixed before the merge and holding no null, so rooms with a null subtitle are always added.
    val subtitles =
      item.items.filter { null != it.subtitle }.map { it.subtitle!! }.toSet()
    // Merge rooms whose subtitle the item does not have yet
    items.forEach {
      it.items.forEach { room ->
        if (!subtitles.contains(room.subtitle)) {
          item.items += room
        }
      }
    }
    val handler = Handler(Looper.getMainLooper())
    handler.post {
      fragment.expandItemFor(item)
    }
  }

  override fun onFailure() {
    val handler = Handler(Looper.getMainLooper())
    handler.post {
      fragment.expandItemFor(item)
    }
  }
}
