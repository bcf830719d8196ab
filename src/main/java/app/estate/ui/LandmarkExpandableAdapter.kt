/*
 * Drives an expandable list of landmark categories on the map search screen, with checkboxes on
 * each category and each landmark, plus a final footer row that holds a "clear all" button. Check
 * state is kept twice: as `checked` flags on `Group` and `Child`, and as the flat `selectedKeys`
 * set of `customKey` strings. The click handlers update both at once, and `syncChildCheckStates`
 * rebuilds the flags from the keys. To restore a saved selection, call `setSelectedKeys` and then
 * `syncChildCheckStates`. The clear path runs from the footer button through
 * `showResetConfirmDialog` (which needs `setDialogView` first) to `resetAll` and
 * `dismissResetConfirm`, and `findPinBackgroundByKey` maps a landmark key to its group's pin
 * drawables.
 */
package app.estate.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.endpoints.LandmarkType
import app.endpoints.LandmarkType.*
import app.endpoints.PageScreen
import app.util2.AnalyticsLogger
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconCheckBox

class LandmarkExpandableAdapter(private val context: Context) : BaseExpandableListAdapter() {


	/**
	 * Default pin drawables, filled on first call to `getPinBackground` (done in `init`) and
	 * returned by `findPinBackgroundByKey` when no group matches.
	 */
	private var pinBackground: MapPinDrawables? = null

	/**
	 * Drawable pair for one map pin, built from a balloon resource and a bottom resource; either
	 * may be null if `ContextCompat.getDrawable` finds nothing.
	 */
	class MapPinDrawables(val balloon: Drawable?, val needle: Drawable?)

	/**
	 * The footer group is built with colour 0, no name, no children and no pins. `id` and
	 * `checked` are written by the adapter, not by callers.
	 */
	class Group(val bgColor: Int, val groupName: String?, val childList: MutableList<Child>?, val pinBackground: MapPinDrawables?, val isFooterItem: Boolean = false) {
		var id: Long = 0L
		var checked: Boolean = false
	}

	/**
	 * The landmark type's `customKey` is the string stored in `selectedKeys` for this child.
	 */
	class Child(val landMarkType: LandmarkType) {
		var id: Long = 0L
		var checked: Boolean = false
	}

	// ヘルパーメソッド: 子/親チェックボックスの表示・テキスト・状態・リスナーを一括設定
	private fun bindChildCheckbox(parent: View, visibility: Int, labelText: String, checked: Boolean, listener: View.OnClickListener?) {
		// The listener argument replaces any listener left on a recycled row, so passing null
		// clears the old one and prevents a reused view from acting on another position.
		parent.visibility = visibility
		val cb = parent.findViewById<IconCheckBox>(R.id.child_checkbox)
		cb.isChecked = checked
		cb.text = labelText
		cb.setOnClickListener(listener)
	}

	/**
	 * Same recycling rule as `bindChildCheckbox`: passing a null listener removes the previous
	 * one.
	 */
	private fun bindGroupRow(parent: View, visibility: Int, groupNameText: String, checked: Boolean, listener: View.OnClickListener?) {
		parent.visibility = visibility
		parent.findViewById<TextView>(R.id.group_text).text = groupNameText
		val cb = parent.findViewById<IconCheckBox>(R.id.group_checkbox)
		cb.isChecked = checked
		cb.setOnClickListener(listener)
	}

	/**
	 * Null until `setGroupList` runs; `getGroup` checks against `groupCount` before its `!!`.
	 */
	private var groups: List<Group>? = null

	// グループ一覧を設定し、グループ・子に通し番号の ID を振る
	fun setGroupList(groupList: List<Group>) {
		// The list is stored before validation, so it is already in place if the null check below
		// throws.
		groups = groupList
		var id = 0L
		for (group in groupList) {
			// Every non-footer group must have a child list; only the footer may have a null one.
			if (!group.isFooterItem && group.childList == null) {
				throw NullPointerException("要素にNullは不許可")
			}
			// IDs run in one sequence across groups and children. Example: group 0 with 4 children
			// gets id 0 and children 1–4, and group 1 with 2 children gets id 5 and children 6–7.
			// That keeps every id unique, as `hasStableIds` requires.
			var nextId = id + 1L
			group.id = id
			if (!group.isFooterItem) {
				for (child in group.childList!!) {
					child.id = nextId
					nextId += 1L
				}
			}
			id = nextId
		}
	}


	/**
	 * Selected `customKey` strings. Whether this set is empty decides if the clear button is
	 * enabled.
	 */
	private val selectedKeys = HashSet<String>()

	/**
	 * Clears every flag and key, then redraws and disables the clear button.
	 */
	private fun resetAll() {
		groups?.forEach { group ->
			group.checked = false
			if (group.childList != null && !group.isFooterItem) {
				group.childList.forEach { it.checked = false }
			}
		}
		selectedKeys.clear() // ★ 全解除時もクリア
		notifyDataSetChanged()
		updateResetButton()
	}

	/**
	 * A null argument keeps the current selection. This method neither touches the `checked` flags
	 * nor redraws, so call `syncChildCheckStates` afterwards.
	 */
	fun setSelectedKeys(keys: Set<String>?) {
		if (keys == null) return
		selectedKeys.clear()
		selectedKeys.addAll(keys)
	}

	/**
	 * Taken from the footer row inside `getGroupView`; until that row is drawn,
	 * `updateResetButton` has nothing to update.
	 */
	private var resetView: View? = null
	private var resetText: TextView? = null
	/**
	 * Host view for the confirm overlay. If it is not set, both showing and dismissing the overlay
	 * do nothing.
	 */
	private var dialogView: View? = null

	fun setDialogView(dialogView: View) {
		this.dialogView = dialogView
	}

	/**
	 * True while the dismiss animation runs, so a second dismiss is ignored until the first one
	 * ends.
	 */
	private var resetAnimating = false

	/**
	 * Length in milliseconds of both the show and the dismiss animation.
	 */
	private val animDuration = 100L
	private fun showResetConfirmDialog() {
		val view = dialogView ?: return
		val bg = view.findViewById<View>(R.id.reset_confirm_dialog_background)
		// The backdrop consumes every touch, so the list underneath gets none while the dialog is
		// shown.
		bg.setOnTouchListener { _, _ -> true }

		val dialog = view.findViewById<View>(R.id.reset_confirm_dialog)
		val anim = ValueAnimator.ofFloat(0.8f, 1.0f)
		anim.duration = animDuration
		anim.addUpdateListener {
			val value = it.animatedValue as Float
			// Maps scale to alpha: 0.8 gives 0, 0.9 gives 0.5, and 1.0 gives 1.
			dialog.alpha = (value - 0.8f) / (1.0f - 0.8f)
			dialog.scaleX = value
			dialog.scaleY = value
		}
		anim.addListener(object : AnimatorListenerAdapter() {
			// Sets the start state and makes the dialog visible before the first frame, so it does
			// not flash at full size.
			override fun onAnimationStart(animation: Animator) {
				dialog.alpha = 0f
				dialog.scaleX = 0.8f
				dialog.scaleY = 0.8f
				dialog.visibility = View.VISIBLE
				bg.visibility = View.VISIBLE
			}

			override fun onAnimationEnd(animation: Animator) {
				// Pins the exact end values after the last animated frame.
				dialog.alpha = 1f // 最終値にセット
				dialog.scaleX = 1f
				dialog.scaleY = 1f
			}
		})
		// 「実行」ボタン
		dialog.findViewById<View>(R.id.reset_confirm_dialog_execute).setOnClickListener {
			// Clears the selection first and then animates the dialog away.
			AnalyticsLogger.instance.sendScreenLog(context, PageScreen.MAP_SEARCH, "lift", "btn_lift", "0", null)
			resetAll()
			dismissResetConfirm()
		}
		// 「キャンセル」ボタン
		dialog.findViewById<View>(R.id.reset_confirm_dialog_cancel).setOnClickListener {
			AnalyticsLogger.instance.sendScreenLog(context, PageScreen.MAP_SEARCH, "lift", "btn_cxl", "0", null)
			dismissResetConfirm()
		}

		// The listeners are attached again on every show; each call replaces the previous ones.
		anim.start()
	}
	/**
	 * Returns early for a position beyond the end and for the footer (null child list). Otherwise
	 * it sets the group and all its children to `checked` and adds or removes each child's key.
	 */
	private fun setGroupChecked(groupPosition: Int, checked: Boolean) {
		val group = getGroup(groupPosition) ?: return
		val children = group.childList ?: return
		group.checked = checked
		children.forEach {
			if (checked) {
				selectedKeys.add(it.landMarkType.customKey)
			} else {
				selectedKeys.remove(it.landMarkType.customKey)
			}
			it.checked = checked
		}
		notifyDataSetChanged()
		updateResetButton()
	}

	// 「全てチェックを外す」ボタンの有効/無効とテキスト色を一元管理
	private fun updateResetButton() {
		val ctx = context ?: return
		// An empty selection shows the button disabled in gray; any key enables it in black.
		if (selectedKeys.isEmpty()) {
			resetView?.isEnabled = false
			resetText?.setTextColor(ContextCompat.getColor(ctx, R.color.gray))
		} else {
			resetView?.isEnabled = true
			resetText?.setTextColor(ContextCompat.getColor(ctx, R.color.black))
		}
	}

	/**
	 * Property initializers and `init` blocks run in file order. This block must stay below
	 * `groups`, `selectedKeys` and `pinBackground`, otherwise their initializers would run after
	 * it and overwrite what it sets.
	 */
	init {
		// group / children のデータを入れる
		setGroupList(buildGroups(context))
		// Called only to fill the `pinBackground` cache; the returned value is discarded.
		getPinBackground(context)
	}

	/**
	 * Builds the default drawables once and returns the cached pair on later calls.
	 */
	private fun getPinBackground(context: Context): MapPinDrawables {
		return pinBackground ?: run {
			val pinBackground: MapPinDrawables = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_default),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_default))
			this.pinBackground = pinBackground
			pinBackground
		}
	}


	/**
	 * List order sets display order and analytics labels: `getGroupView` maps positions 0–6 to
	 * category names, so reordering these blocks changes what is logged. `bgColors` index i is the
	 * colour of the i-th group.
	 */
	private fun buildGroups(context: Context): MutableList<Group> {
		val groups = mutableListOf<Group>()
		val bgColors = intArrayOf(
				ContextCompat.getColor(context, R.color.near_landmark_group_color_1),
				ContextCompat.getColor(context, R.color.near_landmark_group_color_2),
				ContextCompat.getColor(context, R.color.near_landmark_group_color_3),
				ContextCompat.getColor(context, R.color.near_landmark_group_color_4),
				ContextCompat.getColor(context, R.color.near_landmark_group_color_5),
				ContextCompat.getColor(context, R.color.near_landmark_group_color_6),
				ContextCompat.getColor(context, R.color.near_landmark_group_color_7)
		)

		// Each block builds one group with its own numbered pin drawables; the order of children
		// is their display order.
		run {
			val pinBackground = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_group_1),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_group_1))
			val children = mutableListOf<Child>()
			val type = Group(bgColors[0], "ショッピング", children, pinBackground, false)
			children.add(Child(DRUGSTORE))
			children.add(Child(SHOPPING_MALL))
			children.add(Child(SUPERMARKET))
			children.add(Child(FOOD_STORE))
			groups.add(type)
		}
		run {
			val pinBackground = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_group_2),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_group_2))
			val children = mutableListOf<Child>()
			val type = Group(bgColors[1], "駐輪場・駐車場", children, pinBackground, false)
			children.add(Child(PARKING_LOT))
			children.add(Child(BICYCLE_PARKING_SPACE))
			groups.add(type)
		}
		run {
			val pinBackground = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_group_3),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_group_3))
			val children = mutableListOf<Child>()
			val type = Group(bgColors[2], "病院", children, pinBackground, false)
			children.add(Child(HOS_UNI))
			children.add(Child(HOS_GEN))
			children.add(Child(HOS_PET))
			children.add(Child(INTERNAL_MEDICINE))
			children.add(Child(PEDIATRICS))
			children.add(Child(PEDIATRIC_SURGERY))
			children.add(Child(PEDIATRIC_DENTISTRY))
			groups.add(type)
		}
		run {
			val pinBackground = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_group_4),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_group_4))
			val children = mutableListOf<Child>()
			val type = Group(bgColors[3], "銀行・郵便局", children, pinBackground, false)
			children.add(Child(BANK))
			children.add(Child(YUCHO))
			children.add(Child(CREDIT_UNION))
			children.add(Child(WORKERS_CREDIT_UNION))
			groups.add(type)
		}
		run {
			val pinBackground = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_group_5),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_group_5))
			val children = mutableListOf<Child>()
			val type = Group(bgColors[4], "託児施設", children, pinBackground, false)
			children.add(Child(HOIKUEN))
			children.add(Child(YOUTIEN))
			children.add(Child(SCHOOL_CHILDCARE_CENTER))
			children.add(Child(NURSERY))
			children.add(Child(CHILDRENS_HALL))
			groups.add(type)
		}
		run {
			val pinBackground = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_group_6),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_group_6))
			val children = mutableListOf<Child>()
			val type = Group(bgColors[5], "生活サービス・避難所", children, pinBackground, false)
			children.add(Child(CLEANING))
			children.add(Child(COINLAUNDRY))
			children.add(Child(RENTALVIDEO))
			children.add(Child(SPORTSCLUB))
			children.add(Child(HOTSPOT))
			children.add(Child(INTERNET_CAFE))
			children.add(Child(REFUGE))
			groups.add(type)
		}
		run {
			val pinBackground = MapPinDrawables(ContextCompat.getDrawable(context, R.drawable.background_balloon_search_map_pin_landmark_group_7),
					ContextCompat.getDrawable(context, R.drawable.background_bottom_search_map_pin_landmark_group_7))
			val children = mutableListOf<Child>()
			val type = Group(bgColors[6], "食事・アミューズメント", children, pinBackground, false)
			children.add(Child(KARAOKE))
			children.add(Child(NORMAL_CAFE))
			children.add(Child(BEER))
			children.add(Child(RAMEN))
			children.add(Child(CURRY))
			children.add(Child(ROAST))
			groups.add(type)
		}

		// The footer goes last, so its position is `groupCount - 1`.
		Group(0, null, null, null, true).also { groups.add(it) }
		return groups
	}

	/**
	 * Valid only because `setGroupList` gives every group and child a distinct id.
	 */
	override fun hasStableIds(): Boolean = true

	/**
	 * Returns -1 when the position is out of range.
	 */
	override fun getChildId(groupPosition: Int, childPosition: Int): Long {
		return getChild(groupPosition, childPosition)?.id ?: -1L
	}


	/**
	 * Child and group rows share one layout. Here the footer and heading parts are hidden and only
	 * the child checkbox row is shown.
	 */
	override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
		val group = getGroup(groupPosition)
		val child = getChild(groupPosition, childPosition)
		val layout: View = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.search_map_near_landmark_dialog_expandable_list_item, parent, false)
		layout.findViewById<View>(R.id.item_area).visibility = View.VISIBLE
		layout.findViewById<View>(R.id.footer_layout_area).visibility = View.GONE
		// 色のついたエリア（大分類）
		val colorArea = layout.findViewById<View>(R.id.item_color_area)
		colorArea.setBackgroundColor(group!!.bgColor)
		// 見出し行（group_layout_area）は非表示
		val groupLayout = layout.findViewById<View>(R.id.group_layout_area)
		bindGroupRow(groupLayout, View.GONE, "", false, null)
		// 大分類下の子（小項目）行のチェックボックス
		val childLayout = layout.findViewById<View>(R.id.child_layout_area)
		val labelText = child?.landMarkType?.displayName ?: ""
		val checked = child?.checked ?: false
		// The handler looks the child up again by position, copies the checkbox state into its
		// flag and the key set, then recomputes the group flag so the heading matches its
		// children.
		bindChildCheckbox(childLayout, View.VISIBLE, labelText, checked) { view: View ->
			val child: Child? = getChild(groupPosition, childPosition)
			if (child != null) {
				child.checked = (view as IconCheckBox).isChecked
				if(child.checked) {
					addSelectedKey(child.landMarkType.customKey)
				}else {
					removeSelectedKey(child.landMarkType.customKey)
				}
			}
			// 親リストを更新
			val group: Group? = getGroup(groupPosition)
			if (group != null) {
				// Example: in a two-child group with the first child already checked, checking the
				// second makes this true.
				group.checked = isGroupFullyChecked(groupPosition)
			}
			notifyDataSetChanged()
			updateResetButton()
		}
		return layout
	}

	override fun getChildrenCount(groupPosition: Int): Int {
		// Returns 0 for the footer, which has a null child list, and for positions beyond the end.
		return getGroup(groupPosition)?.childList?.size ?: 0
	}

	override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
		val group = getGroup(groupPosition)
		// The footer's children are not selectable.
		return group != null && !group.isFooterItem
	}

	override fun getChild(groupPosition: Int, childPosition: Int): Child? {
		// Returns null when `childPosition` is at or beyond the child count, which includes every
		// child position of the footer.
		if (getChildrenCount(groupPosition) <= childPosition) return null
		return getGroup(groupPosition)!!.childList?.get(childPosition)
	}

	override fun getGroup(groupPosition: Int): Group? {
		// Returns null for positions at or beyond the group count.
		return if (groupCount <= groupPosition) null else groups!![groupPosition]
	}

	/**
	 * Matches when `customKey` contains a child's key as a substring, so the first group in list
	 * order that matches wins. A null key or no match returns the default pins.
	 */
	fun findPinBackgroundByKey(customKey: String?): MapPinDrawables? {
		groups?.forEach { group ->
			group.childList?.forEach { child: Child ->
				if (customKey != null) {
					if (customKey.contains(child.landMarkType.customKey)) {
						return group.pinBackground
					}
				}
			}
		}
		return pinBackground
	}


	override fun getGroupCount(): Int {
		return groups?.size ?: 0
	}

	/**
	 * Returns -1 when the position is out of range.
	 */
	override fun getGroupId(groupPosition: Int): Long {
		return getGroup(groupPosition)?.id ?: -1L
	}

	/**
	 * `group.checked` is recomputed from the children on each draw, so the heading stays right
	 * after `syncChildCheckStates` or a child click.
	 */
	override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
		val view: View = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.search_map_near_landmark_dialog_expandable_list_item, parent, false)
		val group = getGroup(groupPosition)!!
		group.checked = isGroupFullyChecked(groupPosition)
		// footer用の処理
		val itemArea = view.findViewById<View>(R.id.item_area)
		val footerArea = view.findViewById<View>(R.id.footer_layout_area)
		// For the footer, the item area is hidden, the clear button is shown, and its views are
		// captured for `updateResetButton`.
		if (group.isFooterItem) {
			// デセレクトボタンの処理
			val groupLayout = view.findViewById<View>(R.id.group_layout_area)
			bindGroupRow(groupLayout, View.GONE, "", false, null)
			val childLayout = view.findViewById<View>(R.id.child_layout_area)
			bindChildCheckbox(childLayout, View.GONE, "", false, null)
			// 他の表示を非表示に
			itemArea.visibility = View.GONE
			footerArea.visibility = View.VISIBLE
			// Reassigned on every footer draw, so it always holds the most recently bound footer
			// view.
			resetView = footerArea.findViewById(R.id.reset)
			resetText = footerArea.findViewById(R.id.resetText)
			resetView?.setOnClickListener {
				AnalyticsLogger.instance.sendScreenLog(context, PageScreen.MAP_SEARCH, "lift", "txt_lift", "0", null)
				showResetConfirmDialog()
			}
			updateResetButton()
		} else {
			itemArea.visibility = View.VISIBLE
			footerArea.visibility = View.GONE
		}
		// 色つきラベル
		val colorArea = view.findViewById<View>(R.id.item_color_area)
		colorArea.setBackgroundColor(group.bgColor)

		// 見出し行（group_layout_area）のチェックボックス・テキスト設定
		val groupLayout = view.findViewById<View>(R.id.group_layout_area)
		val groupName = group.groupName
		val groupNameText = groupName ?: ""
		// The heading checkbox toggles the whole group. It logs first, then applies the checkbox's
		// new state.
		bindGroupRow(groupLayout, View.VISIBLE, groupNameText, group.checked, { v: View ->
			// group リスト更新 (全部の children を切り替え)
			val cb = v as IconCheckBox
			// Holds the group state from the last draw: "0" is logged if the group was fully
			// checked, "1" otherwise.
			val logFg = group.checked
			var category = ""
			var action = ""
			// Positions 0–6 follow the group order in `buildGroups`; any other position logs empty
			// strings.
			when(groupPosition) {
				0 -> {
					category = "shop"
					action = "_"
				}
				1 -> {
					category = "parking"
					action = "_"
				}
				2 -> {
					category = "hospital"
					action = "_"
				}
				3 -> {
					category = "bank"
					action = "_"
				}
				4 -> {
					category = "child"
					action = "_"
				}
				5 -> {
					category = "shelter"
					action = "_"
				}
				6 -> {
					category = "meal"
					action = "_"
				}
			}
			val flg = if(logFg) {
						"0"
					}else {
						"1"
					}
			AnalyticsLogger.instance.sendScreenLog(context, PageScreen.MAP_SEARCH, category, action, flg, null)

			setGroupChecked(groupPosition, cb.isChecked)
		})
		// 子（小項目）行は非表示
		val childLayout = view.findViewById<View>(R.id.child_layout_area)
		bindChildCheckbox(childLayout, View.GONE, "", false, null)

		// 展開状態に応じた矢印アイコン
		val groupIcon = view.findViewById<ImageView>(R.id.group_icon)
		// Shows the up arrow tinted while the group is expanded, and the plain down arrow while it
		// is collapsed.
		if (isExpanded) {
			groupIcon.setImageDrawable(ResourcesCompat.getDrawable(parent.resources, R.drawable.line_up, null))
			groupIcon.setColorFilter(ContextCompat.getColor(parent.context, R.color.light_green_bg_color))
		} else {
			groupIcon.setImageDrawable(ResourcesCompat.getDrawable(parent.resources, R.drawable.line_down, null))
			groupIcon.clearColorFilter()
		}
		return view
	}


	private fun isGroupFullyChecked(groupPosition: Int): Boolean {
		val group: Group? = getGroup(groupPosition)
		// `all` is true for an empty list, so a group with no children counts as fully checked
		// here. The footer's null list gives false.
		return group != null && group.childList != null && group.childList.all { it.checked }
	}


	private fun addSelectedKey(key: String) {
		selectedKeys.add(key)
	}

	private fun removeSelectedKey(key: String) {
		selectedKeys.remove(key)
	}

	/**
	 * Unlike `isGroupFullyChecked`, this excludes empty groups and the footer. It returns indices
	 * in list order.
	 */
	fun getFullyCheckedGroupIndices(): List<Int> {
		return groups?.mapIndexedNotNull { idx, group ->
			if (group.childList != null && !group.isFooterItem && group.childList.isNotEmpty() && group.childList.all { it.checked }) {
				idx
			} else null
		} ?: emptyList()
	}

	/**
	 * Does nothing if there is no dialog host or a dismiss is already running.
	 */
	fun dismissResetConfirm() {
		dialogView?.let { view ->
			if(resetAnimating) {
				return
			}
			resetAnimating = true
			val bg = view.findViewById<View>(R.id.reset_confirm_dialog_background)
			val dialog = view.findViewById<View>(R.id.reset_confirm_dialog)
			val anim = ValueAnimator.ofFloat(1.0f, 0.8f)
			anim.duration = animDuration
			anim.addUpdateListener {
				val value = it.animatedValue as Float
				dialog.alpha = (value - 0.8f) / (1.0f - 0.8f)
				dialog.scaleX = value
				dialog.scaleY = value
			}
			anim.addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					// Clears the guard and resets the dialog to its start state (alpha 0, scale
					// 0.8), so the next show starts from it.
					resetAnimating = false
					dialog.alpha = 0f
					dialog.scaleX = 0.8f
					dialog.scaleY = 0.8f
					dialog.visibility = View.GONE
					bg.visibility = View.GONE
				}
			})
			anim.start()
		}
	}

	/**
	 * Returns the adapter's own set object, so later checks and resets show through it.
	 */
	fun getSelectedKeys(): Set<String> = selectedKeys

        /**
         * 選択状態（selectedKeys：フラットなカスタムキーセット）に基づいて、
         * フッター以外の各グループの子の checked フラグを同期する。
         */
        fun syncChildCheckStates() {
                // Group flags are not set here; `getGroupView` derives them from the children when
                // the redraw below runs.
                groups?.filter { !it.isFooterItem }?.forEach { group ->
                        group.childList?.forEach { child ->
                                child.checked = selectedKeys.contains(child.landMarkType.customKey)
                        }
                }
                notifyDataSetChanged()
                updateResetButton()
        }

}
