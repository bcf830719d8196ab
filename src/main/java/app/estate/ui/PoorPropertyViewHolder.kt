/*
 * Extends the shared row holder with views for a property row that has two presentations, switched
 * by setMovableState from the item's isNewApartmentAvailable flag. When the flag is true the
 * poor_property address, image and price blocks are shown and the right-hand image and price group
 * are hidden; when it is false the two sets swap. Most added lookups are hard casts, so the layout
 * must contain those ids or construction throws. The pickup, annotation, balloon, views-count and
 * contract areas may be absent and are then null.
 */
package app.estate.ui

import jp.co.weltalin.android.realestate.R

/**
 * setMovableState is declared above the fields, but it can only be called after construction, when
 * every field initializer has run.
 */
class PoorPropertyViewHolder(inflateView: android.view.View) : EstateItemViewHolder2(inflateView) {

    /**
     * itemの状態に応じてViewの表示・非表示を設定する
     *
     * @param poorPropertyItem 表示する不動産のデータ
     */
    fun setMovableState(poorPropertyItem: PropertyItem) {
        // The flag is read once so all five visibility calls use the same value, which keeps the
        // two sets of blocks opposite to each other.
        val isNewApartmentAvailable = poorPropertyItem.isNewApartmentAvailable
        poorPropertyAddress.visibility = (if (isNewApartmentAvailable) android.view.View.VISIBLE else android.view.View.GONE)
        poorPropertyImage.visibility = (if (isNewApartmentAvailable) android.view.View.VISIBLE else android.view.View.GONE)
        poorPropertyPrice.visibility = (if (isNewApartmentAvailable) android.view.View.VISIBLE else android.view.View.GONE)
        // These use GONE rather than INVISIBLE, so hidden blocks take no space in the row.
        rightImage.visibility = (if (isNewApartmentAvailable) android.view.View.GONE else android.view.View.VISIBLE)
        priceGroup.visibility = (if (isNewApartmentAvailable) android.view.View.GONE else android.view.View.VISIBLE)
    }

    // poor_property用の項目群
    val poorPropertyAddress = inflateView.findViewById(R.id.poor_property_address) as androidx.constraintlayout.widget.ConstraintLayout
    val poorPropertyImage = inflateView.findViewById(R.id.poor_property_image) as android.widget.ImageView
    val poorPropertyPrice = inflateView.findViewById(R.id.poor_property_price) as android.widget.RelativeLayout

    // 右側の画像
    val rightImage = inflateView.findViewById(R.id.rightImageView) as android.widget.ImageView

    // 価格グループ
    val priceGroup = inflateView.findViewById(R.id.group_price) as android.widget.RelativeLayout

    // 入居できるようになる時期
    val movableIntoPeriodsTextView = inflateView.findViewById(R.id.movableIntoPeriodsTextView) as android.widget.TextView

    // 物件名のアイコンエリア
    val nameIconArea = inflateView.findViewById(R.id.name_icon_area) as android.widget.LinearLayout

    /**
     * Looks up the same group_name id as the inherited groupNameLayout, but as a plain View with
     * no RelativeLayout check, so it is non-null whenever the id exists.
     */
    val groupName = inflateView.findViewById(R.id.group_name) as android.view.View?

    // ピックアップヘッダー
    val pickupHeader = inflateView.findViewById(R.id.pickup_header) as android.view.View?

    // ピックアップフッター
    val pickupFooter = inflateView.findViewById(R.id.pickup_footer) as android.view.View?

    // 画像ページャーの注記
    val pagerAnnotation = inflateView.findViewById(R.id.list_pager_annotation) as android.view.View?

    // ルートView
    val rootView = inflateView

    // NEWアイコンと既読で使うアイコン
    val newReadIcon = inflateView.findViewById(R.id.new_read_icon) as android.widget.ImageView

    // 価格
    val priceTextView = inflateView.findViewById(R.id.priceTextView) as android.widget.TextView

    // 部屋情報
    val roomInfoTextView1 = inflateView.findViewById(R.id.roomInfoTextView1) as android.widget.TextView
    /**
     * This layout has only two room info fields, unlike the pickup holder's three.
     */
    val roomInfoTextView2 = inflateView.findViewById(R.id.roomInfoTextView2) as android.widget.TextView

    // 閲覧数エリア
    val numberOfViewsArea = inflateView.findViewById(R.id.number_of_views_area) as android.widget.LinearLayout?
    val numberOfViewsText = inflateView.findViewById(R.id.number_of_views_text_view) as android.widget.TextView?

    // 吹き出し
    val balloonSeenView = inflateView.findViewById(R.id.balloon_property_have_been_seen) as android.view.View?

    // チェックボックス
    val checkboxText = inflateView.findViewById(R.id.checkboxTextView) as jp.co.weltalin.android.realestate.views.widget.IconTextView

    // 契約エリア
    val contractArea = inflateView.findViewById(R.id.contract_area) as android.widget.LinearLayout?
    val contractAreaIcon = inflateView.findViewById(R.id.contract_area_icon) as com.facebook.drawee.view.SimpleDraweeView?
}
