/*
 * Builds the alert and push-notification settings screen: a master push switch, an appointment
 * push switch and, for a logged-in user, push and mail alert switches plus one switch per saved
 * search condition, grouped by property category. onCreateView inflates the layout and wires the
 * top switches. It then loads saved conditions from the local search condition store into
 * savedSettingsByCode and draws them through addKindGroup; for a logged-in user this happens after
 * a server classification sync. Each toggle opens the sync dialog and writes the change through
 * EstatePushManager, SearchConditionUtil or ConditionSync. On completion it calls
 * updateSwitchStates and refreshSavedArea to redraw from stored state. The suppressListeners flag
 * and the switch tag value 1 keep switch changes made by the code from re-entering the change
 * handlers.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.estate.ui2.ConditionsViewBuilder
import app.realestate.core.CrashReporter
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SyncAction
import app.extensions.ResourceUtils
import app.extensions.launchIo
import app.helpers.MyAlertHelper
import inquiry.AlertDialogs
import inquiry.EstateDetailViews
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import listeners.AlertCallback
import app.listing.ConditionListener
import app.listing2.SearchCondition
import org.json.JSONException
import org.json.JSONObject
import app.search3.ConditionSync
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import java.lang.reflect.InvocationTargetException
import java.text.ParseException
import java.util.Calendar

/**
 * アラート設定・プッシュ通知設定ページ
 *
 * アラート設定の変更が可能なページです。
 */
class PushSettingViewFragment : TopChildFragment() {

    /**
     * Root view kept from onCreateView; shadowableElement, loadSavedSettings, refreshSavedArea and
     * showChannelPushSetting look up child views through it, so it must be set before any of them
     * run.
     */
    private var vRootView: View? = null
    /**
     * Sync progress dialog; openAlertSyncDialog replaces it only when it is null or no longer
     * showing, so repeated opens during one operation keep a single dialog, and dismissAlertDialog
     * and onDestroyView close it.
     */
    private var syncAlertDialog: AlertDialog? = null
    /**
     * Dialog telling the user the setting could not be applied, opened from updateAlertSetting on
     * failure under the same not-already-showing rule.
     */
    private var syncConfirmDialog: AlertDialog? = null
    /**
     * Push and mail alert switches are assigned only in bindChildSwitches, which runs only for a
     * logged-in user, so otherwise they stay null and updateSwitchStates returns without doing
     * anything.
     */
    private var pushSwitch: Switch? = null
    private var mailSwitch: Switch? = null

    /**
     * キーは物件種目コード
     * 値は保存済みの検索条件
     */
    private val savedSettingsByCode = hashMapOf<String, MutableList<SearchCondition>>()

    /**
     * Handles the master push switch. Changes are dropped while suppressListeners is true;
     * otherwise the switch is locked for 1500 ms against repeat taps and the change is sent
     * through EstatePushManager.
     */
    private fun switchAllPush(view: View, check: Boolean) {
        val am = topActivity ?: return
        if (!suppressListeners) {
            // 強制早押し防止
            EstateDetailViews.disableForDelay(view, 1500L)
            // ログ送信用の値
            val behavior = if (check) "1" else "2"

            // The first callback opens the sync dialog and the second runs once the background
            // update succeeds. Through showAlert's completion, that second callback redraws the
            // switches and saved groups, closes the dialog, animates the shade and logs behavior,
            // "1" for on and "2" for off.
            EstatePushManager().refreshAllPushInBackground(am, check,
                    {
                        // 同期中ダイアログの表示
                        openAlertSyncDialog()
                    },
                    {
                        // 成功時はUI変更
                        MyAlertHelper.showAlert(am, object : AlertCallback {
                            override fun onCompleteUpdate() {
                                updateSwitchStates()
                                refreshSavedArea()
                                dismissAlertDialog()
                                // shadowableElement reads isPushAllEnabled from the store, so the
                                // shade follows the saved value rather than the switch position.
                                shadowableElement(true)
                                AnalyticsLogger.sendScreenLog(am,
                                        PageScreen.PUSH_SETTING, "setpush", "all", behavior, null)
                            }
                        })
                    })
        }
    }

    /**
     * Does nothing when no dialog exists; the reference is kept, and openAlertSyncDialog replaces
     * it once it is no longer showing.
     */
    private fun dismissAlertDialog() {
        syncAlertDialog?.dismiss()
    }

    /**
     * Appends one category block to container only when conditionTable has an entry under
     * kind.type, so a category with no saved condition adds nothing. The block gets the category
     * color, icon and label, then one child panel per condition in list order.
     */
    private fun addKindGroup(container: LinearLayout, kind: EstateCategory,
                             conditionTable: Map<String, MutableList<SearchCondition>>) {
        val am = topActivity ?: return
        if (!conditionTable.containsKey(kind.type)) {
            return
        }

        val kindGroupView = am.layoutInflater.inflate(
                R.layout.push_setting_kind_parent,
                null
        )
        // 物件種目カラーに変更
        val titleBack = kindGroupView.findViewById(R.id.estate_type_title_area) as View
        titleBack.setBackgroundColor(ContextCompat.getColor(am, kind.bgColor))
        // 物件種アイコンの変更
        val icon = kindGroupView.findViewById(R.id.estate_type_icon) as ImageView
        icon.setImageResource(kind.ownerModeIconId)
        // 物件種カテゴリラベルの付与
        val label =
                kindGroupView.findViewById(R.id.estate_type_label) as TextView
        label.setText(kind.label)

        // 以下子要素ドローイングの為の処理
        val childLayout =
                kindGroupView.findViewById(R.id.child_items_area) as LinearLayout
        // 子要素の追記処理
        var index = 0
        (conditionTable[kind.type] ?: error("")).forEach { con ->
            // パネル追記
            val panel = am.layoutInflater.inflate(
                    R.layout.push_setting_kind_child_item, null)
            // Each panel is built inside the try. If binding throws one of the four caught
            // exceptions, the exception goes to CrashReporter and that panel is not added, but the
            // remaining conditions are still drawn.
            try {
                val builder =
                    ConditionsViewBuilder(index)
                // index counts conditions attempted, not panels added: it increments right after
                // the builder is made, so a panel that fails later still uses up its index; e.g. a
                // failure on the second condition still gives the third builder index 2.
                index++
                // 保存名設定
                val saveName = con.stationName
                val nameView = panel.findViewById(R.id.saved_name) as TextView
                nameView.text = saveName

                val switchView = panel.findViewById(R.id.child_switch) as Switch
                // The condition keyword is the key for its push flag; loadSavedSettings fills it
                // from the stored saveName, and a null keyword becomes the empty string.
                val sortKey = con.keyword ?: ""
                val isEnabled = EstatePushManager
                        .isPushConditionEnabled(dataManager, sortKey)

                switchView.isChecked = isEnabled
                // A condition over the city/area limit is forced off and locked, whatever its
                // stored flag says.
                if (SearchConditionUtil
                                .isOverCityAndAreaLimit(con)) {
                    // 市区町村/エリアの指定数が上限を超える場合は無効化
                    switchView.isChecked = false
                    switchView.isEnabled = false
                } else {
                    switchView.isEnabled = true
                }
                // The listener is attached only after isChecked and isEnabled are set above, so
                // that initial state does not trigger onChildSwitchChanged.
                switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                    onChildSwitchChanged(
                            switchView, this, am, kind, sortKey, am, buttonView, isChecked)
                }
                // 表示ビルダで表示バインド処理
                builder.bindConditions(panel, con)
                // The panel is added only after bindConditions returns, so a condition whose
                // binding throws leaves no half-filled row.
                childLayout.addView(panel)
            } catch (e: IllegalAccessException) {
                CrashReporter.recordException(e)
            } catch (e: NoSuchFieldException) {
                CrashReporter.recordException(e)
            } catch (e: InvocationTargetException) {
                CrashReporter.recordException(e)
            } catch (e: ParseException) {
                CrashReporter.recordException(e)
            }
        }
        // The group is added even when every child panel failed, which leaves a titled block with
        // no rows.
        container.addView(kindGroupView)
    }

    override fun onStart() {
        super.onStart()
        // Syncs the drawer state and the hamburger button each time the fragment starts.
        refreshDrawerState()
        topActivity?.setupHamburgerClick()
    }

    override fun onResume() {
        super.onResume()
        // Highlights this page's drawer entry; page is set to PUSH_SETTING in onCreateView.
        topActivity?.navigationDrawer?.selectMenuItem(page)
    }

    /**
     * Copies the stored alert flags onto the push and mail switches. When either switch is null it
     * returns before touching suppressListeners. Otherwise it raises the flag around the writes,
     * so the listeners from bindChildSwitches ignore these changes.
     */
    private fun updateSwitchStates() {
        val mAdapter = pushSwitch ?: return
        val emailAdapter = mailSwitch ?: return
        // リスナーを無効化してトグル状態の変更ループを防ぐ
        suppressListeners = true

        // 現在の設定状態を取得
        val isPush = SearchConditionUtil.isAlertEmailEnabled(intentManager)
        val isNotify = SearchConditionUtil.isAlertNotified(intentManager)
        // 比較して異なっている場合にのみトグルの状態を上書きする
        if (mAdapter.isChecked != isPush) {
            mAdapter.isChecked = isPush
        }
        if (emailAdapter.isChecked != isNotify) {
            emailAdapter.isChecked = isNotify
        }

        // Must be cleared here; if it stayed true, every later user toggle of the master, push and
        // mail switches would be ignored.
        suppressListeners = false
    }

    /**
     * 状態更新時に対象エレメントにシャドウを掛ける。
     *
     * @param aniEnabled アニメーションを有効化するかどうか
     */
    private fun shadowableElement(aniEnabled: Boolean) {
        // With animation off the duration is 0, so onCreateView applies the starting shade
        // instantly.
        val aniDuration = if (aniEnabled) 300 else 0
        val view = vRootView!!
        val shadowView = view.findViewById<View>(R.id.push_setting_other_area_shadow)
        // Reads the stored master flag, not the switch. When push-all is on, the shadow stops
        // taking clicks and fades from 0.4 to 0 alpha. When it is off, the shadow fades in to 0.4
        // and takes clicks on itself.
        val isChecked = dataManager!!.cityStore.isPushAllEnabled
        shadowView.isClickable = !isChecked
        // シャドウアニメーション
        val ani = AlphaAnimation(
                if (isChecked) 0.4f else 0f,
                if (isChecked) 0f else 0.4f
        )
        ani.duration = aniDuration.toLong()
        // fillAfter keeps the end alpha once the animation finishes; without it the view returns
        // to its layout alpha.
        ani.fillAfter = true
        shadowView.startAnimation(ani)
    }

    /**
     * 子要素のスイッチにイベントハンドラをバインドする。
     *
     * @param parent 設定画面のRootView
     */
    private fun bindChildSwitches(parent: View) {

        // The switches are looked up under parent, the channel receive area, not under the root
        // view.
        pushSwitch = parent.findViewById(R.id.push_switch_item)
        mailSwitch = parent.findViewById(R.id.mail_switch_item)
        // 現在の設定に従い初期化
        updateSwitchStates()

        // Each listener drops events while suppressListeners is true, locks the switch for 1500 ms
        // against repeat taps, and returns without saving if the activity is gone.
        if (pushSwitch != null) {
            pushSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!suppressListeners) {
                    // 連打対策
                    EstateDetailViews.disableForDelay(
                            buttonView, 1500L)
                    val am = topActivity ?: return@setOnCheckedChangeListener
                    switchPushConfig(am, isChecked)
                }
            }
        }
        if (mailSwitch != null) {
            mailSwitch!!.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!suppressListeners) {
                    // 連打対策
                    EstateDetailViews.disableForDelay(
                            buttonView, 1500L)
                    val am = topActivity ?: return@setOnCheckedChangeListener
                    switchMailConfig(am, isChecked)
                }
            }
        }
    }


    /**
     * Sends the per-category toggle log. Five categories have their own label; any other,
     * including RENTAL, is logged as "rent". The value is "1" for on and "2" for off.
     */
    fun trackKindSetting(kind: EstateCategory, isChecked: Boolean) {
        val kindLabel = when (kind) {
            EstateCategory.NEW_HOUSE -> "newhou"
            EstateCategory.NEW_APARTMENT -> "newman"
            EstateCategory.USED_APARTMENT -> "usedman"
            EstateCategory.USED_HOUSE -> "usedhou"
            EstateCategory.LAND -> "land"
            else -> "rent"
        }
        val dValue = if (isChecked) "1" else "2"
        AnalyticsLogger.sendScreenLog(topActivity, PageScreen.PUSH_SETTING, "setpush",
            kindLabel, dValue, null)

    }

    /**
     * Server path for a child switch, taken when logged in. It opens the sync dialog and refreshes
     * the condition classification. On success it dispatches the switch change, then sends the new
     * flag for sortKey with a completion that redraws the saved groups, logs the category, resyncs
     * the top switches and closes the dialog.
     */
    private fun switchAlertConditionMY(
            am: TopActivity, switchView: Switch,
            kind: EstateCategory, sortKey: String, isChecked: Boolean) {
        openAlertSyncDialog()

        ConditionSync.classifyConditions(
                am, true, object : ConditionListener {
            override fun onSuccess(conditionArrays: JSONObject?) {
                // アラートの状態変更
                MyAlertHelper.dispatchAlert(
                        intentManager,
                        conditionArrays,
                        SyncAction.CHANGE_SWITCH_ALERT_CONDITION)
                // API実行処理
                // フラグのON/OFFコールバック
                val completion =
                        EstatePushManager.createAlertSwitchCheckListener(
                                am, switchView, sortKey, isChecked, am,
                                {
                                    // 完了時のコールバック
                                    MyAlertHelper.showAlert(requireActivity(),
                                            object : AlertCallback {
                                                override fun onCompleteUpdate() {
                                                    // UI状態の上書き
                                                    refreshSavedArea()
                                                    // ログ記録
                                                    trackKindSetting(kind, isChecked)
                                                    updateSwitchStates()
                                                    dismissAlertDialog()
                                                }
                                            })
                                })
                // The flag is sent as the string "true" or "false"; the completion built above is
                // passed in, so the UI refresh waits for this call to report back.
                EstatePushManager.setPushCondition(am, sortKey,
                        isChecked.toString(), true, completion)
            }

            override fun onFailure(result: OkHttpCommonManager.Result?) {
                // 同期情報が取得出来なかった場合はダイアログを閉じる
                am.runOnUiThread {
                    // The tag must be set before isChecked is reverted. The revert fires the
                    // listener; onChildSwitchChanged sees tag 1, clears it and returns, so the
                    // rollback starts no second sync. isEnabled is restored because
                    // onChildSwitchChanged disabled the switch.
                    switchView.tag = 1
                    switchView.isChecked = !isChecked
                    switchView.isEnabled = true
                    dismissAlertDialog()
                }
            }
        })
    }

    /**
     * Applies the push alert switch. The sync dialog opens only while the activity is alive; the
     * stored change is made later, in showAlert's completion, inside the block passed to launchIo.
     */
    private fun switchPushConfig(am: TopActivity, isChecked: Boolean) {

        if(ResourceUtils.isAlive(topActivity)) {
            openAlertSyncDialog()
        }

        // プッシュ
        MyAlertHelper.showAlert(am, object : AlertCallback {
            override fun onCompleteUpdate() {

                launchIo {
                    // 過去のステータスを保持しておく
                    val preStatus = SearchConditionUtil.getMyAlertCode(intentManager)
                    val preIsAvailable =
                        SearchConditionUtil.isAlertEmailEnabled(intentManager)
                    val preIsNotified = SearchConditionUtil.isAlertNotified(intentManager)
                    // The logged value describes the old state: "2" when the first flag was on,
                    // "1" when it was off.
                    val preStatusStr = if (preIsAvailable) "2" else "1"
                    AnalyticsLogger.sendScreenLog(topActivity, PageScreen.PUSH_SETTING, "push", "_",
                        preStatusStr, null)
                    // Checked case by case, every branch saves the first flag as isChecked and
                    // keeps the second as preIsNotified; e.g. a previous state of (true, false)
                    // with isChecked false reaches the last branch and saves (false, false).
                    if (!preIsAvailable && !preIsNotified && !isChecked) {
                        // 変更なし
                        SearchConditionUtil.saveAlertSetting(false, false,
                                intentManager)
                    } else if (preIsAvailable && preIsNotified && isChecked) {
                        // 変更なし
                        SearchConditionUtil.saveAlertSetting(true, true,
                                intentManager)
                    } else if (!preIsAvailable && !isChecked) {
                        SearchConditionUtil.saveAlertSetting(false,
                                preIsNotified, intentManager)
                    } else if (preIsAvailable && isChecked) {
                        SearchConditionUtil.saveAlertSetting(true,
                                preIsNotified, intentManager)
                    } else {
                        SearchConditionUtil.saveAlertSetting(
                                !preIsAvailable, preIsNotified, intentManager)
                    }
                    // UIと同期を取る
                    am.runOnUiThread { updateAlertSetting(preStatus) }
                }
            }
        })
    }

    /**
     * Mail counterpart of switchPushConfig: here the second flag takes the new value and the first
     * is kept.
     */
    private fun switchMailConfig(am: TopActivity, isChecked: Boolean) {
        if(ResourceUtils.isAlive(topActivity)) {
            openAlertSyncDialog()
        }
        // メール
        MyAlertHelper.showAlert(am, object : AlertCallback {
            override fun onCompleteUpdate() {
                launchIo {


                    // 過去のステータスを保持しておく
                    val preStatus = SearchConditionUtil.getMyAlertCode(intentManager)
                    val preIsAvailable =
                        SearchConditionUtil.isAlertEmailEnabled(intentManager)
                    val preIsNotified = SearchConditionUtil.isAlertNotified(intentManager)
                    // Logs the old second flag: "2" when it was on, "1" when it was off.
                    val preStatusStr = if (preIsNotified) "2" else "1"
                    AnalyticsLogger.sendScreenLog(topActivity, PageScreen.PUSH_SETTING, "mail", "_",
                        preStatusStr, null)
                    // Every branch keeps the first flag as preIsAvailable and saves the second as
                    // isChecked; e.g. a previous state of (false, true) with isChecked false
                    // reaches the last branch and saves (false, false).
                    if (!preIsAvailable && !preIsNotified && !isChecked) {
                        // 変更なし
                        // 状態は保持
                        SearchConditionUtil.saveAlertSetting(false, false,
                                intentManager)
                    } else if (preIsAvailable && preIsNotified && isChecked) {
                        // 変更なし
                        SearchConditionUtil.saveAlertSetting(true, true,
                                intentManager)
                    } else if (!preIsNotified && !isChecked) {
                        SearchConditionUtil.saveAlertSetting(
                                preIsAvailable, false, intentManager)
                    } else if (preIsNotified && isChecked) {
                        SearchConditionUtil.saveAlertSetting(
                                preIsAvailable, true, intentManager)
                    } else {
                        SearchConditionUtil.saveAlertSetting(
                                preIsAvailable, !preIsNotified, intentManager)
                    }
                    // UIと同期を取る
                    am.runOnUiThread { updateAlertSetting(preStatus) }
                }
            }
        })
    }

    /**
     * Reloads conditions through ConditionSync after the flags were saved locally; preCode is the
     * alert code from before that save. The dialog opened here is skipped when the earlier one is
     * still showing.
     */
    private fun updateAlertSetting(preCode: String) {
        val am = topActivity ?: return
        if(ResourceUtils.isAlive(am)) {
            openAlertSyncDialog()
        }
        ConditionSync.loadConditions(am, object : ConditionListener {
            // On success the switches and saved groups are redrawn from the stored state inside
            // showAlert's completion.
            override fun onSuccess(conditionArrays: JSONObject?) {
                // 成功時のコールバック
                MyAlertHelper.showAlert(am, object : AlertCallback {
                    override fun onCompleteUpdate() {
                        // UIと同期して更新
                        updateSwitchStates()
                        refreshSavedArea()
                        dismissAlertDialog()
                    }
                })
            }

            override fun onFailure(result: OkHttpCommonManager.Result?) {
                // On failure the stored code is first rolled back to preCode, so
                // updateSwitchStates then shows the switch positions from before the change. The
                // error dialog opens only if the activity is alive.
                am.runOnUiThread {
                    // エラー発生時は変更前の値に戻す
                    SearchConditionUtil
                            .saveMyAlertSetting(preCode, intentManager)
                    // UIと同期
                    updateSwitchStates()
                    dismissAlertDialog()

                    // エラーダイアログ表示
                    if(ResourceUtils.isAlive(am)) {
                        openAlertSyncConfirmDialog()
                    }
                }
            }
        })
    }

    /**
     * Rebuilds savedSettingsByCode from the local search condition store and draws the groups.
     * When the store is unavailable nothing happens, and the map is not cleared. It appends groups
     * without clearing the area, and its only caller is onCreateView, which passes a newly
     * inflated area.
     */
    private fun loadSavedSettings() {
        val storedPushConditions =
                dataManager?.searchConditionStore?.all
        if (storedPushConditions != null) {
            savedSettingsByCode.clear()
            for (type in storedPushConditions) {
                // Entries whose sortKey is "1" are left out of the map, so they never get a row.
                if (StringUtils.isSameValue(type.sortKey, "1")) {
                    // これは表示に反映しない
                    continue
                }
                // A null JSON becomes an empty object, so the entry still parses instead of being
                // skipped.
                val json = type.conditionJson ?: "{}"
                // Only JSONException is caught here; that entry is dropped and the loop goes on
                // with the next one.
                try {
                    val condition  =
                        ConditionJsonParser.parseConditionsObject(JSONObject(json))
                    // The stored stationName timestamp plus one day becomes endDate, and the
                    // lineName timestamp becomes startDate.
                    val startDate =
                            DateUtils.addToDate(
                                    DateUtils.parseTimestamp(type.stationName),
                                Calendar.DATE, 1)
                    condition.endDate = startDate
                    condition.startDate =
                            DateUtils.parseTimestamp(type.lineName)
                    // keyword is the key addKindGroup later uses to read this condition's push
                    // flag.
                    condition.keyword = type.saveName ?: ""
                    // 市区町村の設定
                    condition.cityName = type.areaCode

                    // Conditions are grouped by their category code; a condition with a null code
                    // is parsed but not stored.
                    val kindValue = condition.articleKind.code

                    if (kindValue != null &&
                            savedSettingsByCode.containsKey(kindValue)) {
                        savedSettingsByCode[kindValue]?.add(condition)
                    } else {
                        // キーの登録
                        val batches = ArrayList<SearchCondition>()
                        batches.add(condition)
                        // 格納
                        if (kindValue != null) {
                            savedSettingsByCode[kindValue] = batches
                        }
                    }
                } catch (e: JSONException) {
                    // 解析できない条件は読み飛ばす
                }

            }
            // 登録済みの設定が0件の場合は親の自分のアラート領域も非表示にする
            if (savedSettingsByCode.size == 0) {
                // アラート設定領域の非表示
                val settingItemsArea = vRootView
                        ?.findViewById<View>(R.id.push_setting_items_area_label)
                // With no groups the section label is hidden; the addKindGroup calls below still
                // run and add nothing.
                settingItemsArea?.visibility = View.GONE
            }
            // 保存済み設定エリア
            val settingItems =
                    vRootView?.findViewById<View>(R.id.push_setting_saved_area) as LinearLayout
            // Groups are drawn in this fixed order whatever the store order; refreshSavedArea
            // repeats the same order, so a redraw keeps positions.
            addKindGroup(settingItems, EstateCategory.RENTAL,
                    savedSettingsByCode)
            addKindGroup(settingItems, EstateCategory.USED_APARTMENT,
                    savedSettingsByCode)
            addKindGroup(settingItems, EstateCategory.NEW_APARTMENT,
                    savedSettingsByCode)
            addKindGroup(settingItems, EstateCategory.NEW_HOUSE,
                    savedSettingsByCode)
            addKindGroup(settingItems, EstateCategory.USED_HOUSE,
                    savedSettingsByCode)
            addKindGroup(settingItems, EstateCategory.LAND,
                    savedSettingsByCode)
        }
    }

    /**
     * 既存設定が更新された時に呼び出される。
     */
    private fun refreshSavedArea() {
        if (vRootView == null) {
            // ビュー未生成時は何もしない
            return
        }
        // 保存済み設定エリア
        val settingItems = vRootView!!
                .findViewById(R.id.push_setting_saved_area) as LinearLayout
        // The area is cleared first because addKindGroup only appends; without this, each refresh
        // would duplicate every group. Rebuilding rereads each child switch state from
        // EstatePushManager.
        settingItems.removeAllViews()
        // Draws from the map as last loaded, without rereading the store, so a redraw can change
        // switch states but not which conditions are listed.
        addKindGroup(settingItems, EstateCategory.RENTAL,
                savedSettingsByCode)
        addKindGroup(settingItems, EstateCategory.USED_APARTMENT,
                savedSettingsByCode)
        addKindGroup(settingItems, EstateCategory.NEW_APARTMENT,
                savedSettingsByCode)
        addKindGroup(settingItems, EstateCategory.NEW_HOUSE,
                savedSettingsByCode)
        addKindGroup(settingItems, EstateCategory.USED_HOUSE,
                savedSettingsByCode)
        addKindGroup(settingItems, EstateCategory.LAND,
                savedSettingsByCode)
    }

    /**
     * Returns no view when the activity is missing, and in that case the superclass call is
     * skipped too.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // ============================================================
        //
        // ベースActivity参照
        //
        // ------------------------------------------------------------
        val am = topActivity ?: return null
        // ============================================================
        //
        // スーパークラス参照
        //
        // ------------------------------------------------------------
        super.onCreateView(inflater, container, savedInstanceState)
        // ============================================================
        //
        // デフォルトフィールドの設定
        //
        // ------------------------------------------------------------
        page = PageScreen.PUSH_SETTING
        // vRootView is assigned right after inflation because shadowableElement below reads it.
        val view = inflater.inflate(R.layout.push_setting,
                container, false) as View
        vRootView = view
        // ============================================================
        //
        // 全体通知スイッチのセットアップ
        //
        // ------------------------------------------------------------
        val allPushSwitch = view
                .findViewById(R.id.push_setting_all_switch_item) as Switch
        // Starting states are set before the listeners are attached, so they do not trigger a
        // save.
        allPushSwitch.isChecked =
                dataManager!!.cityStore.isPushAllEnabled
        // Applies the shade for the stored master state with no animation.
        shadowableElement(false)
        allPushSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            switchAllPush(buttonView, isChecked)
        }
        // ============================================================
        //
        // アポイント通知スイッチのセットアップ
        //
        // ------------------------------------------------------------
        val appointSwitch =
                view.findViewById(R.id.push_setting_appoint_switch_item) as Switch
        appointSwitch.isChecked =
                dataManager!!.cityStore.isPushAppointEnabled
        appointSwitch.setOnCheckedChangeListener { _, isChecked ->
            // オン・オフが切り替わった時のフラグ更新
            val intentManager = am.applicationContext as IntentManager
            // The appointment flag is written directly, with no dialog, server sync or rollback.
            EstatePushManager().setAppointPushEnabled(
                isChecked, intentManager)
        }

        // When logged in, the channel area and its switches are bound first and then the
        // classification sync runs. Success and failure both load from the local store and close
        // the dialog, so a failed sync still shows the last stored conditions. When logged out,
        // the channel area stays hidden and the store is read at once.
        if (LoginManager.isLoggedIn()) {
            // 同期中ダイアログの表示
            openAlertSyncDialog()
            // チャンネル受信設定エリアの表示
            showChannelPushSetting()
            // 既存設定エリアの同期と開放
            ConditionSync.classifyConditions(
                    am, true, object : ConditionListener {
                override fun onSuccess(conditionArrays: JSONObject?) {
                    // 成功時のコールバック
                    am.runOnUiThread {
                        // Wrapped in runOnUiThread because these calls inflate and change views.
                        loadSavedSettings()
                        // プッシュ/メールスイッチへのステート反映
                        updateSwitchStates()
                        dismissAlertDialog()
                    }
                }

                override fun onFailure(result: OkHttpCommonManager.Result?) {
                    // 処理中のダイアログを消しておく
                    am.runOnUiThread {
                        loadSavedSettings()
                        // プッシュ/メールスイッチへのステート反映
                        updateSwitchStates()
                        dismissAlertDialog()
                    }
                }
            })
        } else {
            loadSavedSettings()
        }

        return view
    }

    /**
     * Reveals the channel receive area and binds its switches only for a logged-in user and only
     * when the root view exists.
     */
    private fun showChannelPushSetting() {
        if (LoginManager.isLoggedIn()) {
            vRootView?.findViewById<View>(R.id.channel_receive_push_setting)?.let {
                it.visibility = View.VISIBLE
                bindChildSwitches(it)
            }
        }
    }

    /**
     * Creates a new sync dialog only when none exists or the last one has stopped showing, so
     * overlapping operations share one.
     */
    private fun openAlertSyncDialog() {
        val manager = topActivity ?: return
        if (syncAlertDialog == null || !syncAlertDialog!!.isShowing) {
            syncAlertDialog = AlertDialogs.createSyncAlert(manager)
        }
    }

    /**
     * Same rule for the error dialog: a second failure while it is showing does not open another.
     */
    private fun openAlertSyncConfirmDialog() {
        val activity = topActivity ?: return
        if (syncConfirmDialog == null || !syncConfirmDialog!!.isShowing) {
            syncConfirmDialog = AlertDialogs.createCannotSettingAlert(activity)
        }
    }

    /**
     * Closes any dialog still showing and drops both references before the view is destroyed, so
     * the next open builds new dialogs against the current activity.
     */
    override fun onDestroyView() {
        if (syncAlertDialog != null && syncAlertDialog!!.isShowing) {
            syncAlertDialog!!.dismiss()
        }
        syncAlertDialog = null
        if (syncConfirmDialog != null && syncConfirmDialog!!.isShowing) {
            syncConfirmDialog!!.dismiss()
        }
        syncConfirmDialog = null
        super.onDestroyView()
    }

    companion object {

        // Factory method
        fun newInstance(): PushSettingViewFragment {
            return PushSettingViewFragment()
        }

        /**
         * 子要素スイッチ切り替え時の処理
         */
        private fun onChildSwitchChanged(
            childSwitch: Switch,
            pushSettingPage: PushSettingViewFragment, am: TopActivity,
            kind: EstateCategory, sortKey: String,
            context: TopActivity,
            buttonView: CompoundButton,
            isChecked: Boolean) {
            // Tag 1 marks a change made by the rollback in switchAlertConditionMY; it is consumed
            // once here and the change is ignored. Any other tag, or none, goes on to the save.
            val switchTag = childSwitch.tag
            if (switchTag is Int) {
                // タグが1の場合はタグを戻して処理しない
                val id = switchTag as Int
                if (id == 1) {
                    childSwitch.tag = null
                    return
                }
            }
            // 連打防止
            childSwitch.isEnabled = false
            // The switch stays disabled during the logged-in sync; if that sync fails,
            // switchAlertConditionMY enables it again. A logged-out user changes only the local
            // flag and gets the switch back at once.
            if (LoginManager.isLoggedIn()) {
                // アラートの状態変更
                pushSettingPage.switchAlertConditionMY(
                        am, childSwitch, kind, sortKey, isChecked)
            } else {
                // プッシュオプションの変更
                EstatePushManager.setPushCondition(context, sortKey,
                        isChecked.toString())
                childSwitch.isEnabled = true

            }
        }

    }

    /**
     * Set by updateSwitchStates while it writes switch states; the master, push and mail handlers
     * ignore changes while it is true, and child switches use the tag instead.
     */
    private var suppressListeners = false
}
