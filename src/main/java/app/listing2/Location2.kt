package app.listing2

import app.endpoints.SearchItemType
import com.mapbox.geojson.Point

class Location2 {
  var model: SearchItemType? = null
  var active: Boolean = false
  var count: Int = 0
  /**
   * The model and the point start null until set; check them before use.
   */
  var point: Point? = null
  var first: String = ""
  var second: String = ""
  var third: String = ""
  var fourth: String = ""
  var fifth: String = ""
  /** The words typed for the suggestion, highlighted in the row text. */
  var typedText: String = ""
}
