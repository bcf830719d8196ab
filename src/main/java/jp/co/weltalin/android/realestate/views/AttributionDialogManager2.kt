/*
 * Replaces the map's attribution popup with a fixed three-entry list dialog whose last entry opens
 * a second dialog for the telemetry (usage statistics) setting. Control runs from showAttribution
 * to showAttributionList, then onAttributionItemClicked, which opens the browser, navigates to an
 * in-app WebView fragment or calls showAttributionDialog. That method first moves any legacy
 * stored preference into TelemetryUtils, then wires the dialog's three text views to the
 * privacy-policy and opt-in/opt-out handlers. The two dialog fields hold the most recently shown
 * dialogs so the choice handlers and onStop can dismiss them.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import com.mapbox.common.TelemetryUtils
import com.mapbox.maps.plugin.attribution.AttributionDialogManager
import com.mapbox.maps.plugin.delegates.MapAttributionDelegate

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

import app.realestate.core.CrashReporter
import app.endpoints.PageScreen
import app.util2.AppPrefs
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper

/**
 * AttributionDialogManager の custom implementation
 *
 * テレメトリ(統計利用) の設定と未設定の適用可否も属性ダイアログ表示時に行う
 *
 */
class AttributionDialogManager2(topActivity: TopActivity) : AttributionDialogManager {
    /**
     * Latest list dialog; replaced on every showAttributionList call and read only by onStop.
     */
    private var listDialog: AlertDialog? = null
    /**
     * Latest telemetry dialog; the opt-in and opt-out handlers dismiss it after applying the
     * choice.
     */
    private var attributionDialog: AlertDialog? = null
    private val activity: TopActivity

    /**
     * Labels of the list dialog; their order must match the indexes handled in
     * onAttributionItemClicked.
     */
    private var attributionItems: MutableList<String?> = ArrayList<String?>()

    init {
        this.activity = topActivity
    }

    /**
     * プライバシーポリシー選択時のリスナー
     * Mapbox 関連のプライバシーポリシーページへ遷移する
     *
     */
    private fun openPrivacyPolicy() {
        try {
            // A missing browser is reported with a toast and recorded in the crash reporter
            // instead of crashing.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("https://www.mapbox.jp/legal/privacy"))
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.mapbox_attributionErrorNoBrowser, Toast.LENGTH_LONG).show()
            CrashReporter.recordException(e)
        }
    }

    /**
     * テレメトリ設定 'しない' 選択時のリスナー
     *
     */
    private fun onOptOutClicked(previouslyOptedIn: Boolean) {
        // 以前がオプトインだった場合にのみ無効化
        if (previouslyOptedIn) TelemetryUtils.setEventsCollectionState(false, null)
        // The confirmation toast and dismissal happen even when no state change was needed.
        SearchViewHelper.showToast(activity, "設定を反映しました", Toast.LENGTH_LONG)
        if (attributionDialog != null) attributionDialog!!.dismiss()
    }

    /**
     * テレメトリ設定 'する' 選択時のリスナー
     *
     */
    private fun onOptInClicked(previouslyOptedIn: Boolean) {
        // 以前がオプトアウトだった場合にのみ有効化
        if (!previouslyOptedIn) TelemetryUtils.setEventsCollectionState(true, null)
        SearchViewHelper.showToast(activity, "設定を反映しました", Toast.LENGTH_LONG)
        if (attributionDialog != null) attributionDialog!!.dismiss()
    }

    /**
     * テレメトリ設定状態を新仕様に移行するためのメソッド
     *
     */
    private fun migrateTelemetryPreference() {
        // Runs once per stored value: the legacy key is removed after copying, so later calls see
        // no key and do nothing.
        val pref: SharedPreferences = AppPrefs.getPreferences(activity, "MapboxSharedPreferences")
        if (pref.contains("mapboxTelemetryState")) {
            // Only the exact stored value "ENABLED" maps to enabled; any other stored string maps
            // to disabled.
            TelemetryUtils.setEventsCollectionState(pref.getString("mapboxTelemetryState", "ENABLED") == "ENABLED", null)
            val editor = pref.edit()
            editor.remove("mapboxTelemetryState")
            editor.apply()
        }
    }

    private fun showAttributionList() {
        // A fresh list is built on each call so the entries do not pile up across repeated
        // openings.
        attributionItems = ArrayList<String?>()
        attributionItems.add("©Mapbox") // ① ©Mapbox 選択時 → ブラウザで Mapbox のページを表示
        attributionItems.add("掲載している情報について") // ② 選択時 → アプリ内 WebView で表示
        attributionItems.add("位置情報取得について") // ③ 選択時 → 属性ダイアログ表示

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("このアプリについて")
        builder.setAdapter(
            ArrayAdapter<String?>(activity, R.layout.mapbox_attribution_list_item, attributionItems)
        ) { dialog: DialogInterface?, which: Int -> this.onAttributionItemClicked(which) }

        // show() both builds and displays the dialog; the returned instance is kept for onStop.
        listDialog = builder.show()
    }

    private fun onAttributionItemClicked(which: Int) {
        // Indexes follow attributionItems: 0 is the first label, 1 the second, and every other
        // index, in practice 2, opens the telemetry dialog.
        when (which) {
            0 -> // Mapbox のページをブラウザで開く
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mapbox.com/about/maps/"))
                        // SINGLE_TOP asks the system to reuse the target activity if it is already
                        // at the top of its task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.mapbox_attributionErrorNoBrowser, Toast.LENGTH_LONG).show()
                    CrashReporter.recordException(e)
                }

            // The fragment is swapped in through the navigator with the last argument true; the
            // null third argument is passed as is.
            1 -> FragmentNavigator.replaceFragment(
                activity,
                WebViewFragment2.Companion.newInstance(PageScreen.MAPBOX_ATTRIBUTE, "https://maps.example/promo/app/license/attribution.html", false),
                null,
                true
            )

            else -> showAttributionDialog()
        }
    }

    /**
     * ③ 位置情報取得について 選択時に表示される「属性ダイアログ」
     *
     */
    fun showAttributionDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setView(R.layout.mapbox_attribute_dialog)
        // Views are looked up only after show(), because the dialog's layout is not created before
        // then.
        attributionDialog = builder.show()

        // 以前の SharedPreferences の設定を TelemetryUtils の設定に移行
        migrateTelemetryPreference()

        // The state is read once, after migration, and captured by the click handlers; e.g. if it
        // is true, tapping opt-out writes false, while tapping opt-in writes nothing and only
        // shows the toast.
        val optedIn = TelemetryUtils.getEventsCollectionState()
        if (attributionDialog != null) {
            val text1 = attributionDialog!!.findViewById<TextView>(R.id.mapbox_attribute_text1)
            if (text1 != null) {
                text1.setOnClickListener { v: View? -> this.openPrivacyPolicy() }
            }
            val text2 = attributionDialog!!.findViewById<TextView>(R.id.mapbox_attribute_text2)
            if (text2 != null) {
                text2.setOnClickListener { v: View? -> this.onOptOutClicked(optedIn) }
            }

            val text3 = attributionDialog!!.findViewById<TextView>(R.id.mapbox_attribute_text3)
            if (text3 != null) {
                // The label differs by current state so an already-enabled user sees a "keep
                // allowing" wording.
                text3.text = if (optedIn) "取得を引き続き許可する" else "取得を許可する"
            }
            if (text3 != null) {
                text3.setOnClickListener { v: View? -> this.onOptInClicked(optedIn) }
            }
        }
    }

    /**
     * Dismisses whichever dialog is still showing; dialogs that are null or already closed are
     * skipped.
     */
    override fun onStop() {
        if (listDialog != null && listDialog!!.isShowing) {
            listDialog!!.dismiss()
        }
        if (attributionDialog != null && attributionDialog!!.isShowing) {
            attributionDialog!!.dismiss()
        }
    }

    /**
     * The delegate is not used; the entries come from the fixed list built in showAttributionList.
     */
    override fun showAttribution(mapAttributionDelegate: MapAttributionDelegate) {
        showAttributionList()
    }
}
