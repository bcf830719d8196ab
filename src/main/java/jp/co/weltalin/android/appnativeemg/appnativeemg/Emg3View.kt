/*
 * Shows an article-style emergency card inflated from R.layout.emg3. bind hides the card for a
 * null item or one that isDisplayable rejects against EmgPreferences; otherwise it sets the title,
 * heading and article text. The article view and the link are each hidden when their string is
 * empty. Only a non-empty url makes the img3_root row open EmgWebViewActivity. Closing hides the
 * card, notifies the listener and saves the item in the store.
 */
package jp.co.weltalin.android.appnativeemg.appnativeemg

import jp.co.weltalin.android.realestate.R
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.closetime.CloseTimeChecker
import emergency.EmgPreferences
import emergency2.EmergencyInfo
import emergency2.EmergencyInfo.ArticleEmergency

internal class Emg3View : ConstraintLayout, CloseTimeChecker<ArticleEmergency> {

    private val closeTimeStore = EmgPreferences(context)
    private var closeListener: ((EmergencyInfo) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context).inflate(R.layout.emg3, this)
    }

    fun bind(b: ArticleEmergency?) {
        if (b == null || !b.isDisplayable(closeTimeStore)) {
            visibility = View.GONE
            return
        }
        visibility = VISIBLE

        findViewById<TextView>(R.id.title).text = b.title
        findViewById<TextView>(R.id.heading).text = b.heading
        findViewById<TextView>(R.id.article).text =  b.article

        // The handler is replaced on each bind and reads closeListener at click time, so
        // setOnCloseListener may be called before or after bind.
        findViewById<Button>(R.id.closeButton)
            .setOnClickListener {
                visibility = View.GONE
                closeListener?.invoke(b)
                closeTimeStore.saveFetchTime(b)
            }

        // An empty article collapses its TextView instead of leaving a blank gap; any non-empty
        // string, even whitespace only, keeps it visible.
        findViewById<TextView>(R.id.article).visibility =
            if (b.article.isEmpty()) View.GONE
            else View.VISIBLE

        // urlが空の場合はあらかじめ非表示にしておく
        if (b.url.isEmpty()) {
            findViewById<TextView>(R.id.link).visibility = View.GONE
            findViewById<LinearLayout>(R.id.img3_root).isClickable = false
        } else {
            findViewById<TextView>(R.id.link).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.img3_root).isClickable = true
            // The lambda captures this bind's item and URL, and a later bind with a URL replaces
            // it with the new target. NEW_TASK allows starting from a non-Activity context.
            findViewById<LinearLayout>(R.id.img3_root).setOnClickListener {
                val intent = EmgWebViewActivity.newIntent(context, b.url)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    fun setOnCloseListener(closeListener: ((EmergencyInfo) -> Unit)?) {
        this.closeListener = closeListener
    }
}
