package jp.co.weltalin.android.realestate.views

import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.search3.KuchikomiApiCombineService
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import extensions.toPixels
import jp.co.weltalin.android.realestate.R
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.estate.ui2.InfoRowBuilder
import app.endpoints.SearchField
import app.util2.AnalyticsLogger
import app.util2.EstateTextFormatter
import utils.StringUtils
import inquiry.EstateDetailViews

/**
 * 物件詳細画面のフラグメント。
 */
open class EstateDetailFragment3(private val needOpenKuchikomi: Boolean = false) : BaseFragment(), EstateDetailListener, EstateDetailCallback, BaseFragment.BaseFragmentListener {

	private var apiService: KuchikomiApiCombineService? = null
	/** 物件ID。 */
	private var estateId: String? = null
	/** 物件詳細項目の値のMap。 */
	private val detailItems: HashMap<Int, List<PropertyDetail>>
	private val clickListener: View.OnClickListener
	/** お気に入り登録されているかどうか。 */
	private var isFavorite: Boolean = false
	/** 物件Entity。 */
	private var estate: PropertyListing
	/** 物件記事ID。 */
	private var articleId: String? = null
	private var buttonMode = 0

	/**
	 * 物件詳細オーバービューの各項目と、資料請求・予約・お気に入りボタンを表示する。
	 */
	private fun buildOverviewSections() {
		// 物件詳細オーバービューのコンテナを取得
		val container = rootView?.findViewById<View>(R.id.details_estate_overview) as LinearLayout
		// Clearing first keeps rows from piling up if this runs again on the same view.
		container.removeAllViews()
		val viewFactory = EstateDetailViews
		// Every row is followed by a 1-high divider, and this one opens the list, so rows and
		// dividers must always be added or skipped in pairs.
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//主要採光面の表示
		val codeMasters = PropertyCodes
		// An unknown structure code gives an empty string here instead of a map lookup.
		val lightingCode = if (codeMasters.roomCountCategories.containsKey(estate.structureCode)) codeMasters.roomCountCategories[estate.structureCode].toString() else ""
		val textFormatter = EstateTextFormatter
		val lightingText = textFormatter.formatYen(lightingCode)
		val defaultType = SearchField.NORMAL
		container.addView(viewFactory.createDetailCell(topActivity!!, "主要採光面", lightingText, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//棟番号表示
		val stringUtils = StringUtils
		val blockText = formatOrDash(stringUtils.joinValues(estate.blockCode, estate.blockNumber))
		container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_all_block), blockText, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//建物状況表示
		val buildingStatus = formatOrDash(codeMasters.buildStatuses[estate.buildingStatusCode].toString())
		container.addView(viewFactory.createDetailCell(topActivity!!, "建物状況", buildingStatus, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//建物現況表示
		val occupancyStatus = formatOrDash(codeMasters.occupancyStatuses[estate.occupancyCode].toString())
		container.addView(viewFactory.createDetailCell(topActivity!!, "建物現況", occupancyStatus, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//入居可能時期表示
		val movableInText = formatOrDash(textFormatter.formatLabelWithRemark(estate.roomsCode, estate.roomsRemark))
		container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_movable_into), movableInText, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//その他費用を表示
		val otherCosts = textFormatter.formatOtherCosts(estate.otherCostCode)
		// The row and its divider appear only when the text parses to a number above zero.
		if (stringUtils.parseIntOrZero(otherCosts) > 0) {
			container.addView(viewFactory.createDetailCell(topActivity!!, "その他費用", formatOrDash(otherCosts), defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//用途地域表示
		val usageZone = formatOrDash(estate.usageZone)
		container.addView(viewFactory.createDetailCell(topActivity!!, "用途地域", usageZone, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//土地権利表示
		val landRight = formatOrDash(estate.landRight)
		container.addView(viewFactory.createDetailCell(topActivity!!, "土地権利形態", landRight, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//管理人の有無を表示
		val managerText = codeMasters.workShifts[estate.managerCode]
		val managerLabel = formatOrDash(managerText.toString())
		container.addView(viewFactory.createDetailCell(topActivity!!, "管理人", managerLabel, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//管理形態に関する表示
		val manageForm = formatOrDash(textFormatter.getFacingLabel(estate.managementCode))
		container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_manage_form), manageForm, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//コードが"2"の場合は管理組合を表示
		if (stringUtils.isEqual(estate.compositionCode, "2")) {
			val coordination = formatOrDash(textFormatter.getTrafficLabel(estate.compositionCode))
			container.addView(viewFactory.createDetailCell(topActivity!!, "管理組合", coordination, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//管理会社の名称を表示
		val manageCompany = formatOrDash(estate.managerCompany)
		// Optional rows are skipped when the text is empty or just the dash placeholder. The
		// divider sits inside the same branch so a skipped row leaves no stray line.
		if (manageCompany.isNotEmpty() && manageCompany != "-") {
			container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_manage_company), manageCompany, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//駐車場表示
		val parking = formatOrDash(textFormatter.formatCodeWithRemark(estate.parkingCode, estate.parkingRemark))
		container.addView(viewFactory.createDetailCell(topActivity!!, "駐車場・\n車庫", parking, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//構造・工法に関する表示
		val structure = formatOrDash(estate.structure)
		container.addView(viewFactory.createDetailCell(topActivity!!, "構造・\n工法", structure, defaultType))
		container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		//施工会社の名称を表示
		val constructCompany = formatOrDash(estate.constructCompany)
		if (constructCompany.isNotEmpty() && constructCompany != "-") {
			container.addView(viewFactory.createDetailCell(topActivity!!, resources.getString(R.string.estate_details_construct_company), constructCompany, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//借地に関する項目表示
		val land = formatOrDash(textFormatter.formatRentSummary(estate.landCode, estate.landArea, estate.landUse, estate.landRemark, estate.landNote))
		if (land.isNotEmpty() && land != "-") {
			container.addView(viewFactory.createDetailCell(topActivity!!, "借地", land, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//リフォーム履歴を表示
		val reform = formatOrDash(textFormatter.joinPeriodInfo(estate.reformDate, estate.reformPeriod, estate.reformRemark))
		if (reform.isNotEmpty() && reform != "-") {
			container.addView(viewFactory.createDetailCell(topActivity!!, "リフォーム履歴", reform, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//住宅履歴情報を表示
		val residenceHistory = formatOrDash(codeMasters.buildingPermitNotes[estate.residenceHistoryCode].toString())
		if (residenceHistory.isNotEmpty() && residenceHistory != "-") {
			container.addView(viewFactory.createDetailCell(topActivity!!, "住宅履歴情報", residenceHistory, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//耐震診断を表示
		val earthquake = formatOrDash(textFormatter.formatCodeWithPeriod(estate.earthquakeCode, estate.earthquakePeriod))
		if (earthquake.isNotEmpty() && earthquake != "-") {
			container.addView(viewFactory.createDetailCell(topActivity!!, "耐震診断", earthquake, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		//建物検査を表示
		val inspection = formatOrDash(textFormatter.formatNumPeriodRemark(estate.inspectionCode, estate.inspectionPeriod, estate.inspectionRemark))
		if (inspection.isNotEmpty() && inspection != "-") {
			container.addView(viewFactory.createDetailCell(topActivity!!, "建物検査", inspection, defaultType))
			container.addView(viewFactory.createImageView(100, 1, topActivity!!))
		}
		// 備考項目を表示
		val remarksContainer = rootView?.findViewById<LinearLayout>(R.id.details_estate_remark_table)
		val fields = textFormatter.buildOtherRemarks(estate.remarkList)
		// コンテナから一旦全てのViewを削除
		remarksContainer?.removeAllViews()
		for ((index, pair) in fields.withIndex()) {
			val (labelText, valueText) = pair
			val activity = topActivity
			// Without an activity no remark rows are built, and the loop goes on to the next item.
			if (activity != null) {
				// Only the first row draws a top edge, and each later row relies on the bottom
				// edge of the row above it.
				val border = if (index == 0) InfoRowBuilder.BorderStyle.BOTH else InfoRowBuilder.BorderStyle.BOTTOM
				// 項目セルを生成してコンテナに追加
				val view = InfoRowBuilder(activity, labelText, valueText, border).createView()
				if (view != null && remarksContainer != null) {
					remarksContainer.addView(view)
				}
			}
		}
		//ボタン表示処理
		val requestButton = rootView?.findViewById<View>(R.id.details_request_article_summary) as LinearLayout
		val reserveButton = rootView?.findViewById<View>(R.id.details_reserve_article_summary) as LinearLayout
		val favoriteButton = rootView?.findViewById<View>(R.id.details_favorite_button_article_summary) as LinearLayout
		requestButton.visibility = View.VISIBLE
		requestButton.setOnClickListener { onBrochureClick(it) }
		// The reserve button is shown before setup, so the GONE check below reflects only what
		// setupReserveButton decided.
		reserveButton.visibility = View.VISIBLE
		viewFactory.setupReserveButton(reserveButton, estate.reserveCode, "middle", articleId, estateId, topActivity!!)
		// 予約ボタンの表示が無い場合は資料請求ボタンのテキストサイズを大きくする
		if (reserveButton.visibility == View.GONE) {
			// The size is set in raw pixel units, so 16 is converted to pixels first.
			requestButton.findViewById<TextView>(R.id.details_request_button_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f.toPixels())
		}
		favoriteButton.visibility = View.VISIBLE
		changeFavoriteLabel(favoriteButton)
		favoriteButton.setOnClickListener { onFavoriteClick(it) }
		displayAgentSummary(rootView)
		displayVrMleButton(rootView)
		//画面下部のお気に入りボタン
		val favoriteFab = rootView?.findViewById<View>(R.id.details_favorite_button_under) as LinearLayout
		// The bottom button gets the same label as the upper one but logs under a different
		// position tag.
		changeFavoriteLabel(favoriteFab)
		favoriteFab.setOnClickListener { onFavoriteBottomClick(it) }
	}

	/** 資料請求ボタンをタップした時に呼ばれる。 */
	private fun onBrochureClick(v: View) {
		// The tap is logged with the property type before the kuchikomi view opens.
		AnalyticsLogger.sendScreenLog(topActivity, intentManager, "brochure", "middle", "0", estate.typeCode)
		openKuchikomi()
	}

	/** お気に入りボタンをタップした時に呼ばれる。 */
	private fun onFavoriteClick(v: View) {
		AnalyticsLogger.sendScreenLog(topActivity, intentManager, "favreg", "fd", "0", articleId)
		// This only calls add or remove based on the current flag; the flag itself is not changed
		// here.
		if (!isFavorite) {
			addFavorite(null)
		} else {
			removeFavorite()
		}
	}

	/** 画面下部のお気に入りボタンをタップした時に呼ばれる。 */
	private fun onFavoriteBottomClick(v: View) {
		AnalyticsLogger.sendScreenLog(topActivity, intentManager, "favreg", "bottom", "0", articleId)
		if (!isFavorite) {
			addFavorite(null)
		} else {
			removeFavorite()
		}
	}

	/**
	 * 会社情報欄と通報フォーム、注意書きを表示する。
	 */
	private fun bindCompanySection() {
		// Without an activity nothing is drawn, because the link color needs a context.
		val activity = topActivity ?: return

		val container = rootView?.findViewById<View>(R.id.details_estate_company) as LinearLayout
		container.removeAllViews()
		// 通報フォームを設定
		val textViewReport = rootView?.findViewById<View>(R.id.details_vio_report_form) as TextView
		// Management flag "2" uses the compact layout with no padding and hides the report form.
		// Any other value pads by 20 and shows the report link.
		if (StringUtils.isEqual(estate.managementFlag, "2")) {
			container.setPadding(0, 0, 0, 0)
			addCompactCompanyViews(container)
			textViewReport.visibility = View.GONE
		} else {
			val padding = 20.toPixels()
			container.setPadding(padding, padding, padding, padding)
			addCompanyViews(container)
			textViewReport.setLinkTextColor(ContextCompat.getColor(activity, R.color.link_color))
			// LinkMovementMethod lets the anchors from the HTML react to taps. Without it they
			// would show as plain colored text.
			textViewReport.movementMethod = LinkMovementMethod.getInstance()
			textViewReport.text = HtmlCompat.fromHtml(buildInquiryReportLink(estateId, false), HtmlCompat.FROM_HTML_MODE_COMPACT)
		}
		// 注意書きを設定
		val caution = rootView?.findViewById<View>(R.id.details_caution_text) as TextView
		caution.text = NoticeTexts.taxNote
	}

	companion object {
		/**
		 * Creates the fragment instance.
		 */
		fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3 = EstateDetailFragment3(needOpenKuchikomi)
	}
}
