/*
 * Hosts the three emergency cards from R.layout.emg_view and passes data and listeners on to them.
 * bind hands each EmergencyData part to its card, which hides itself when that part is null or not
 * displayable; null data hides all three. setCloseListener gives every card the same callback,
 * which receives whichever EmergencyInfo was closed.
 */
package jp.co.weltalin.android.appnativeemg.appnativeemg

import jp.co.weltalin.android.realestate.R
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import emergency2.EmergencyData
import emergency2.EmergencyInfo

/**
 *  防災アラートのレイアウトを描画するクラスです。
 *  パブリックメンバです。
 */
class EmgViews @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    interface CloseListener

    /**
     * With attachToRoot true, inflate returns this view itself, so layout is this EmgViews and
     * lookups search its inflated children. The layout must hold Emg1View, Emg2View and Emg3View
     * under the ids emg1, emg2 and emg3.
     */
    private val layout: LinearLayout = LayoutInflater.from(context).inflate(R.layout.emg_view, this, true) as LinearLayout

    /**
     * 非公開APIです。
     */
    fun bind(emergencyData: EmergencyData?) {
        emergencyData?.let {
            layout.findViewById<Emg1View>(R.id.emg1)
                .bind(it.earthquakeEmergency)
            layout.findViewById<Emg2View>(R.id.emg2)
                .bind(it.levelEmergency)
            layout.findViewById<Emg3View>(R.id.emg3)
                .bind(it.articleEmergency)
        } ?: run {
            layout.findViewById<Emg1View>(R.id.emg1).visibility = GONE
            layout.findViewById<Emg2View>(R.id.emg2).visibility = GONE
            layout.findViewById<Emg3View>(R.id.emg3).visibility = GONE
        }

    }

    fun setCloseListener(listener: ((EmergencyInfo) -> Unit)?) {
        layout.findViewById<Emg1View>(R.id.emg1).setOnCloseListener(listener)
        layout.findViewById<Emg2View>(R.id.emg2).setOnCloseListener(listener)
        layout.findViewById<Emg3View>(R.id.emg3).setOnCloseListener(listener)
    }

    /**
     * deprecated
     * see EmgViews.setCloseListener
     */
    @Deprecated("Use EmgViews.setCloseListener", ReplaceWith("setCloseListener(listener)", "EmgViews.setCloseListener"))
    fun setCloseListener(listener: CloseListener?) {
        // CloseListener には通知用のメソッドが無いため、何もしないリスナーを設定する
        setCloseListener { }
    }
}
