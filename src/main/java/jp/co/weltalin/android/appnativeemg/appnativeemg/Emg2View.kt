/*
 * Shows a tsunami warning card for a LevelEmergency, inflated from R.layout.emg2. bind hides the
 * card for a null item or one that isDisplayable rejects against EmgPreferences. Otherwise level 3
 * gets the purple frame, subtitle background and major-warning texts, and every other level gets
 * the red set. The close button hides the card, notifies the listener, then saves the item in the
 * store. Tapping anywhere on the card opens urlSmartphone in EmgWebViewActivity.
 */
package jp.co.weltalin.android.appnativeemg.appnativeemg

import jp.co.weltalin.android.realestate.R
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.closetime.CloseTimeChecker
import com.squareup.picasso.Picasso
import emergency.EmgPreferences
import emergency2.EmergencyInfo
import emergency2.EmergencyInfo.LevelEmergency

internal class Emg2View : ConstraintLayout, CloseTimeChecker<LevelEmergency> {

    private val closeTimeStore: EmgPreferences = EmgPreferences(context)
    private var closeListener: ((EmergencyInfo) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.emg2, this)
    }

    fun bind(b: LevelEmergency?) {
        if (null == b || !b.isDisplayable(closeTimeStore)) {
            visibility = GONE
            return
        }
        visibility = VISIBLE

        // 警報レベルが3(大津波警報)なら色を紫にする
        if (b.level == 3) {
            // This color is used only for the emg2subTitleBackground strip; the subtitle itself
            // ends up with the purple drawable assigned a few lines below.
            val darkColor = Color.parseColor("#6648C0")
            findViewById<TextView>(R.id.subTitle).run {
                setBackgroundColor(R.drawable.emg2_purple_background)
            }
            findViewById<TextView>(R.id.emg2subTitleBackground).run {
                setBackgroundColor(darkColor)
            }
            findViewById<ConstraintLayout>(R.id.emg2).run {
                background = ContextCompat.getDrawable(this@Emg2View.context, R.drawable.emg2frame_purple)
                findViewById<TextView>(R.id.subTitle).run {
                    background = ContextCompat.getDrawable(this@Emg2View.context, R.drawable.emg2_purple_background)
                }
            }
            findViewById<TextView>(R.id.subTitle).text = "大津波警報 発表中"
            findViewById<TextView>(R.id.area).text = "対象地域の沿岸部や川沿いにいる方は、ただちに高台など安全な場所に避難してください。"
        } else {
            // This branch mirrors the level-3 branch step for step with red values. Because both
            // branches set every frame, background and text, rebinding one view between levels
            // leaves no purple or red leftovers.
            val darkColor = Color.parseColor("#E60013")
            findViewById<TextView>(R.id.subTitle).run {
                setBackgroundColor(R.drawable.emg2_red_background)
            }
            findViewById<TextView>(R.id.emg2subTitleBackground).run {
                setBackgroundColor(darkColor)
            }
            findViewById<ConstraintLayout>(R.id.emg2).run {
                background = ContextCompat.getDrawable(this@Emg2View.context, R.drawable.emg2frame_red)
                findViewById<TextView>(R.id.subTitle).run {
                    background = ContextCompat.getDrawable(this@Emg2View.context, R.drawable.emg2_red_background)
                }
            }
            findViewById<TextView>(R.id.subTitle).text = "津波警報 発表中"
            findViewById<TextView>(R.id.area).text = "対象地域の沿岸部や川沿いにいる方は、ただちに高台など安全な場所に避難してください。"
        }

        // With no image the ImageView is hidden, so a picture loaded by an earlier bind does not
        // stay on screen.
        if (b.image != null) {
            findViewById<ImageView>(R.id.imageView).visibility = VISIBLE
            Picasso.get().load(b.image.url).into(findViewById<ImageView>(R.id.imageView))
        } else {
            findViewById<ImageView>(R.id.imageView).visibility = GONE
        }

        findViewById<Button>(R.id.closeButton)
            .setOnClickListener {
                // The card is hidden and the listener notified before saveFetchTime records the
                // item in the store that isDisplayable later receives.
                visibility = GONE
                closeListener?.invoke(b)
                closeTimeStore.saveFetchTime(b)
            }

        // Unlike Emg1View, the tap handler sits on this whole view rather than on an inner layout.
        // NEW_TASK lets startActivity run from a non-Activity context.
        setOnClickListener {
            val intent = EmgWebViewActivity.newIntent(context, b.urlSmartphone)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }

    fun setOnCloseListener(closeListener: ((EmergencyInfo) -> Unit)?) {
        this.closeListener = closeListener
    }
}
