package app.estate.ui

import jp.co.weltalin.android.realestate.R

/**
 * 「PR」ピックアップ物件のViewHolder
 */
class PickupEstateViewHolder(inflateView: android.view.View) : EstateItemViewHolder2(inflateView) {

    /**
     * PR部分の表示/非表示を設定
     *
     * @param isVisible 表示フラグ（表示時はtrue、非表示時はfalse）
     */
    fun setPrVisible(isVisible: kotlin.Boolean) {
        // The PR label and the kind color strip are exclusive: exactly one is visible. GONE
        // removes the hidden one from the layout so it takes no space.
        prTextView.visibility = (if (isVisible) android.view.View.VISIBLE else android.view.View.GONE)
        estateKindColor.visibility = (if (isVisible) android.view.View.GONE else android.view.View.VISIBLE)
    }

    /**
     * The hard casts in this class throw during construction if the layout lacks these ids. These
     * ids include the address children, name icons, years text, kind color, PR link, image, icon
     * area, check box, room info views, online icon area and not-moved-in icon. This holder fits
     * only layouts that have all of them.
     */
    val addressChild1Layout = inflateView.findViewById(R.id.group_address_child1) as android.widget.LinearLayout

    val addressChild2Layout = inflateView.findViewById(R.id.group_address_child2) as android.widget.LinearLayout

    // 条件付きアイコン
    val joukentsukiIcon = inflateView.findViewById(R.id.icon_joukentsuki) as android.view.View

    // 物件名のアイコンエリア
    val nameIconArea = inflateView.findViewById(R.id.nameText_icon_area) as android.view.View

    // 新築アイコン
    val newHouseIcon = inflateView.findViewById(R.id.icon_new_house) as android.view.View

    // 中古アイコン
    val usedHouseIcon = inflateView.findViewById(R.id.icon_used_house) as android.view.View

    // 築年のTextView
    val yearsTextView = inflateView.findViewById(R.id.yearsTextView) as android.widget.TextView

    // PRテキスト
    val prTextView = inflateView.findViewById<android.view.View>(R.id.pr_text_view)

    // 種別カラー
    val estateKindColor = inflateView.findViewById(R.id.estate_kind_color) as android.view.View

    // PRリンクテキスト
    val prLinkArea = inflateView.findViewById(R.id.pr_link_area) as android.view.View
    val prLinkText = inflateView.findViewById(R.id.pr_link_text) as android.widget.TextView

    // PRコメントテキスト
    val prCommentArea = inflateView.findViewById(R.id.pr_comment_area) as android.view.View?
    val prCommentText = inflateView.findViewById(R.id.pr_comment_text) as android.widget.TextView?

    // ルートView
    val rootView = inflateView

    // 画像
    val roomImage = inflateView.findViewById(R.id.group_room_layout_img) as com.facebook.drawee.view.SimpleDraweeView

    // アイコンエリア
    val iconArea = inflateView.findViewById(R.id.icon_area) as com.google.android.flexbox.FlexboxLayout

    // 契約アイコン
    val contractIconDrawer = inflateView.findViewById(R.id.contract_icon_area_drawer_view) as com.facebook.drawee.view.SimpleDraweeView

    // NEWアイコンと既読で使うアイコン
    val newReadIcon = inflateView.findViewById(R.id.new_read_icon) as android.widget.ImageView

    // 価格
    val priceTextView = inflateView.findViewById(R.id.priceTextView) as android.widget.TextView

    // 部屋情報
    val roomInfoTextView1 = inflateView.findViewById(R.id.roomInfoTextView1) as android.widget.TextView
    /**
     * roomInfoTextView2 and roomInfoTextView3 are required here, unlike in PoorPropertyViewHolder,
     * which binds only two room info views.
     */
    val roomInfoTextView2 = inflateView.findViewById(R.id.roomInfoTextView2) as android.widget.TextView
    val roomInfoTextView3 = inflateView.findViewById(R.id.roomInfoTextView3) as android.widget.TextView

    // 閲覧数エリア
    val numberOfViewsArea = inflateView.findViewById(R.id.number_of_views_area) as android.widget.LinearLayout?
    val numberOfViewsText = inflateView.findViewById(R.id.number_of_views_text_view) as android.widget.TextView?

    // 吹き出し
    val balloonSeenView = inflateView.findViewById(R.id.balloon_property_have_been_seen) as android.view.View?

    // チェックボックス
    val checkboxText = inflateView.findViewById(R.id.checkboxTextView) as jp.co.weltalin.android.realestate.views.widget.IconTextView

    // オンラインアイコンエリア
    val onlineIconArea = inflateView.findViewById(R.id.online_icon_area) as android.view.View

    // 未入居サインのアイコン
    val notMovedInIcon = inflateView.findViewById(R.id.icon_not_moved_in) as android.view.View
}
