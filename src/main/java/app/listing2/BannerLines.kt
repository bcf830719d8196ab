/*
 * Holds a title, a list of profile records and an interval string for each of two banner lines,
 * all starting empty. The getters and setters that take a LineNumber pick the matching line's
 * field with an exhaustive when. Titles can only be set through the per-line setters, but can be
 * read either way.
 */
package app.listing2

import app.endpoints.LineNumber

class BannerLines {
    private var line1Title: String = ""
    private var line1Items: List<ProfileRecord> = ArrayList()
    private var line1Interval:String = ""

    private var line2Title: String = ""
    private var line2Items: List<ProfileRecord> = ArrayList()
    private var line2Interval:String = ""

    fun getItems(bannerLine: LineNumber): List<ProfileRecord?> {
        return when (bannerLine) {
            LineNumber.LINE1 -> line1Items
            LineNumber.LINE2 -> line2Items
        }
    }

    fun getInterval(bannerLine: LineNumber): String {
        return when(bannerLine) {
            LineNumber.LINE1 -> line1Interval
            LineNumber.LINE2 -> line2Interval
        }
    }

    fun getTitle(bannerLine: LineNumber): String {
        return when (bannerLine) {
            LineNumber.LINE1 -> line1Title
            LineNumber.LINE2 -> line2Title
        }
    }

    fun getLine1Items(): List<ProfileRecord?> {
        return line1Items
    }

    fun getLine1Title(): String {
        return line1Title
    }

    fun getLine2Title(): String {
        return line2Title
    }

    /**
     * Keeps the list it is given rather than a copy. If the caller later changes a mutable list,
     * getItems shows those changes.
     */
    fun setItems(bannerLine: LineNumber, data: List<ProfileRecord>) {
        when (bannerLine) {
            LineNumber.LINE1 -> line1Items = data
            LineNumber.LINE2 -> line2Items = data
        }
    }

    fun setInterval(bannerLine: LineNumber, interval: String) {
        when (bannerLine) {
            LineNumber.LINE1 -> line1Interval = interval
            LineNumber.LINE2 -> line2Interval = interval
        }
    }

    fun setLine1Title(title: String) {
        line1Title = title
    }

    fun setLine2Title(title: String) {
        line2Title = title
    }
}
