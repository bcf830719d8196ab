package jp.co.weltalin.android.realestate.views

import android.os.Handler
import android.os.Looper
import app.estate.ui.PropertyItem
import app.listing.GeoCoderCallback

class ListItemsCallback(private val fragment: MapSearchFragment) : GeoCoderCallback {
  override fun onSuccess(items: List<PropertyItem>, total: Int) {
    fragment.selectedItem.isVisible2 = true
    // Subtitles are collected before merging and extended as rooms are added, so rooms added here
    // are checked against each other.
    val subtitles =
      fragment.selectedItem.items.filter { null != it.subtitle }
        .map { it.subtitle!! }.toMutableSet()
    // Merge rooms whose subtitle the selected item does not have yet
    items.forEach {
      it.items.forEach { room ->
        if (!subtitles.contains(room.subtitle)) {
          fragment.selectedItem.items += room
          room.subtitle?.let { subtitles.add(it) }
        }
      }
    }
    // Both outcomes open the detail on the main thread.
    val handler = Handler(Looper.getMainLooper())
    handler.post {
      // selectedItem is read when the post runs, so a later selection opens instead.
      fragment.openEstateDetailFromPager(fragment.selectedItem)
    }
  }

  override fun onFailure() {
    val handler = Handler(Looper.getMainLooper())
    handler.post {
      fragment.openEstateDetailFromPager(fragment.selectedItem)
    }
  }
}
