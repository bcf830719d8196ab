/*
 * Shows one earthquake emergency card inflated from R.layout.emg1. bind hides the card when the
 * item is null or when isDisplayable rejects it against the EmgPreferences store. Otherwise it
 * fills in the texts, image and click handlers. The close button hides the card, notifies the
 * listener given to setOnCloseListener and records the item in the store. Tapping the card opens
 * urlSmartphone in EmgWebViewActivity.
 */
package jp.co.weltalin.android.appnativeemg.appnativeemg

import jp.co.weltalin.android.realestate.R
import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.closetime.CloseTimeChecker
import com.squareup.picasso.Picasso
import emergency.EmgPreferences
import emergency2.EmergencyInfo
import emergency2.EmergencyInfo.EarthquakeEmergency

internal class Emg1View : ConstraintLayout, CloseTimeChecker<EarthquakeEmergency> {

    /**
     * The same store is read by isDisplayable in bind and written by the close button, so a closed
     * item can be filtered out on later binds.
     */
    private val closeTimeStore: EmgPreferences = EmgPreferences(context)
    private var closeListener: ((EmergencyInfo) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.emg1, this)
    }

    fun bind(b: EarthquakeEmergency?) {
        if (null == b || !b.isDisplayable(closeTimeStore)) {
            visibility = GONE
            return
        }
        visibility = VISIBLE

        findViewById<TextView>(R.id.seismicIntensity).text = b.maxSeismicIntensity
        findViewById<TextView>(R.id.text).text = b.text

        val areaTextBuilder = StringBuilder(context.getString(R.string.emg1_area, b.epicenterAreaName))
        // Category 1 appends the emg1_area_etc suffix to the area text; any other category shows
        // the area string alone.
        if (b.category == 1) areaTextBuilder.append(context.getString(R.string.emg1_area_etc))
        val areaText = areaTextBuilder.toString()

        val subTitleText = context.getString(R.string.emg1_subtitle, b.displayDate)

        // Both strings are parsed as HTML, so markup in the string resources or in the inserted
        // area name and date is rendered rather than shown literally.
        findViewById<TextView>(R.id.area).text = Html.fromHtml(areaText, Html.FROM_HTML_MODE_LEGACY)
        findViewById<TextView>(R.id.subTitle).text = Html.fromHtml(subTitleText, Html.FROM_HTML_MODE_LEGACY)

        // Only categories 1 and 2 set the label; any other value leaves the text the label already
        // had from the layout or from an earlier bind.
        when(b.category) {
            2 -> {
                findViewById<TextView>(R.id.earthquakeLabel).text = "震源地"
            }
            1 -> {
                findViewById<TextView>(R.id.earthquakeLabel).text = "地域"
            }
        }

        if (b.image != null) {
            findViewById<ImageView>(R.id.imageView).visibility = VISIBLE
            Picasso.get().load(b.image.url).into(findViewById<ImageView>(R.id.imageView))
        } else {
            findViewById<ImageView>(R.id.imageView).visibility = GONE
        }

        // Handlers are replaced on every bind, so clicks act on the most recent item.
        // closeListener is read at click time, so a listener set after bind still fires.
        findViewById<Button>(R.id.closeButton)
            .setOnClickListener {
                visibility = GONE
                closeListener?.invoke(b)
                closeTimeStore.saveFetchTime(b)
            }

        findViewById<ConstraintLayout>(R.id.emg1).setOnClickListener {
            val intent = EmgWebViewActivity.newIntent(context, b.urlSmartphone)
            // NEW_TASK lets startActivity work even when this view's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }

    fun setOnCloseListener(closeListener: ((EmergencyInfo) -> Unit)?) {
        this.closeListener = closeListener
    }
}
