package app.estate.ui

/**
 * Plain holder; count starts at 0 and the strings stay null until set.
 */
class ListItemInfo {

    private var count = 0

    private var title: String? = null
    private var subtitle: String? = null
    private var url: String? = null

    fun getSubtitle(): String? = subtitle

    fun getUrl(): String? = url

    fun getCount(): Int = count

    fun getTitle(): String? = title

    fun setSubtitle(subtitle: String?) { this.subtitle = subtitle }

    fun setUrl(url: String?) { this.url = url }

    fun setCount(count: Int) { this.count = count }

    fun setTitle(title: String?) { this.title = title }
}
