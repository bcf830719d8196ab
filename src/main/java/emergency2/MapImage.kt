package emergency2

/**
 * 緊急情報に付く画像
 */
class MapImage(
  private val area: String,
  private val refTime: String,
  val url: String,
  private val width: String,
  private val height: String
)
