/*
 * Builds a full-screen dialog in which the user picks property categories and search conditions
 * for the map fragment, and keeps the result as parameter maps, one per category. A fixed table of
 * ListingPanel descriptors, grouped by item name in conditionRowsByKind, describes every
 * condition, and refreshConditionRows shows a panel's row only while at least one of its
 * categories is enabled in conditionsByKind. createRowView builds each row from the panel's
 * pageNumber type: checkbox, single choice, from/to range or keyword. Every edit first changes the
 * panel's own state and then copies its value into the groups of each category the panel serves.
 * Callers read the outcome through getParameters, toKindsJson and toConditionsJson, and can push
 * earlier state back in through setKindEnabled and restoreConditions.
 */
package app.telvavia

import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.util2.StringUtils
import app.listing2.GroupIndex
import app.listing2.ListingPanel
import app.endpoints.EstateCategory
import app.extensions.getValueOrNull
import app.extensions.pixels
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.AbstractMapFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import inquiry.KeywordSearchDialog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every view is inflated and styled through topActivity, and mapboxBaseFragment is called back
 * when the dialog is closed by cancel or back.
 */
class MapConditionDialogFragment(
    private val topActivity: TopActivity,
    private val mapboxBaseFragment: AbstractMapFragment,
    private val isCross: Boolean
) : DialogFragment() {

    /**
     * Root view inflated in onCreateView. setupConditionArea and clearAllConditions reach the
     * scrolling condition area through it, and both do nothing while it is null.
     */
    private var conditionView: View? = null

    // Dialog
    private var conditionDialog: AlertDialog? = null
    /**
     * Plain dialog that hosts the keyword picker. A new one is created on each keyword-row click,
     * getKeywordDialog hands it out, and it is set back to null when cancelled.
     */
    private var popupDialog: Dialog? = null

    /**
     * Set when the permission result with request code 1 comes back granted. The next picker show
     * receives it, and it is reset right after that show, so it affects exactly one show.
     */
    private var pendingPermissionClick = false
    /**
     * The keyword row from the most recent type "4" createRowView call. onRequestPermissionsResult
     * clicks it again to reopen the picker.
     */
    private var pendingClickView: View? = null
    /**
     * The last keyword picker created; onDestroyView releases it.
     */
    private var keywordPicker: KeywordSearchDialog? = null

    // 項目名ごとの表示グループ
    private val rowHolders = HashMap<String, KindGroupHolder>()

    // カテゴリ単位の条件（賃貸,分譲,土地）
    private val conditionsByKind: LinkedHashMap<EstateCategory, GroupIndex> = linkedMapOf(
        EstateCategory.RENTAL to GroupIndex(),
        EstateCategory.NEW_APARTMENT to GroupIndex(),
        EstateCategory.USED_APARTMENT to GroupIndex(),
        EstateCategory.NEW_HOUSE to GroupIndex(),
        EstateCategory.USED_HOUSE to GroupIndex(),
        EstateCategory.LAND to GroupIndex()
    )

    // 項目とカテゴリごとの条件（コード + 詳細内訳）
    private var conditionRowsByKind = buildConditionRows()

    /**
     * Colors the keyword box by comparing its text with the hint string: hint color while they are
     * equal, normal text color otherwise. It goes by text alone, so a typed keyword that happens
     * to equal the hint is also shown in hint color.
     */
    internal fun setKeywordHintColor(view: TextView, hint: String) {
        if (StringUtils.isSameText(view.text.toString(), hint)) {
            view.setTextColor(ContextCompat.getColor(topActivity, R.color.keyword_text_color_hint))
        } else {
            view.setTextColor(ContextCompat.getColor(topActivity, R.color.keyword_text_color))
        }
    }

    // キーワード検索条件
    private fun createKeywordCondition(dispNo: Int): ListingPanel {
        // Keyword panel of type "4" for all six categories, so a decided keyword is written into
        // the parameters of each of them. Its label stays empty because labels are only read as
        // dialog titles by types "2" and "3".
        val panel = ListingPanel()
        // maxItems receives the running position from buildConditionRows. refreshConditionRows
        // uses it as the display-order tag of the group this panel creates, so lower numbers sit
        // higher in the list.
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.kinds.add(EstateCategory.LAND)
        // pageNumber selects the row kind in createRowView, the reset values in
        // refreshConditionRows and the JSON fields in toConditionsJson: "1" checkbox, "2" single
        // choice, "3" from/to range, "4" keyword.
        panel.pageNumber = "4"
        panel.rentalTitle = "query"
        panel.defaultTitle = "query"
        panel.newApartmentTitle = "p"
        panel.label = ""
        return panel
    }

    /**
     * Rent range panel of type "3", for RENTAL only. selected holds the lower-bound choices and
     * extras holds the upper-bound choices, each mapping a visible label to the value that is
     * sent. The first entry on each side maps to an empty string, which
     * updateMultiSelectParameters treats as no bound, so that parameter is removed.
     */
    private fun createPriceRentCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "3"
        panel.rentalTitle = "rent_from"
        panel.rentalFooter = "rent_to"
        panel.label = "賃料"
        // sortKey and filterText hold the chosen lower and upper labels. Each must be a key of
        // selected or extras respectively; otherwise the lookup yields null and that bound counts
        // as unset. Example: sortKey "5万円" looks up "50000".
        panel.sortKey = "下限なし"
        // The range dialog creates its radio buttons in this map's iteration order and gives them
        // ids 0, 1, 2 and so on by position.
        panel.selected.put("下限なし", "")
        panel.selected.put("2万円", "20000")
        panel.selected.put("2.5万円", "25000")
        panel.selected.put("3万円", "30000")
        panel.selected.put("3.5万円", "35000")
        panel.selected.put("4万円", "40000")
        panel.selected.put("4.5万円", "45000")
        panel.selected.put("5万円", "50000")
        panel.selected.put("5.5万円", "55000")
        panel.selected.put("6万円", "60000")
        panel.selected.put("6.5万円", "65000")
        panel.selected.put("7万円", "70000")
        panel.selected.put("7.5万円", "75000")
        panel.selected.put("8万円", "80000")
        panel.selected.put("8.5万円", "85000")
        panel.selected.put("9万円", "90000")
        panel.selected.put("9.5万円", "95000")
        panel.selected.put("10万円", "100000")
        panel.selected.put("10.5万円", "105000")
        panel.selected.put("11万円", "110000")
        panel.selected.put("11.5万円", "115000")
        panel.selected.put("12万円", "120000")
        panel.selected.put("12.5万円", "125000")
        panel.selected.put("13万円", "130000")
        panel.selected.put("13.5万円", "135000")
        panel.selected.put("14万円", "140000")
        panel.selected.put("14.5万円", "145000")
        panel.selected.put("15万円", "150000")
        panel.selected.put("15.5万円", "155000")
        panel.selected.put("16万円", "160000")
        panel.selected.put("17万円", "170000")
        panel.selected.put("18万円", "180000")
        panel.selected.put("19万円", "190000")
        panel.selected.put("20万円", "200000")
        panel.selected.put("21万円", "210000")
        panel.selected.put("22万円", "220000")
        panel.selected.put("23万円", "230000")
        panel.selected.put("24万円", "240000")
        panel.selected.put("25万円", "250000")
        panel.selected.put("26万円", "260000")
        panel.selected.put("27万円", "270000")
        panel.selected.put("28万円", "280000")
        panel.selected.put("29万円", "290000")
        panel.selected.put("30万円", "300000")
        panel.selected.put("35万円", "350000")
        panel.selected.put("40万円", "400000")
        panel.selected.put("45万円", "450000")
        panel.selected.put("50万円", "500000")
        panel.selected.put("70万円", "700000")
        panel.selected.put("100万円", "1000000")
        // The upper list offers the same values as the lower list, with "上限なし" in place of "下限なし"
        // as its empty entry.
        panel.filterText = "上限なし"
        panel.extras.put("上限なし", "")
        panel.extras.put("2万円", "20000")
        panel.extras.put("2.5万円", "25000")
        panel.extras.put("3万円", "30000")
        panel.extras.put("3.5万円", "35000")
        panel.extras.put("4万円", "40000")
        panel.extras.put("4.5万円", "45000")
        panel.extras.put("5万円", "50000")
        panel.extras.put("5.5万円", "55000")
        panel.extras.put("6万円", "60000")
        panel.extras.put("6.5万円", "65000")
        panel.extras.put("7万円", "70000")
        panel.extras.put("7.5万円", "75000")
        panel.extras.put("8万円", "80000")
        panel.extras.put("8.5万円", "85000")
        panel.extras.put("9万円", "90000")
        panel.extras.put("9.5万円", "95000")
        panel.extras.put("10万円", "100000")
        panel.extras.put("10.5万円", "105000")
        panel.extras.put("11万円", "110000")
        panel.extras.put("11.5万円", "115000")
        panel.extras.put("12万円", "120000")
        panel.extras.put("12.5万円", "125000")
        panel.extras.put("13万円", "130000")
        panel.extras.put("13.5万円", "135000")
        panel.extras.put("14万円", "140000")
        panel.extras.put("14.5万円", "145000")
        panel.extras.put("15万円", "150000")
        panel.extras.put("15.5万円", "155000")
        panel.extras.put("16万円", "160000")
        panel.extras.put("17万円", "170000")
        panel.extras.put("18万円", "180000")
        panel.extras.put("19万円", "190000")
        panel.extras.put("20万円", "200000")
        panel.extras.put("21万円", "210000")
        panel.extras.put("22万円", "220000")
        panel.extras.put("23万円", "230000")
        panel.extras.put("24万円", "240000")
        panel.extras.put("25万円", "250000")
        panel.extras.put("26万円", "260000")
        panel.extras.put("27万円", "270000")
        panel.extras.put("28万円", "280000")
        panel.extras.put("29万円", "290000")
        panel.extras.put("30万円", "300000")
        panel.extras.put("35万円", "350000")
        panel.extras.put("40万円", "400000")
        panel.extras.put("45万円", "450000")
        panel.extras.put("50万円", "500000")
        panel.extras.put("70万円", "700000")
        panel.extras.put("100万円", "1000000")
        return panel
    }

    // 行ビューの参照をリセット
    private fun resetConditions() {
        // Runs on cancel and on back. Only view references are dropped here: panel state and
        // conditionsByKind are kept, so selections survive, and the next onCreateView rebuilds the
        // rows from them. The map fragment is notified first.
        mapboxBaseFragment.onLocationUpdated()
        // Clearing the holders and nulling every panel's anchorView is what lets
        // refreshConditionRows build fresh rows next time. A panel still holding an anchorView
        // from the destroyed view would be skipped and never shown.
        rowHolders.clear()
        for (viewInfo in conditionRowsByKind.values) {
            for (panel in viewInfo) {
                panel.anchorView = null
                panel.panelView = null
            }
        }
        dismiss()
    }

    // 詳細内訳項目作成
    private fun createLayoutCondition(dispNo: Int): ListingPanel {
        // The layout panels (this one and the four createRoomLayout factories) are checkboxes for
        // five categories, LAND excluded. Each sets separate hints for rentals, for the default
        // case and for new apartments. A hint may hold several space-separated values such as "2 3
        // 4"; these are stored as one list element and joined with spaces again by getParameters.
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "ワンルーム"
        panel.rentalTitle = "rl_dtl"
        panel.rentalHint = "1"
        panel.defaultTitle = "rl_dtl"
        panel.defaultHint = "1"
        panel.newApartmentTitle = "rl"
        panel.newApartmentHint = "1"
        panel.label = "間取り"
        return panel
    }

    /**
     * Building-age panel of type "2" for RENTAL and the two used categories. attributes maps each
     * visible choice to its value, and subtitle names the chosen one. The "指定なし" choice maps to an
     * empty string, which clears the parameter and leaves the row unhighlighted.
     */
    private fun createBuildingAgeCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "2"
        panel.rentalTitle = "age"
        panel.defaultTitle = "age"
        panel.label = "築年数"
        panel.attributes.put("指定なし", "")
        panel.attributes.put("1年以内", "1")
        panel.attributes.put("2年以内", "2")
        panel.attributes.put("3年以内", "3")
        panel.attributes.put("5年以内", "5")
        panel.attributes.put("7年以内", "7")
        panel.attributes.put("10年以内", "10")
        panel.attributes.put("15年以内", "15")
        panel.attributes.put("20年以内", "20")
        panel.attributes.put("25年以内", "25")
        panel.attributes.put("30年以内", "30")
        panel.attributes.put("35年以内", "35")
        panel.subtitle = "指定なし"
        return panel
    }

    /**
     * Second of the layout checkboxes. Its hints work the same way as in createLayoutCondition.
     */
    private fun createRoomLayout1Condition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "1K/1DK/1LDK"
        panel.rentalTitle = "rl_dtl"
        panel.rentalHint = "2 3 4"
        panel.defaultTitle = "rl_dtl"
        panel.defaultHint = "2 3"
        panel.newApartmentTitle = "rl"
        panel.newApartmentHint = "2"
        panel.label = "間取り"
        return panel
    }

    /**
     * Building-area range for NEW_HOUSE and USED_HOUSE only. It sets both default and
     * new-apartment title/footer names; which pair a category receives is decided by titleFor and
     * footerFor on the panel.
     */
    private fun createBuildingAreaCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "3"
        panel.defaultTitle = "ba_from"
        panel.defaultFooter = "ba_to"
        panel.newApartmentTitle = "ba_from"
        panel.newApartmentFooter = "ba_to"
        panel.label = "建物面積"
        panel.sortKey = "下限なし"
        panel.selected.put("下限なし", "")
        panel.selected.put("10㎡", "10")
        panel.selected.put("15㎡", "15")
        panel.selected.put("20㎡", "20")
        panel.selected.put("25㎡", "25")
        panel.selected.put("30㎡", "30")
        panel.selected.put("35㎡", "35")
        panel.selected.put("40㎡", "40")
        panel.selected.put("45㎡", "45")
        panel.selected.put("50㎡", "50")
        panel.selected.put("55㎡", "55")
        panel.selected.put("60㎡", "60")
        panel.selected.put("65㎡", "65")
        panel.selected.put("70㎡", "70")
        panel.selected.put("75㎡", "75")
        panel.selected.put("80㎡", "80")
        panel.selected.put("85㎡", "85")
        panel.selected.put("90㎡", "90")
        panel.selected.put("95㎡", "95")
        panel.selected.put("100㎡", "100")
        panel.selected.put("105㎡", "105")
        panel.selected.put("110㎡", "110")
        panel.selected.put("115㎡", "115")
        panel.selected.put("120㎡", "120")
        panel.selected.put("125㎡", "125")
        panel.selected.put("130㎡", "130")
        panel.selected.put("135㎡", "135")
        panel.selected.put("140㎡", "140")
        panel.selected.put("145㎡", "145")
        panel.selected.put("150㎡", "150")
        panel.selected.put("155㎡", "155")
        panel.selected.put("160㎡", "160")
        panel.selected.put("165㎡", "165")
        panel.selected.put("170㎡", "170")
        panel.selected.put("175㎡", "175")
        panel.selected.put("180㎡", "180")
        panel.selected.put("185㎡", "185")
        panel.selected.put("190㎡", "190")
        panel.selected.put("195㎡", "195")
        panel.selected.put("200㎡", "200")
        panel.filterText = "上限なし"
        panel.extras.put("上限なし", "")
        panel.extras.put("10㎡", "10")
        panel.extras.put("15㎡", "15")
        panel.extras.put("20㎡", "20")
        panel.extras.put("25㎡", "25")
        panel.extras.put("30㎡", "30")
        panel.extras.put("35㎡", "35")
        panel.extras.put("40㎡", "40")
        panel.extras.put("45㎡", "45")
        panel.extras.put("50㎡", "50")
        panel.extras.put("55㎡", "55")
        panel.extras.put("60㎡", "60")
        panel.extras.put("65㎡", "65")
        panel.extras.put("70㎡", "70")
        panel.extras.put("75㎡", "75")
        panel.extras.put("80㎡", "80")
        panel.extras.put("85㎡", "85")
        panel.extras.put("90㎡", "90")
        panel.extras.put("95㎡", "95")
        panel.extras.put("100㎡", "100")
        panel.extras.put("105㎡", "105")
        panel.extras.put("110㎡", "110")
        panel.extras.put("115㎡", "115")
        panel.extras.put("120㎡", "120")
        panel.extras.put("125㎡", "125")
        panel.extras.put("130㎡", "130")
        panel.extras.put("135㎡", "135")
        panel.extras.put("140㎡", "140")
        panel.extras.put("145㎡", "145")
        panel.extras.put("150㎡", "150")
        panel.extras.put("155㎡", "155")
        panel.extras.put("160㎡", "160")
        panel.extras.put("165㎡", "165")
        panel.extras.put("170㎡", "170")
        panel.extras.put("175㎡", "175")
        panel.extras.put("180㎡", "180")
        panel.extras.put("185㎡", "185")
        panel.extras.put("190㎡", "190")
        panel.extras.put("195㎡", "195")
        panel.extras.put("200㎡", "200")
        return panel
    }

    /**
     * Third of the layout checkboxes, built the same way as the others.
     */
    private fun createRoomLayout2Condition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "2K/2DK/2LDK"
        panel.rentalTitle = "rl_dtl"
        panel.rentalHint = "5 6 7"
        panel.defaultTitle = "rl_dtl"
        panel.defaultHint = "4 5"
        panel.newApartmentTitle = "rl"
        panel.newApartmentHint = "3"
        panel.label = "間取り"
        return panel
    }

    // 詳細内訳項目生成
    private fun buildConditionRows(): LinkedHashMap<String, ArrayList<ListingPanel>> {
        // Item names become group headings. getOrPut appends panels that share a name to one list,
        // and the LinkedHashMap keeps item names in first-use order, which is also the order of
        // toConditionsJson. index runs from 0 to 54 across the 55 calls, so each panel's maxItems
        // is unique and rises in call order; the five 間取り panels, for example, get 4 to 8.
        val conditionMap = LinkedHashMap<String, ArrayList<ListingPanel>>()
        var index = 0

        conditionMap.getOrPut("賃料") { ArrayList() }.add(createPriceRentCondition(index++))
        conditionMap.getOrPut("価格") { ArrayList() }.add(createPriceCondition(index++))
        conditionMap.getOrPut("キーワード") { ArrayList() }.add(createKeywordCondition(index++))
        conditionMap.getOrPut("公開日") { ArrayList() }.add(createOpenDateCondition(index++))
        conditionMap.getOrPut("間取り") { ArrayList() }.add(createLayoutCondition(index++))
        conditionMap.getOrPut("間取り") { ArrayList() }.add(createRoomLayout1Condition(index++))
        conditionMap.getOrPut("間取り") { ArrayList() }.add(createRoomLayout2Condition(index++))
        conditionMap.getOrPut("間取り") { ArrayList() }.add(createRoomLayout3Condition(index++))
        conditionMap.getOrPut("間取り") { ArrayList() }.add(createRoomLayout4PlusCondition(index++))
        conditionMap.getOrPut("専有面積") { ArrayList() }.add(createExclusiveAreaCondition(index++))
        conditionMap.getOrPut("建物面積") { ArrayList() }.add(createBuildingAreaCondition(index++))
        conditionMap.getOrPut("土地面積") { ArrayList() }.add(createLandAreaCondition(index++))
        conditionMap.getOrPut("駅徒歩") { ArrayList() }.add(createStationWalkCondition(index++))
        conditionMap.getOrPut("築年数") { ArrayList() }.add(createBuildingAgeCondition(index++))
        // Each 詳細 group below holds checkbox panels that all serve the same single category, so a
        // detail group appears only while that category is enabled.
        conditionMap.getOrPut("詳細(賃貸)") { ArrayList() }.add(createBathTypeCondition(index++))
        conditionMap.getOrPut("詳細(賃貸)") { ArrayList() }.add(createWashingMachineCondition(index++))
        conditionMap.getOrPut("詳細(賃貸)") { ArrayList() }.add(createAirConditionerCondition(index++))
        conditionMap.getOrPut("詳細(賃貸)") { ArrayList() }.add(createDeliveryBoxRentCondition(index++))
        conditionMap.getOrPut("詳細(賃貸)") { ArrayList() }.add(createParkingNearbyCondition(index++))
        conditionMap.getOrPut("詳細(賃貸)") { ArrayList() }.add(createTwoFloorCondition(index++))
        conditionMap.getOrPut("詳細(賃貸)") { ArrayList() }.add(createPetCondition(index++))
        conditionMap.getOrPut("詳細(新築マンション)") { ArrayList() }.add(createImmediateMoveInCondition(index++))
        conditionMap.getOrPut("詳細(新築マンション)") { ArrayList() }.add(createTowerMansionCondition(index++))
        conditionMap.getOrPut("詳細(新築マンション)") { ArrayList() }.add(createLargeScaleCondition(index++))
        conditionMap.getOrPut("詳細(新築マンション)") { ArrayList() }.add(createAllElectricCondition(index++))
        conditionMap.getOrPut("詳細(新築マンション)") { ArrayList() }.add(createParkingFullCondition(index++))
        conditionMap.getOrPut("詳細(新築マンション)") { ArrayList() }.add(createDeliveryBoxNewCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createOwnershipUsedApartmentCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createParkingVacancyCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createElevatorCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createAutoLockCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createDeliveryBoxUsedApartmentCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createSouthFacingCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createUsedTwoFloorCondition(index++))
        conditionMap.getOrPut("詳細(中古マンション)") { ArrayList() }.add(createAllElectricUsedApartmentCondition(index++))
        conditionMap.getOrPut("詳細(新築一戸建て)") { ArrayList() }.add(createOwnershipNewCondition(index++))
        conditionMap.getOrPut("詳細(新築一戸建て)") { ArrayList() }.add(createSouthRoadNewCondition(index++))
        conditionMap.getOrPut("詳細(新築一戸建て)") { ArrayList() }.add(createElementarySchoolNewCondition(index++))
        conditionMap.getOrPut("詳細(新築一戸建て)") { ArrayList() }.add(createAllElectricHouseCondition(index++))
        conditionMap.getOrPut("詳細(新築一戸建て)") { ArrayList() }.add(createParkingTwoCondition(index++))
        conditionMap.getOrPut("詳細(新築一戸建て)") { ArrayList() }.add(createFloorHeatingCondition(index++))
        conditionMap.getOrPut("詳細(新築一戸建て)") { ArrayList() }.add(createWalkInClosetCondition(index++))
        conditionMap.getOrPut("詳細(中古一戸建て)") { ArrayList() }.add(createOwnershipUsedHouseCondition(index++))
        conditionMap.getOrPut("詳細(中古一戸建て)") { ArrayList() }.add(createTwoGenerationCondition(index++))
        conditionMap.getOrPut("詳細(中古一戸建て)") { ArrayList() }.add(createSouthRoadUsedHouseCondition(index++))
        conditionMap.getOrPut("詳細(中古一戸建て)") { ArrayList() }.add(createElementarySchoolUsedCondition(index++))
        conditionMap.getOrPut("詳細(中古一戸建て)") { ArrayList() }.add(createAllElectricUsedHouseCondition(index++))
        conditionMap.getOrPut("詳細(中古一戸建て)") { ArrayList() }.add(createUsedParkingTwoCondition(index++))
        conditionMap.getOrPut("詳細(中古一戸建て)") { ArrayList() }.add(createFacingKitchenCondition(index++))
        conditionMap.getOrPut("詳細(土地)") { ArrayList() }.add(createOwnershipLandCondition(index++))
        conditionMap.getOrPut("詳細(土地)") { ArrayList() }.add(createFrontRoadWidthCondition(index++))
        conditionMap.getOrPut("詳細(土地)") { ArrayList() }.add(createCornerLotCondition(index++))
        conditionMap.getOrPut("詳細(土地)") { ArrayList() }.add(createSouthRoadLandCondition(index++))
        conditionMap.getOrPut("詳細(土地)") { ArrayList() }.add(createRegularShapeLandCondition(index++))
        conditionMap.getOrPut("詳細(土地)") { ArrayList() }.add(createFlatLandCondition(index++))
        return conditionMap
    }

    /**
     * Fourth of the layout checkboxes, built the same way as the others.
     */
    private fun createRoomLayout3Condition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "3K/3DK/3LDK"
        panel.rentalTitle = "rl_dtl"
        panel.rentalHint = "8 9 10"
        panel.defaultTitle = "rl_dtl"
        panel.defaultHint = "6 7"
        panel.newApartmentTitle = "rl"
        panel.newApartmentHint = "4"
        panel.label = "間取り"
        return panel
    }

    /**
     * Publication-date choice of type "2" for every category except NEW_APARTMENT, so it stays
     * hidden while only new apartments are enabled.
     */
    private fun createOpenDateCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "2"
        panel.rentalTitle = "info_open"
        panel.defaultTitle = "info_open"
        panel.label = "公開日"
        panel.attributes.put("指定なし", "")
        panel.attributes.put("本日", "1")
        panel.attributes.put("3日以内", "3")
        panel.attributes.put("5日以内", "5")
        panel.attributes.put("7日以内", "7")
        panel.subtitle = "指定なし"
        return panel
    }

    /**
     * Last of the layout checkboxes, covering four rooms and above.
     */
    private fun createRoomLayout4PlusCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "4K/4DK/4LDK以上"
        panel.rentalTitle = "rl_dtl"
        panel.rentalHint = "11 12 13 14"
        panel.defaultTitle = "rl_dtl"
        panel.defaultHint = "8 9"
        panel.newApartmentTitle = "rl"
        panel.newApartmentHint = "5"
        panel.label = "間取り"
        return panel
    }

    /**
     * Land-area range for both house categories and LAND. Only the default title/footer pair is
     * set.
     */
    private fun createLandAreaCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "3"
        panel.defaultTitle = "la_from"
        panel.defaultFooter = "la_to"
        panel.label = "土地面積"
        panel.sortKey = "下限なし"
        panel.selected.put("下限なし", "")
        panel.selected.put("10㎡", "10")
        panel.selected.put("15㎡", "15")
        panel.selected.put("20㎡", "20")
        panel.selected.put("25㎡", "25")
        panel.selected.put("30㎡", "30")
        panel.selected.put("35㎡", "35")
        panel.selected.put("40㎡", "40")
        panel.selected.put("45㎡", "45")
        panel.selected.put("50㎡", "50")
        panel.selected.put("55㎡", "55")
        panel.selected.put("60㎡", "60")
        panel.selected.put("65㎡", "65")
        panel.selected.put("70㎡", "70")
        panel.selected.put("75㎡", "75")
        panel.selected.put("80㎡", "80")
        panel.selected.put("85㎡", "85")
        panel.selected.put("90㎡", "90")
        panel.selected.put("95㎡", "95")
        panel.selected.put("100㎡", "100")
        panel.selected.put("105㎡", "105")
        panel.selected.put("110㎡", "110")
        panel.selected.put("115㎡", "115")
        panel.selected.put("120㎡", "120")
        panel.selected.put("125㎡", "125")
        panel.selected.put("130㎡", "130")
        panel.selected.put("135㎡", "135")
        panel.selected.put("140㎡", "140")
        panel.selected.put("145㎡", "145")
        panel.selected.put("150㎡", "150")
        panel.selected.put("155㎡", "155")
        panel.selected.put("160㎡", "160")
        panel.selected.put("165㎡", "165")
        panel.selected.put("170㎡", "170")
        panel.selected.put("175㎡", "175")
        panel.selected.put("180㎡", "180")
        panel.selected.put("185㎡", "185")
        panel.selected.put("190㎡", "190")
        panel.selected.put("195㎡", "195")
        panel.selected.put("200㎡", "200")
        panel.filterText = "上限なし"
        panel.extras.put("上限なし", "")
        panel.extras.put("10㎡", "10")
        panel.extras.put("15㎡", "15")
        panel.extras.put("20㎡", "20")
        panel.extras.put("25㎡", "25")
        panel.extras.put("30㎡", "30")
        panel.extras.put("35㎡", "35")
        panel.extras.put("40㎡", "40")
        panel.extras.put("45㎡", "45")
        panel.extras.put("50㎡", "50")
        panel.extras.put("55㎡", "55")
        panel.extras.put("60㎡", "60")
        panel.extras.put("65㎡", "65")
        panel.extras.put("70㎡", "70")
        panel.extras.put("75㎡", "75")
        panel.extras.put("80㎡", "80")
        panel.extras.put("85㎡", "85")
        panel.extras.put("90㎡", "90")
        panel.extras.put("95㎡", "95")
        panel.extras.put("100㎡", "100")
        panel.extras.put("105㎡", "105")
        panel.extras.put("110㎡", "110")
        panel.extras.put("115㎡", "115")
        panel.extras.put("120㎡", "120")
        panel.extras.put("125㎡", "125")
        panel.extras.put("130㎡", "130")
        panel.extras.put("135㎡", "135")
        panel.extras.put("140㎡", "140")
        panel.extras.put("145㎡", "145")
        panel.extras.put("150㎡", "150")
        panel.extras.put("155㎡", "155")
        panel.extras.put("160㎡", "160")
        panel.extras.put("165㎡", "165")
        panel.extras.put("170㎡", "170")
        panel.extras.put("175㎡", "175")
        panel.extras.put("180㎡", "180")
        panel.extras.put("185㎡", "185")
        panel.extras.put("190㎡", "190")
        panel.extras.put("195㎡", "195")
        panel.extras.put("200㎡", "200")
        return panel
    }

    /**
     * Exclusive-area range for RENTAL and both apartment categories. All three title/footer pairs
     * are set, so whichever pair titleFor and footerFor pick for a category is filled.
     */
    private fun createExclusiveAreaCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "3"
        panel.rentalTitle = "ma_from"
        panel.rentalFooter = "ma_to"
        panel.defaultTitle = "ma_from"
        panel.defaultFooter = "ma_to"
        panel.newApartmentTitle = "ma_from"
        panel.newApartmentFooter = "ma_to"
        panel.label = "専有面積"
        panel.sortKey = "下限なし"
        panel.selected.put("下限なし", "")
        panel.selected.put("10㎡", "10")
        panel.selected.put("15㎡", "15")
        panel.selected.put("20㎡", "20")
        panel.selected.put("25㎡", "25")
        panel.selected.put("30㎡", "30")
        panel.selected.put("35㎡", "35")
        panel.selected.put("40㎡", "40")
        panel.selected.put("45㎡", "45")
        panel.selected.put("50㎡", "50")
        panel.selected.put("55㎡", "55")
        panel.selected.put("60㎡", "60")
        panel.selected.put("65㎡", "65")
        panel.selected.put("70㎡", "70")
        panel.selected.put("75㎡", "75")
        panel.selected.put("80㎡", "80")
        panel.selected.put("85㎡", "85")
        panel.selected.put("90㎡", "90")
        panel.selected.put("95㎡", "95")
        panel.selected.put("100㎡", "100")
        panel.selected.put("105㎡", "105")
        panel.selected.put("110㎡", "110")
        panel.selected.put("115㎡", "115")
        panel.selected.put("120㎡", "120")
        panel.selected.put("125㎡", "125")
        panel.selected.put("130㎡", "130")
        panel.selected.put("135㎡", "135")
        panel.selected.put("140㎡", "140")
        panel.selected.put("145㎡", "145")
        panel.selected.put("150㎡", "150")
        panel.selected.put("155㎡", "155")
        panel.selected.put("160㎡", "160")
        panel.selected.put("165㎡", "165")
        panel.selected.put("170㎡", "170")
        panel.selected.put("175㎡", "175")
        panel.selected.put("180㎡", "180")
        panel.selected.put("185㎡", "185")
        panel.selected.put("190㎡", "190")
        panel.selected.put("195㎡", "195")
        panel.selected.put("200㎡", "200")
        panel.filterText = "上限なし"
        panel.extras.put("上限なし", "")
        panel.extras.put("10㎡", "10")
        panel.extras.put("15㎡", "15")
        panel.extras.put("20㎡", "20")
        panel.extras.put("25㎡", "25")
        panel.extras.put("30㎡", "30")
        panel.extras.put("35㎡", "35")
        panel.extras.put("40㎡", "40")
        panel.extras.put("45㎡", "45")
        panel.extras.put("50㎡", "50")
        panel.extras.put("55㎡", "55")
        panel.extras.put("60㎡", "60")
        panel.extras.put("65㎡", "65")
        panel.extras.put("70㎡", "70")
        panel.extras.put("75㎡", "75")
        panel.extras.put("80㎡", "80")
        panel.extras.put("85㎡", "85")
        panel.extras.put("90㎡", "90")
        panel.extras.put("95㎡", "95")
        panel.extras.put("100㎡", "100")
        panel.extras.put("105㎡", "105")
        panel.extras.put("110㎡", "110")
        panel.extras.put("115㎡", "115")
        panel.extras.put("120㎡", "120")
        panel.extras.put("125㎡", "125")
        panel.extras.put("130㎡", "130")
        panel.extras.put("135㎡", "135")
        panel.extras.put("140㎡", "140")
        panel.extras.put("145㎡", "145")
        panel.extras.put("150㎡", "150")
        panel.extras.put("155㎡", "155")
        panel.extras.put("160㎡", "160")
        panel.extras.put("165㎡", "165")
        panel.extras.put("170㎡", "170")
        panel.extras.put("175㎡", "175")
        panel.extras.put("180㎡", "180")
        panel.extras.put("185㎡", "185")
        panel.extras.put("190㎡", "190")
        panel.extras.put("195㎡", "195")
        panel.extras.put("200㎡", "200")
        return panel
    }

    /**
     * Station-walk choice of type "2" for all six categories, so its group is shown whenever any
     * category is enabled.
     */
    private fun createStationWalkCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "2"
        panel.rentalTitle = "min_st_time"
        panel.defaultTitle = "min_st_time"
        panel.newApartmentTitle = "min"
        panel.label = "駅徒歩"
        panel.attributes.put("指定なし", "")
        panel.attributes.put("3分以内", "3")
        panel.attributes.put("5分以内", "5")
        panel.attributes.put("7分以内", "7")
        panel.attributes.put("10分以内", "10")
        panel.attributes.put("15分以内", "15")
        panel.attributes.put("20分以内", "20")
        panel.subtitle = "指定なし"
        return panel
    }

    /**
     * Price range for every category except RENTAL, which has its own rent panel under 賃料. With
     * RENTAL alone enabled, the 価格 group is not shown.
     */
    private fun createPriceCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "3"
        panel.defaultTitle = "p_from"
        panel.defaultFooter = "p_to"
        panel.newApartmentTitle = "p_from"
        panel.newApartmentFooter = "p_to"
        panel.label = "価格"
        panel.sortKey = "下限なし"
        panel.selected.put("下限なし", "")
        panel.selected.put("500万円", "5000000")
        panel.selected.put("1000万円", "10000000")
        panel.selected.put("1500万円", "15000000")
        panel.selected.put("2000万円", "20000000")
        panel.selected.put("2500万円", "25000000")
        panel.selected.put("3000万円", "30000000")
        panel.selected.put("3500万円", "35000000")
        panel.selected.put("4000万円", "40000000")
        panel.selected.put("4500万円", "45000000")
        panel.selected.put("5000万円", "50000000")
        panel.selected.put("5500万円", "55000000")
        panel.selected.put("6000万円", "60000000")
        panel.selected.put("6500万円", "65000000")
        panel.selected.put("7000万円", "70000000")
        panel.selected.put("7500万円", "75000000")
        panel.selected.put("8000万円", "80000000")
        panel.selected.put("9000万円", "90000000")
        panel.selected.put("1億円", "100000000")
        panel.selected.put("1億5千万円", "150000000")
        panel.selected.put("2億円", "200000000")
        panel.filterText = "上限なし"
        panel.extras.put("上限なし", "")
        panel.extras.put("500万円", "5000000")
        panel.extras.put("1000万円", "10000000")
        panel.extras.put("1500万円", "15000000")
        panel.extras.put("2000万円", "20000000")
        panel.extras.put("2500万円", "25000000")
        panel.extras.put("3000万円", "30000000")
        panel.extras.put("3500万円", "35000000")
        panel.extras.put("4000万円", "40000000")
        panel.extras.put("4500万円", "45000000")
        panel.extras.put("5000万円", "50000000")
        panel.extras.put("5500万円", "55000000")
        panel.extras.put("6000万円", "60000000")
        panel.extras.put("6500万円", "65000000")
        panel.extras.put("7000万円", "70000000")
        panel.extras.put("7500万円", "75000000")
        panel.extras.put("8000万円", "80000000")
        panel.extras.put("9000万円", "90000000")
        panel.extras.put("1億円", "100000000")
        panel.extras.put("1億5千万円", "150000000")
        panel.extras.put("2億円", "200000000")
        return panel
    }

    /**
     * First of the rental checkboxes. Only the rental title and hint are set, and the panel lists
     * RENTAL alone.
     */
    private fun createAirConditionerCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "1"
        panel.heading = "エアコン"
        panel.rentalTitle = "po"
        panel.rentalHint = "ac"
        return panel
    }

    // 条件の種類ごとに行ビューを生成
    private fun createRowView(viewInfo: ListingPanel): View {
        // Builds one row for a panel according to its pageNumber and records it as the panel's
        // anchorView. The click handlers close over the panel, so each edit changes the panel in
        // place and then pushes its value into conditionsByKind. An unknown type gets a bare empty
        // View.
        when (viewInfo.pageNumber) {
            "1" -> {
                // Inflated without a parent; refreshConditionRows attaches the row to its group
                // afterwards.
                val view = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_group_checkbox, null)
                val iconTextView = view.findViewById<IconTextView>(R.id.checkBoxIcon)
                val textView = view.findViewById<TextView>(R.id.checkBoxText)
                textView.text = viewInfo.heading
                // The first style comes from the panel's current checked flag, so a panel that is
                // still checked or was restored shows as ticked when its row is rebuilt.
                updateCheckBoxStyle(iconTextView, textView, viewInfo.checked)
                view.setOnClickListener {
                    // The flag flips before the parameter update, because updateCheckBoxParameters
                    // adds or removes the value according to the new flag.
                    viewInfo.checked = !viewInfo.checked
                    updateCheckBoxStyle(iconTextView, textView, viewInfo.checked)
                    updateCheckBoxParameters(viewInfo)
                }
                viewInfo.anchorView = view
                return view
            }
            "2" -> {
                val view = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_group_list, null)
                val iconTextView = view.findViewById<IconTextView>(R.id.selectListIcon)
                val textView = view.findViewById<TextView>(R.id.selectListText)
                updateSingleSelectStyle(iconTextView, textView, viewInfo)
                view.setOnClickListener {
                    // Any open secondary dialog is cancelled before the choice list opens, so
                    // conditionDialog tracks one dialog at a time.
                    conditionDialog?.cancel()
                    val dialogView = topActivity.layoutInflater.inflate(R.layout.conditions_select_dialog_single_select, null)
                    val builder = AlertDialog.Builder(topActivity)
                    builder.setTitle(viewInfo.label)
                    builder.setView(dialogView)
                    conditionDialog = builder.show()
                    // The list dialog is sized to 70 percent of the screen height, e.g. 1400 px on
                    // a 2000 px display. If the shown dialog has no window attributes, the handler
                    // returns here, before any buttons or listeners are added.
                    val height = (topActivity.resources.displayMetrics.heightPixels * 0.7).toInt()
                    val attributes = conditionDialog?.window?.attributes ?: return@setOnClickListener
                    attributes.height = height
                    conditionDialog?.window?.attributes = attributes
                    // Cancel closes the list and leaves the panel unchanged.
                    dialogView.findViewById<View>(R.id.buttonCancel).setOnClickListener {
                        conditionDialog?.cancel()
                        conditionDialog = null
                    }
                    val group = dialogView.findViewById<RadioGroup>(R.id.single_radios)
                    // One radio button per attribute, in the map's iteration order. The button
                    // whose label equals subtitle starts checked.
                    for (entry in viewInfo.attributes.entries) {
                        val button = RadioButton(requireContext())
                        button.text = entry.key
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f.pixels)
                        if (viewInfo.subtitle == entry.key) {
                            button.isChecked = true
                        }
                        button.layoutParams = RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        group.addView(button)
                    }
                    // The listener is attached after the buttons are added, so pre-checking the
                    // current choice does not fire it. Any later pick at once saves the label,
                    // updates the parameters, restyles the row and closes the list; there is no OK
                    // step.
                    group.setOnCheckedChangeListener { radioGroup, checkedId ->
                        viewInfo.subtitle = radioGroup.findViewById<RadioButton>(checkedId)?.text?.toString() ?: ""
                        updateSingleSelectParameters(viewInfo)
                        updateSingleSelectStyle(iconTextView, textView, viewInfo)
                        conditionDialog?.dismiss()
                    }
                    // 選択中の項目が中央に来るようにスクロール
                    group.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                        if (v is RadioGroup) {
                            // Centers the checked button by scrolling to its top minus half the
                            // viewport height plus half its own height. Example: top 800, viewport
                            // 600, button 48 gives 800 - 300 + 24 = 524. It scrolls only when the
                            // group's grandparent is a ScrollView, and it reruns on every layout
                            // change of the group.
                            val checkedView = v.findViewById<View>(v.checkedRadioButtonId)
                            val parent = v.parent.parent
                            if (checkedView != null && parent is ScrollView) {
                                val top = checkedView.top
                                parent.scrollTo(0, top - parent.height / 2 + checkedView.height / 2)
                            }
                        }
                    }
                }
                viewInfo.anchorView = view
                return view
            }
            "3" -> {
                val view = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_group_multi_list, null)
                val iconTextView = view.findViewById<IconTextView>(R.id.selectListIcon)
                val textView = view.findViewById<TextView>(R.id.selectListText)
                updateMultiSelectStyle(iconTextView, textView, viewInfo)
                view.setOnClickListener {
                    // Same single-dialog rule as the choice list; here the field is also set to
                    // null before reuse.
                    if (conditionDialog != null) {
                        conditionDialog?.cancel()
                        conditionDialog = null
                    }
                    val dialogView = topActivity.layoutInflater.inflate(R.layout.conditions_select_dialog_multiple_select, null)
                    val builder = AlertDialog.Builder(topActivity)
                    builder.setTitle(viewInfo.label)
                    builder.setView(dialogView)
                    conditionDialog = builder.show()
                    // Same 70 percent height rule as the choice list, with the same early return
                    // when no window attributes exist.
                    val height = (topActivity.resources.displayMetrics.heightPixels * 0.7).toInt()
                    val attributes = conditionDialog?.window?.attributes ?: return@setOnClickListener
                    attributes.height = height
                    conditionDialog?.window?.attributes = attributes
                    dialogView.findViewById<View>(R.id.buttonCancel).setOnClickListener {
                        conditionDialog?.cancel()
                        conditionDialog = null
                    }
                    // Lower-bound buttons come from selected and upper-bound buttons from extras.
                    // Both groups number their buttons from 0, and the lookups stay apart because
                    // each goes through its own group's findViewById.
                    val fromGroup = dialogView.findViewById<RadioGroup>(R.id.from_radios)
                    // Stays at -1 when no entry matches sortKey, and check(-1) then leaves the
                    // group with nothing checked.
                    var fromCheckedId = -1
                    var fromId = 0
                    for (entry in viewInfo.selected.entries) {
                        val button = RadioButton(requireContext())
                        button.text = entry.key
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f.pixels)
                        button.id = fromId
                        if (viewInfo.sortKey == entry.key) {
                            fromCheckedId = fromId
                        }
                        button.layoutParams = RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        fromId++
                        fromGroup.addView(button)
                    }
                    // The check is made after all buttons are added, so the id can be resolved
                    // among the group's children.
                    fromGroup.check(fromCheckedId)
                    val toGroup = dialogView.findViewById<RadioGroup>(R.id.to_radios)
                    var toCheckedId = -1
                    var toId = 0
                    for (entry in viewInfo.extras.entries) {
                        val button = RadioButton(requireContext())
                        button.text = entry.key
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f.pixels)
                        button.id = toId
                        if (viewInfo.filterText == entry.key) {
                            toCheckedId = toId
                        }
                        button.layoutParams = RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        toId++
                        toGroup.addView(button)
                    }
                    toGroup.check(toCheckedId)
                    // Unlike the choice list, a range is saved only on OK. If a side has nothing
                    // checked, checkedRadioButtonId is -1, no button is found and the key becomes
                    // an empty string; the later map lookup then treats that side as having no
                    // bound.
                    dialogView.findViewById<View>(R.id.buttonOk).setOnClickListener {
                        viewInfo.sortKey =
                            fromGroup.findViewById<RadioButton>(fromGroup.checkedRadioButtonId)?.text?.toString() ?: ""
                        viewInfo.filterText =
                            toGroup.findViewById<RadioButton>(toGroup.checkedRadioButtonId)?.text?.toString() ?: ""
                        // Parameters are updated first, then the row text; both read the keys
                        // stored just above.
                        updateMultiSelectParameters(viewInfo)
                        updateMultiSelectStyle(iconTextView, textView, viewInfo)
                        conditionDialog?.dismiss()
                    }
                    // 選択中の項目が中央に来るようにスクロール
                    fromGroup.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                        if (v is RadioGroup) {
                            // Same centering rule as the single-choice list, applied to the
                            // lower-bound group.
                            val checkedView = v.findViewById<View>(v.checkedRadioButtonId)
                            val parent = v.parent.parent
                            if (checkedView != null && parent is ScrollView) {
                                val top = checkedView.top
                                parent.scrollTo(0, top - parent.height / 2 + checkedView.height / 2)
                            }
                        }
                    }
                    toGroup.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                        if (v is RadioGroup) {
                            // Same centering rule applied to the upper-bound group.
                            val checkedView = v.findViewById<View>(v.checkedRadioButtonId)
                            val parent = v.parent.parent
                            if (checkedView != null && parent is ScrollView) {
                                val top = checkedView.top
                                parent.scrollTo(0, top - parent.height / 2 + checkedView.height / 2)
                            }
                        }
                    }
                }
                viewInfo.anchorView = view
                return view
            }
            "4" -> {
                // Keyword row: shows the saved keyword, or the example hint in hint color when the
                // keyword is empty or null.
                val view = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_group_edittext, null)
                val textBox = view.findViewById<TextView>(R.id.keywordEditText)
                val hintText = "例:「バイク置き場」「都市ガス」"
                textBox.text = if (!TextUtils.isEmpty(viewInfo.keyword)) viewInfo.keyword else hintText
                setKeywordHintColor(textBox, hintText)
                // Each keyword row built replaces the stored click target that is replayed after a
                // permission grant.
                pendingClickView = view
                view.setOnClickListener {
                    // Each click builds a new Dialog and picker. The listener writes the decided
                    // keyword to the panel, refreshes the box text and color, and updates
                    // parameters; an empty or null keyword brings back the hint and removes the
                    // parameter.
                    val dialog = Dialog(topActivity)
                    popupDialog = dialog
                    val picker = KeywordSearchDialog(topActivity, this, dialog, object : KeywordSearchDialog.OnKeywordListener {
                        override fun onKeywordDecided(keyword: String?) {
                            viewInfo.keyword = keyword
                            textBox.text = if (!TextUtils.isEmpty(keyword)) keyword else hintText
                            setKeywordHintColor(textBox, hintText)
                            updateKeywordParameters(viewInfo)
                        }
                    })
                    keywordPicker = picker
                    // The permission flag is consumed by this one show and cleared right after it.
                    picker.show(viewInfo.keyword, pendingPermissionClick, true)
                    pendingPermissionClick = false
                    // Cancelling the keyword dialog dismisses it and forgets it, so
                    // getKeywordDialog returns null afterwards.
                    popupDialog?.setOnCancelListener {
                        popupDialog?.dismiss()
                        popupDialog = null
                    }
                }
                viewInfo.anchorView = view
                return view
            }
        }
        // Fallback for an unknown pageNumber: an empty view with no click handling, and it is not
        // stored as anchorView.
        return View(topActivity)
    }

    /**
     * New-apartment all-electric checkbox. Only the new-apartment title and hint are set, matching
     * its single category.
     */
    private fun createAllElectricCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "オール電化"
        panel.newApartmentTitle = "po"
        panel.newApartmentHint = "14009"
        return panel
    }

    // 物件種別と条件一覧を組み立てる
    private fun setupConditionArea() {
        // Fills the scrolling area in a fixed order: the category block, then the condition groups
        // through refreshConditionRows, then the reset row. Nothing happens if conditionView is
        // null or lacks conditionSelectView.
        conditionView?.findViewById<View>(R.id.conditionSelectView)?.let { selectView ->
            val viewArea = selectView.findViewById<LinearLayout>(R.id.viewArea)
            // The category block reuses the group layout but gets no tag. refreshConditionRows'
            // tag cast fails on it and passes over it when choosing an insert position.
            val kindArea = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_group, null)
            viewArea.addView(kindArea)
            kindArea.findViewById<TextView>(R.id.textView).text = "物件種別"
            // Category checkboxes appear in this order, which differs from the key order of
            // conditionsByKind that toKindsJson follows.
            addKindCheckBox(viewArea, kindArea, EstateCategory.RENTAL)
            addKindCheckBox(viewArea, kindArea, EstateCategory.USED_APARTMENT)
            addKindCheckBox(viewArea, kindArea, EstateCategory.NEW_APARTMENT)
            addKindCheckBox(viewArea, kindArea, EstateCategory.NEW_HOUSE)
            addKindCheckBox(viewArea, kindArea, EstateCategory.USED_HOUSE)
            addKindCheckBox(viewArea, kindArea, EstateCategory.LAND)
            // Rows are built before the reset row exists, so the first groups are appended in
            // table order. Groups added later by toggling are inserted by tag.
            refreshConditionRows(viewArea)
            val resetView = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_reset, null)
            // Tag 9999 is above every maxItems (0 to 54), so a group inserted later always lands
            // before the reset row.
            resetView.tag = 9999
            resetView.setOnClickListener {
                // Reset asks for confirmation in the tracked dialog. Only the positive button
                // calls clearAllConditions; the negative button does nothing.
                if (conditionDialog != null) {
                    conditionDialog?.cancel()
                    conditionDialog = null
                }
                val builder = AlertDialog.Builder(topActivity)
                builder.setTitle("")
                builder.setMessage("追加した条件をすべて解除します。\nよろしいですか？")
                builder.setPositiveButton("解除する") { _, _ -> clearAllConditions() }
                builder.setNegativeButton("キャンセル") { _, _ -> }
                conditionDialog = builder.show()
            }
            viewArea.addView(resetView)
        }
    }

    /**
     * New-house all-electric checkbox. It shares its default title and hint with the
     * used-apartment and used-house versions, but each of those panels lists a single category, so
     * ticking one writes only into that category's parameters.
     */
    private fun createAllElectricHouseCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "オール電化"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0302"
        return panel
    }

    /**
     * Used-apartment counterpart of the all-electric checkbox, serving USED_APARTMENT alone.
     */
    private fun createAllElectricUsedApartmentCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "オール電化"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0302"
        return panel
    }

    /**
     * Used-house counterpart of the all-electric checkbox, serving USED_HOUSE alone.
     */
    private fun createAllElectricUsedHouseCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "オール電化"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0302"
        return panel
    }

    /**
     * Used-apartment auto-lock checkbox using the default title and hint.
     */
    private fun createAutoLockCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "オートロック"
        panel.defaultTitle = "po"
        panel.defaultHint = "A0408"
        return panel
    }

    /**
     * Rental checkbox using the rental title and hint only, like the other 詳細(賃貸) panels.
     */
    private fun createBathTypeCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "1"
        panel.heading = "バストイレ別"
        panel.rentalTitle = "po"
        panel.rentalHint = "bt"
        return panel
    }

    /**
     * New-house walk-in closet checkbox, last of its detail group.
     */
    private fun createWalkInClosetCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "ウォークインクローゼット"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0801"
        return panel
    }

    /**
     * Land corner-lot checkbox using the default title and hint.
     */
    private fun createCornerLotCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "1"
        panel.heading = "角地"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0108"
        return panel
    }

    /**
     * Used-house kitchen checkbox, last of its detail group.
     */
    private fun createFacingKitchenCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "対面型キッチン"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0602"
        return panel
    }

    /**
     * New-apartment delivery-box checkbox. It is separate from the rental and used-apartment
     * delivery-box panels, which use other title and hint fields.
     */
    private fun createDeliveryBoxNewCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "宅配ボックスあり"
        panel.newApartmentTitle = "po"
        panel.newApartmentHint = "14041"
        return panel
    }

    /**
     * Rental delivery-box checkbox using the rental fields.
     */
    private fun createDeliveryBoxRentCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "1"
        panel.heading = "宅配ボックス"
        panel.rentalTitle = "po"
        panel.rentalHint = "db"
        return panel
    }

    /**
     * Used-apartment delivery-box checkbox using the default fields.
     */
    private fun createDeliveryBoxUsedApartmentCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "宅配ボックス"
        panel.defaultTitle = "po"
        panel.defaultHint = "A0401"
        return panel
    }

    /**
     * Used-apartment elevator checkbox using the default fields.
     */
    private fun createElevatorCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "エレベーター"
        panel.defaultTitle = "po"
        panel.defaultHint = "A0405"
        return panel
    }

    /**
     * Land flat-ground checkbox, last of the 詳細(土地) group.
     */
    private fun createFlatLandCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "1"
        panel.heading = "平坦地"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0110"
        return panel
    }

    /**
     * New-house floor-heating checkbox using the default fields.
     */
    private fun createFloorHeatingCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "床暖房"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0301"
        return panel
    }

    /**
     * Land front-road checkbox using the default fields.
     */
    private fun createFrontRoadWidthCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "1"
        panel.heading = "前道6m以上"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0107"
        return panel
    }

    /**
     * New-apartment large-scale checkbox using the new-apartment fields.
     */
    private fun createLargeScaleCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "大規模マンション"
        panel.newApartmentTitle = "po"
        panel.newApartmentHint = "03002"
        return panel
    }

    /**
     * New-apartment checkbox that sets a different new-apartment title from the other
     * new-apartment checkboxes, so its value is stored under its own name rather than appended to
     * theirs.
     */
    private fun createImmediateMoveInCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "即入居可"
        panel.newApartmentTitle = "mip"
        panel.newApartmentHint = "1"
        return panel
    }

    /**
     * New-apartment parking checkbox using the new-apartment fields.
     */
    private fun createParkingFullCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "駐車場100%完備"
        panel.newApartmentTitle = "po"
        panel.newApartmentHint = "11001"
        return panel
    }

    /**
     * Shared by the condition checkboxes and the category checkboxes: on means the on icon color
     * and bold text, off means the off color and normal text.
     */
    private fun updateCheckBoxStyle(iconTextView: IconTextView, textView: TextView, checked: Boolean) {
        if (checked) {
            iconTextView.setTextColor(ContextCompat.getColor(topActivity, R.color.expand_check_box_on_color))
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            textView.setTextColor(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_bold))
        } else {
            iconTextView.setTextColor(ContextCompat.getColor(topActivity, R.color.expand_check_box_off_color))
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            textView.setTextColor(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_normal))
        }
    }

    /**
     * New-house parking checkbox. The used-house version carries the same heading and fields but
     * serves the other category.
     */
    private fun createParkingTwoCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "駐車場2台以上"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0305"
        return panel
    }

    /**
     * A choice counts as set when its label maps to a non-empty value. The label is shown in
     * either case, so the default "指定なし" appears in normal style with the icon hidden; INVISIBLE
     * keeps the icon's space.
     */
    private fun updateSingleSelectStyle(iconTextView: IconTextView, textView: TextView, viewInfo: ListingPanel) {
        val value: CharSequence = viewInfo.attributes[viewInfo.subtitle] ?: ""
        if (value.isNotEmpty()) {
            iconTextView.visibility = View.VISIBLE
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            textView.setTextColor(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_bold))
            textView.text = viewInfo.subtitle
        } else {
            iconTextView.visibility = View.INVISIBLE
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            textView.setTextColor(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_normal))
            textView.text = viewInfo.subtitle
        }
    }

    /**
     * Rental parking checkbox using the rental fields.
     */
    private fun createParkingNearbyCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "1"
        panel.heading = "駐車場(近隣含む)"
        panel.rentalTitle = "po"
        panel.rentalHint = "cr"
        return panel
    }

    // 下限・上限のうち指定されている側を強調表示
    private fun updateMultiSelectStyle(iconTextView: IconTextView, textView: TextView, viewInfo: ListingPanel) {
        // Each side is set when its label maps to a non-empty value; a label missing from the map
        // also counts as unset.
        val fromValue: CharSequence = viewInfo.selected[viewInfo.sortKey] ?: ""
        val toValue: CharSequence = viewInfo.extras[viewInfo.filterText] ?: ""
        // "～" is one character, so the upper label starts at sortKey.length + 1. Example:
        // "5万円～上限なし" has length 8. "5万円" covers 0 to 3 and is bolded because it maps to "50000",
        // while "上限なし" maps to an empty value and stays normal.
        val text = viewInfo.sortKey + "～" + viewInfo.filterText
        // With neither side set, the text is plain, in normal style, with the icon hidden.
        if (fromValue.isEmpty() && toValue.isEmpty()) {
            iconTextView.visibility = View.INVISIBLE
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            textView.setTextColor(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_normal))
            textView.text = text
        } else {
            iconTextView.visibility = View.VISIBLE
            val spannable = Spannable.Factory.getInstance().newSpannable(text)
            // A normal-color span covering the whole text comes first; the bold color and bold
            // style spans for the set sides are laid over their own parts afterwards.
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_normal)),
                0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            if (fromValue.isNotEmpty()) {
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_bold)),
                    0, viewInfo.sortKey.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannable.setSpan(StyleSpan(Typeface.BOLD), 0, viewInfo.sortKey.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            if (toValue.isNotEmpty()) {
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(topActivity, R.color.conditions_checkbox_bold)),
                    viewInfo.sortKey.length + 1, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    viewInfo.sortKey.length + 1, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            textView.text = spannable
        }
    }

    /**
     * Used-apartment parking checkbox using the default fields.
     */
    private fun createParkingVacancyCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "駐車場空きあり(近隣を含む)"
        panel.defaultTitle = "po"
        panel.defaultHint = "D0109"
        return panel
    }

    // すべての条件を初期状態に戻して再描画
    private fun clearAllConditions() {
        // Replaces each category's GroupIndex with a new one in the original key order, so enable
        // flags and parameters return to what a new GroupIndex holds. All panels are then rebuilt,
        // so every row state goes back to its factory values.
        conditionsByKind.clear()
        conditionsByKind[EstateCategory.RENTAL] = GroupIndex()
        conditionsByKind[EstateCategory.NEW_APARTMENT] = GroupIndex()
        conditionsByKind[EstateCategory.USED_APARTMENT] = GroupIndex()
        conditionsByKind[EstateCategory.NEW_HOUSE] = GroupIndex()
        conditionsByKind[EstateCategory.USED_HOUSE] = GroupIndex()
        conditionsByKind[EstateCategory.LAND] = GroupIndex()
        // New panels have no anchorView, so setupConditionArea creates rows only for categories
        // enabled in the new GroupIndex objects.
        conditionRowsByKind = buildConditionRows()
        // The holders point at views that are about to be removed, so they are dropped before the
        // area is emptied.
        rowHolders.clear()
        conditionView?.findViewById<ScrollView>(R.id.conditionSelectView)?.let { scrollView ->
            scrollView.findViewById<LinearLayout>(R.id.viewArea).removeAllViews()
            // Scrolls back to the top before the area is refilled.
            scrollView.fullScroll(View.FOCUS_UP)
        }
        setupConditionArea()
    }

    /**
     * Used-house parking checkbox, the counterpart of the new-house version.
     */
    private fun createUsedParkingTwoCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "駐車場2台以上"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0305"
        return panel
    }

    /**
     * New-house school-distance checkbox. The used-house version has the same fields but serves
     * the other category.
     */
    private fun createElementarySchoolNewCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "小学校まで1km以内"
        panel.defaultTitle = "po"
        panel.defaultHint = "A0104"
        return panel
    }

    /**
     * Used-house school-distance checkbox using the default fields.
     */
    private fun createElementarySchoolUsedCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "小学校まで1km以内"
        panel.defaultTitle = "po"
        panel.defaultHint = "A0104"
        return panel
    }

    // 選択中の物件種別に合わせて条件行を追加・削除
    private fun refreshConditionRows(viewArea: LinearLayout) {
        // Collects the enabled categories, then walks every panel. A panel with at least one
        // enabled category gets a row if it has none yet; a panel with none loses its row and has
        // its state reset. Calling this again with unchanged flags does nothing, because shown
        // rows are skipped and hidden panels already have no anchorView. getValue would throw on a
        // missing category, but all six keys are present from construction and are refilled by
        // clearAllConditions.
        val enabledKinds = ArrayList<EstateCategory>()
        if (conditionsByKind.getValue(EstateCategory.RENTAL).enabled) {
            enabledKinds.add(EstateCategory.RENTAL)
        }
        if (conditionsByKind.getValue(EstateCategory.NEW_APARTMENT).enabled) {
            enabledKinds.add(EstateCategory.NEW_APARTMENT)
        }
        if (conditionsByKind.getValue(EstateCategory.USED_APARTMENT).enabled) {
            enabledKinds.add(EstateCategory.USED_APARTMENT)
        }
        if (conditionsByKind.getValue(EstateCategory.NEW_HOUSE).enabled) {
            enabledKinds.add(EstateCategory.NEW_HOUSE)
        }
        if (conditionsByKind.getValue(EstateCategory.USED_HOUSE).enabled) {
            enabledKinds.add(EstateCategory.USED_HOUSE)
        }
        if (conditionsByKind.getValue(EstateCategory.LAND).enabled) {
            enabledKinds.add(EstateCategory.LAND)
        }
        for (item in conditionRowsByKind.entries) {
            for (viewInfo in item.value) {
                // A panel that serves several categories stays while any one of them is enabled.
                if (viewInfo.kinds.any { it in enabledKinds }) {
                    // Rows already showing are left as they are.
                    if (viewInfo.anchorView == null) {
                        val view = createRowView(viewInfo)
                        viewInfo.anchorView = view
                        val groupView: View
                        // The first panel of an item to get a row in this pass creates the group:
                        // heading, the row, and a tag equal to that panel's maxItems. The tag is
                        // kept for as long as the group exists.
                        if (!rowHolders.containsKey(item.key)) {
                            val holder = KindGroupHolder()
                            holder.view.findViewById<TextView>(R.id.textView).text = item.key
                            holder.view.findViewById<LinearLayout>(R.id.rows).addView(view)
                            holder.rowViews.add(view)
                            holder.view.tag = viewInfo.maxItems
                            // タグの表示順が自分より後ろのグループの前に挿入（見つからなければ 99 で末尾）
                            val childCount = viewArea.childCount
                            // Finds the first child whose Int tag is greater than this panel's
                            // maxItems and inserts the group before it. Children without an Int
                            // tag, such as the category block, throw on the cast and are passed
                            // over. Example: with 価格 (tag 1) showing and 賃料 (maxItems 0) added
                            // later, the scan passes the category block at index 0 and stops at 価格
                            // at index 1, so 賃料 goes in front of it. 99 marks that no such child
                            // exists, and the group is appended.
                            var index = 0
                            while (true) {
                                if (index >= childCount) {
                                    index = 99
                                    break
                                }
                                if (viewArea.getChildAt(index) != null) {
                                    try {
                                        val tag = viewArea.getChildAt(index).tag as Int
                                        if (viewInfo.maxItems < tag) {
                                            break
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                                index++
                            }
                            if (index != 99) {
                                viewArea.addView(holder.view, index)
                            } else {
                                viewArea.addView(holder.view)
                            }
                            val dropdownImage = holder.view.findViewById<ImageView>(R.id.dropdown_image)
                            val type = viewInfo.pageNumber
                            // The group's dropdown image shows only when the panel that created
                            // the group is type "2" or "3".
                            dropdownImage.visibility = if (type == "2" || type == "3") View.VISIBLE else View.GONE
                            rowHolders[item.key] = holder
                            groupView = rowHolders[item.key]!!.view
                        } else {
                            // Further rows of an existing group are appended at the end of the
                            // group's rows.
                            rowHolders[item.key]!!.view.findViewById<LinearLayout>(R.id.rows).addView(view)
                            rowHolders[item.key]!!.rowViews.add(view)
                            groupView = rowHolders[item.key]!!.view
                        }
                        // panelView records the group the row sits in; it is cleared only when the
                        // group itself is removed.
                        viewInfo.panelView = groupView
                    }
                    continue
                }
                // Reaching this point means none of the panel's categories is enabled. Removal
                // work happens only if a row was shown.
                val view = viewInfo.anchorView
                if (view != null) {
                    val holder = rowHolders.getValueOrNull(item.key)
                    if (holder != null) {
                        holder.view.findViewById<LinearLayout>(R.id.rows).removeView(view)
                        holder.rowViews.remove(view)
                        // The group is removed together with its last row, and its holder is
                        // dropped so a later row builds a new one.
                        if (holder.rowViews.isEmpty()) {
                            viewArea.removeView(holder.view)
                            rowHolders.remove(item.key)
                            viewInfo.panelView = null
                        }
                    }
                    // This clears the whole parameter map of each of the panel's categories, so
                    // values set by other panels of those categories are dropped too, not only
                    // this panel's.
                    for (kind in viewInfo.kinds) {
                        conditionsByKind.getValue(kind).groups.clear()
                    }
                    // Panel state goes back to its factory defaults, so a row recreated later
                    // starts unset. The labels used here are the first keys the factories put in.
                    when (viewInfo.pageNumber) {
                        "1" -> viewInfo.checked = false
                        "2" -> viewInfo.subtitle = "指定なし"
                        "3" -> {
                            viewInfo.sortKey = "下限なし"
                            viewInfo.filterText = "上限なし"
                        }
                        "4" -> viewInfo.keyword = ""
                    }
                }
                // Cleared for every hidden panel, whether or not it had a row.
                viewInfo.anchorView = null
            }
        }
    }

    /**
     * Rental floor checkbox using the rental fields. The used-apartment version has the same
     * heading but other fields.
     */
    private fun createTwoFloorCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "1"
        panel.heading = "2階以上"
        panel.rentalTitle = "po"
        panel.rentalHint = "sf"
        return panel
    }

    /**
     * For each category of the panel, adds or removes the panel's value under its name in that
     * category's groups. Values under one name share a list: if two checked panels give name n
     * with values a and b, the list becomes [a, b] and getParameters returns "a b". Unticking
     * removes one occurrence, and the key goes once its list is empty. Each call with checked true
     * appends, so repeating it for the same panel adds the value twice.
     */
    private fun updateCheckBoxParameters(viewInfo: ListingPanel) {
        for (kind in viewInfo.kinds) {
            val name = viewInfo.titleFor(kind)
            val value = viewInfo.hintFor(kind)
            val parameters = conditionsByKind.getValue(kind).groups
            if (viewInfo.checked) {
                if (parameters.containsKey(name)) {
                    parameters[name]!!.add(value)
                    continue
                }
                val list = ArrayList<String>()
                list.add(value)
                parameters[name] = list
                continue
            }
            // On uncheck, a name that is absent is passed over by the null-safe calls.
            parameters[name]?.remove(value)
            if (parameters[name]?.size == 0) {
                parameters.remove(name)
            }
        }
    }

    /**
     * Used-apartment floor checkbox using the default fields.
     */
    private fun createUsedTwoFloorCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "2階以上"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0103"
        return panel
    }

    /**
     * Keyword, single-choice and range updates replace instead of appending: the name is removed
     * and, when the value is non-empty, set again to a one-element list. Each of these panels
     * therefore holds its name alone in every category it serves, and a null or empty keyword just
     * removes the name.
     */
    internal fun updateKeywordParameters(viewInfo: ListingPanel) {
        for (kind in viewInfo.kinds) {
            val name = viewInfo.titleFor(kind)
            val keyword = viewInfo.keyword
            val parameters = conditionsByKind.getValue(kind).groups
            if (!keyword.isNullOrEmpty()) {
                parameters.remove(name)
                val list = ArrayList<String>()
                list.add(keyword)
                parameters[name] = list
                continue
            }
            parameters.remove(name)
        }
    }

    /**
     * Rental pet checkbox, last of the 詳細(賃貸) group.
     */
    private fun createPetCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "1"
        panel.heading = "ペット相談"
        panel.rentalTitle = "po"
        panel.rentalHint = "pe"
        return panel
    }

    /**
     * The value is null when subtitle is not a key of attributes; null and empty both remove the
     * parameter for every category of the panel.
     */
    private fun updateSingleSelectParameters(viewInfo: ListingPanel) {
        val value = viewInfo.attributes[viewInfo.subtitle]
        for (kind in viewInfo.kinds) {
            val name = viewInfo.titleFor(kind)
            val parameters = conditionsByKind.getValue(kind).groups
            if (!value.isNullOrEmpty()) {
                parameters.remove(name)
                val list = ArrayList<String>()
                list.add(value)
                parameters[name] = list
                continue
            }
            parameters.remove(name)
        }
    }

    /**
     * Land regular-shape checkbox using the default fields.
     */
    private fun createRegularShapeLandCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "1"
        panel.heading = "整形地"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0111"
        return panel
    }

    /**
     * Lower and upper bounds are handled independently per category, so a range with only a lower
     * bound sets just the from name. Example: sortKey "1000万円" with filterText "上限なし" sets the
     * from name to ["10000000"] and removes the to name.
     */
    private fun updateMultiSelectParameters(viewInfo: ListingPanel) {
        val fromValue = viewInfo.selected[viewInfo.sortKey]
        val toValue = viewInfo.extras[viewInfo.filterText]
        for (kind in viewInfo.kinds) {
            val fromName = viewInfo.titleFor(kind)
            val toName = viewInfo.footerFor(kind)
            val parameters = conditionsByKind.getValue(kind).groups
            if (!fromValue.isNullOrEmpty()) {
                parameters.remove(fromName)
                val list = ArrayList<String>()
                list.add(fromValue)
                parameters[fromName] = list
            } else {
                parameters.remove(fromName)
            }
            if (!toValue.isNullOrEmpty()) {
                parameters.remove(toName)
                val list = ArrayList<String>()
                list.add(toValue)
                parameters[toName] = list
                continue
            }
            parameters.remove(toName)
        }
    }

    /**
     * Land south-road checkbox. The new-house and used-house versions share its heading and fields
     * but each serves only its own category.
     */
    private fun createSouthRoadLandCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "1"
        panel.heading = "南道路"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0109"
        return panel
    }

    /**
     * New-house south-road checkbox using the default fields.
     */
    private fun createSouthRoadNewCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "南道路"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0109"
        return panel
    }

    /**
     * Used-apartment orientation checkbox using the default fields.
     */
    private fun createSouthFacingCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "南向き(南東・南西含む)"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0102"
        return panel
    }

    /**
     * Used-house south-road checkbox using the default fields.
     */
    private fun createSouthRoadUsedHouseCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "南道路"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0109"
        return panel
    }

    /**
     * The four ownership panels (land, new house, used apartment, used house) share title and
     * hint, but each lists a single category and sits in that category's detail group, so they
     * never write into the same category.
     */
    private fun createOwnershipLandCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.LAND)
        panel.pageNumber = "1"
        panel.heading = "所有権"
        panel.defaultTitle = "srf"
        panel.defaultHint = "10"
        return panel
    }

    /**
     * New-house ownership panel, first of its detail group.
     */
    private fun createOwnershipNewCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "所有権"
        panel.defaultTitle = "srf"
        panel.defaultHint = "10"
        return panel
    }

    /**
     * Used-apartment ownership panel, first of its detail group.
     */
    private fun createOwnershipUsedApartmentCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "所有権"
        panel.defaultTitle = "srf"
        panel.defaultHint = "10"
        return panel
    }

    /**
     * Used-house ownership panel, first of its detail group.
     */
    private fun createOwnershipUsedHouseCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "所有権"
        panel.defaultTitle = "srf"
        panel.defaultHint = "10"
        return panel
    }

    /**
     * New-apartment tower checkbox using the new-apartment fields.
     */
    private fun createTowerMansionCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.NEW_APARTMENT)
        panel.pageNumber = "1"
        panel.heading = "タワーマンション"
        panel.newApartmentTitle = "po"
        panel.newApartmentHint = "03003"
        return panel
    }

    // 物件種別のチェックボックスを追加
    private fun addKindCheckBox(viewArea: LinearLayout, kindArea: View, kindType: EstateCategory) {
        // Adds one category checkbox to the category block. A tap flips that category's enabled
        // flag, restyles the box and calls refreshConditionRows, which adds or removes the
        // condition groups for the category. The viewArea captured here is the one refreshed, so
        // it must be the area that holds the groups.
        val rows = kindArea.findViewById<LinearLayout>(R.id.rows)
        val view = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_group_checkbox, null)
        val iconTextView = view.findViewById<IconTextView>(R.id.checkBoxIcon)
        val textView = view.findViewById<TextView>(R.id.checkBoxText)
        textView.text = kindType.displayName
        updateCheckBoxStyle(iconTextView, textView, conditionsByKind.getValue(kindType).enabled)
        view.setOnClickListener {
            conditionsByKind.getValue(kindType).enabled = !conditionsByKind.getValue(kindType).enabled
            updateCheckBoxStyle(iconTextView, textView, conditionsByKind.getValue(kindType).enabled)
            refreshConditionRows(viewArea)
        }
        rows.addView(view)
    }

    /**
     * Used-house two-generation checkbox using the default fields.
     */
    private fun createTwoGenerationCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.USED_HOUSE)
        panel.pageNumber = "1"
        panel.heading = "二世帯向け"
        panel.defaultTitle = "po"
        panel.defaultHint = "B0406"
        return panel
    }

    /**
     * Rental laundry checkbox using the rental fields.
     */
    private fun createWashingMachineCondition(dispNo: Int): ListingPanel {
        val panel = ListingPanel()
        panel.maxItems = dispNo
        panel.kinds.add(EstateCategory.RENTAL)
        panel.pageNumber = "1"
        panel.heading = "洗濯機置き場"
        panel.rentalTitle = "po"
        panel.rentalHint = "wm"
        return panel
    }

    /**
     * Reads the enable flag straight from conditionsByKind; all six categories are present there
     * at every point.
     */
    fun isKindEnabled(kind: EstateCategory): Boolean {
        return conditionsByKind.getValue(kind).enabled
    }

    /**
     * Handles only request code 1 with its first result granted: it sets the flag and replays a
     * click on the last keyword row, which opens a new picker with the flag passed in. A denial,
     * an empty result or any other code is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pendingPermissionClick = true
            pendingClickView?.callOnClick()
        }
    }

    /**
     * Serializes the row state of every panel, shown or hidden, as one object per item name:
     * {"key": name, "value": [...]}. Each element carries the panel type and that type's fields.
     * The checkbox flag is written as the string "true" or "false", and for the other types null
     * or empty values are left out.
     */
    @Throws(JSONException::class)
    fun toConditionsJson(): JSONArray {
        val array = JSONArray()
        for (item in conditionRowsByKind.entries) {
            val json = JSONObject()
            json.put("key", item.key)
            val values = JSONArray()
            for (viewInfo in item.value) {
                val value = JSONObject()
                value.put("type", viewInfo.pageNumber)
                when (viewInfo.pageNumber) {
                    "1" -> {
                        value.put("checkBoxEnable", viewInfo.checked.toString())
                        value.put("checkBoxLabel", viewInfo.heading)
                    }
                    "2" -> {
                        if (!TextUtils.isEmpty(viewInfo.subtitle)) {
                            value.put("singleSelectedParam", viewInfo.subtitle)
                        }
                    }
                    "3" -> {
                        if (!TextUtils.isEmpty(viewInfo.sortKey)) {
                            value.put("multiSelectedFromParam", viewInfo.sortKey)
                        }
                        if (!TextUtils.isEmpty(viewInfo.filterText)) {
                            value.put("multiSelectedToParam", viewInfo.filterText)
                        }
                    }
                    "4" -> {
                        if (!TextUtils.isEmpty(viewInfo.keyword)) {
                            value.put("keywordLabel", viewInfo.keyword)
                        }
                    }
                }
                values.put(value)
                // The same values array is put on each pass; put replaces the key, so the object
                // ends up holding the full array.
                json.put("value", values)
            }
            array.put(json)
        }
        return array
    }

    /**
     * Sets full width and height on the window again once the dialog is started.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * One object per category, in conditionsByKind key order, holding the category's type and
     * enable flag.
     */
    @Throws(JSONException::class)
    fun toKindsJson(): JSONArray {
        val array = JSONArray()
        for (entry in conditionsByKind.entries) {
            val json = JSONObject()
            json.put("estateType", entry.key.type)
            json.put("isEnable", entry.value.enabled)
            array.put(json)
        }
        return array
    }

    /**
     * Flattens a category's groups into name to space-joined values, e.g. the list [x, y] becomes
     * "x y". The map is built fresh here, so callers can change it without affecting dialog state.
     */
    fun getParameters(kind: EstateCategory): HashMap<String, String> {
        val map = HashMap<String, String>()
        for (entry in conditionsByKind.getValue(kind).groups.entries) {
            map[entry.key] = TextUtils.join(" ", entry.value)
        }
        return map
    }

    /**
     * Builds a title-less, full-screen window. requestFeature has to run before any content is set
     * on the dialog, which is why it comes first.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(topActivity)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return dialog
    }

    // 保存済みの条件を現在の条件行へ反映
    fun restoreConditions(map: HashMap<String, ArrayList<ListingPanel>>) {
        // Applies saved panel state to the current panels by item name and pushes it into
        // conditionsByKind; item names missing from the current table are skipped. Checkboxes are
        // matched by heading within the item, while the other types write to the item's first
        // panel. Only panel fields and parameters change, so rows already shown are not restyled,
        // but rows built afterwards read the new state.
        for (entry in map.entries) {
            if (conditionRowsByKind.containsKey(entry.key)) {
                val conditionValue = conditionRowsByKind[entry.key]
                for (viewInfo in entry.value) {
                    when (viewInfo.pageNumber) {
                        "1" -> {
                            // If no heading matches, the state goes onto a new ListingPanel that
                            // no item or row holds.
                            val target = conditionValue?.firstOrNull {
                                StringUtils.isSameText(it.heading, viewInfo.heading)
                            } ?: ListingPanel()
                            target.checked = viewInfo.checked
                            // For a saved checked flag this appends, so restoring a panel that is
                            // already checked adds its value a second time.
                            updateCheckBoxParameters(target)
                        }
                        "2" -> {
                            if (conditionValue != null) {
                                conditionValue[0].subtitle = viewInfo.subtitle
                                updateSingleSelectParameters(conditionValue[0])
                            }
                        }
                        "3" -> {
                            if (conditionValue != null) {
                                conditionValue[0].sortKey = viewInfo.sortKey
                                conditionValue[0].filterText = viewInfo.filterText
                                updateMultiSelectParameters(conditionValue[0])
                            }
                        }
                        "4" -> {
                            if (conditionValue != null) {
                                conditionValue[0].keyword = viewInfo.keyword
                                updateKeywordParameters(conditionValue[0])
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the flag only. Rows on screen do not change until refreshConditionRows runs, for
     * example when onCreateView builds the area.
     */
    fun setKindEnabled(kind: EstateCategory, enabled: Boolean) {
        conditionsByKind.getValue(kind).enabled = enabled
    }

    /**
     * Inflates the dialog body, sends back (on key release) and the cancel button to
     * resetConditions, and builds the category and condition area. Returning true for back
     * consumes the key, so the dialog's own back handling does not run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        conditionView = inflater.inflate(R.layout.mapbox_cross_condition_select_dialog, container, false)
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                resetConditions()
                true
            } else {
                false
            }
        }
        setupConditionArea()
        conditionView?.findViewById<View>(R.id.cancelButton)?.setOnClickListener { resetConditions() }
        return conditionView
    }

    override fun onDestroyView() {
        // Releases the keyword picker and cancels any tracked secondary dialog before the views go
        // away.
        keywordPicker?.release()
        if (conditionDialog != null) {
            conditionDialog?.cancel()
            conditionDialog = null
        }
        super.onDestroyView()
    }

    /**
     * Returns the current keyword dialog, or null when none has been opened or the last one was
     * cancelled.
     */
    fun getKeywordDialog(): Dialog? {
        return popupDialog
    }

    companion object {}

    // 項目名ごとのグループビューと、その中の行ビュー
    inner class KindGroupHolder {
        /**
         * Each holder inflates its own group layout through the outer topActivity, which is why
         * the class is inner. rowViews mirrors the rows added to the group, so
         * refreshConditionRows can tell when the group has become empty.
         */
        val view: View = topActivity.layoutInflater.inflate(R.layout.mapbox_cross_condition_group, null)
        val rowViews = ArrayList<View>()
    }
}
