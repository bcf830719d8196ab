/*
 * Renders one row of a land-for-sale list, with a header, an image slider with arrows, detail text
 * and a favourite checkbox. getItemView reuses or creates a PickupEstateViewHolder, fills in the
 * arrow images, then calls bindGroupHeader before bindEstateDetails, so a later write to the same
 * view replaces an earlier one. The favourite state lives in the inherited itemMap, keyed by item
 * name. Tapping the checkbox changes itemMap, reports the change through logger, and then calls
 * updateButtonGroupVisibility so the shared buttons follow the new selection.
 */
package app.estate.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.PickupEstateViewHolder
import app.estate.ui.PropertyItem
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.listing2.SearchCondition
import app.search4.AppConfig
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

class EstateBuyItemAdapter(
    fragment: TopChildFragment,
    configuration: ListConfig,
    listViewListener: ListViewListener?,
    executeNotifyDataSetChanged: (() -> Unit)?,
    logger: EstateListEventListener?,
    groupFooterView: View?
) : EstateListRenderer(
    fragment,
    configuration,
    listViewListener,
    executeNotifyDataSetChanged,
    logger,
    groupFooterView = groupFooterView
) {

    override fun getItemView(searchCondition: SearchCondition?, item: PropertyItem, position: Int, itemView: View, parenView: ViewGroup, showCheckbox: Boolean): View? {
        // Items that fail isSelectable, or a missing topActivity, give null instead of a view, so
        // the caller must handle a null row.
        if (!isSelectable(item)) return null
        val activity = topActivity ?: return null
        // Keeps the parent in the inherited pagerContainer field, so the last bound row's parent
        // is what the renderer sees.
        pagerContainer = parenView
        // The holder is reused only when it was built for this same itemView.
        val holder = (itemView.tag as? PickupEstateViewHolder) ?: PickupEstateViewHolder(itemView)
        hideView(itemView.findViewById(R.id.group_checkbox), showCheckbox)
        setPaddingIfHidden(itemView.findViewById<View>(R.id.group_room_layout_img), showCheckbox)
        // The right arrow is the left arrow mirrored horizontally
        val m = Matrix()
        m.preScale(-1.0f, 1.0f)
        // The resource is decoded again on every bind. The left drawable wraps the decoded bitmap,
        // and the right one wraps a new mirrored copy made with filtering off.
        val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
        val drawableLeft = BitmapDrawable(activity.resources, bitmap)
        val drawableRight = BitmapDrawable(
            activity.resources, Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.width,
                bitmap.height,
                m,
                false
            )
        )
        holder.leftArrow?.setImageDrawable(drawableLeft)
        holder.rightArrow?.setImageDrawable(drawableRight)
        // Stores the holder so a later bind of the same itemView takes the reuse branch above.
        itemView.tag = holder

        bindGroupHeader(holder, item)
        bindEstateDetails(holder, item)

        holder.setPrVisible(item.isPr)
        // Only synced items get the link area, bound with the land category. Every other row hides
        // it, because a reused view may still show it.
        if (item.isSynced) {
            bindLink(holder, activity.landPrLinkText, activity.landPrLinkUrl, EstateCategory.LAND.type)
        } else {
            holder.prLinkArea.visibility = View.GONE
        }

        bindNoticeText(holder, item.commentSummary)

        // A tap on the whole row passes false and a tap on holder.rootView passes true, so
        // onItemClick can tell the two apart.
        itemView.setOnClickListener { v ->
            onItemClick(item, false, holder)
        }
        holder.rootView.setOnClickListener { v ->
            onItemClick(item, true, holder)
        }

        bindEstateInfo(holder, item)
        return itemView
    }

    /**
     * Reads only the first entry of items and returns without changes when that list is empty or
     * there is no activity, so the row keeps whatever a reused view last showed there.
     */
    private fun bindEstateDetails(holder: PickupEstateViewHolder, optionFilters: PropertyItem) {
        val activity = topActivity ?: return
        (optionFilters.items.getOrNull(0) ?: return).let {
            // The no_image resource is used when imageUrls is empty or its first URL is empty.
            // Otherwise the first URL is parsed.
            holder.roomImage.setImageURI(
                if (it.imageUrls.size > 0) if (TextUtils.isEmpty(it.imageUrls.get(0))) UriUtils.resourceIdToUri(R.drawable.no_image, activity) else Uri.parse(it.imageUrls.get(0)) else UriUtils.resourceIdToUri(R.drawable.no_image, activity),
                activity
            )
            setContractIcons(holder.contractIconDrawer, holder.iconArea, it.shareText, it.isChecked, it.reservationText, it.isValidDate())
            // Overwrites the model's isFavorite from searchManager on every bind, and the
            // new-badge icon on the next line is chosen from that fresh value.
            it.isFavorite = searchManager.existsByCrossId(it.name)
            SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, it.isFavorite, optionFilters.isClosedState, it.hasRequiredValue())
            holder.transportTextView1?.text = it.nearestStation
            // The area text is the fixed label followed by StringUtils.formatArea of the thumbnail
            // field.
            holder.roomInfoTextView1.text = "土地：" + StringUtils.formatArea(it.thumbnail)
            val sequence = StringUtils.toDisplayText(it.campaignText)
            if (sequence.length > 0) {
                holder.roomInfoTextView2.text = sequence
                holder.roomInfoTextView2.visibility = View.VISIBLE
            } else {
                holder.roomInfoTextView2.visibility = View.GONE
            }

            val str = buildEstateDescription(it)
            if (str.length > 0) {
                holder.roomInfoTextView3.text = "接道：$str"
                holder.roomInfoTextView3.visibility = View.VISIBLE
            } else {
                // The text is cleared as well as hidden, so a reused view cannot show an old
                // description.
                holder.roomInfoTextView3.text = ""
                holder.roomInfoTextView3.visibility = View.GONE
            }

            // The online icon is shown when featureCodes holds either of the two AppConfig screen
            // codes.
            if (!it.featureCodes.contains(AppConfig.getScreenCodeS0401()) && !it.featureCodes.contains(AppConfig.getScreenCodeS0402())) {
                holder.onlineIconArea.visibility = View.GONE
            } else {
                holder.onlineIconArea.visibility = View.VISIBLE
            }

            // A null name is looked up as the empty key, so all unnamed items share one itemMap
            // entry and one checked state.
            if (itemMap.containsKey(it.name ?: "")) {
                holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
            } else {
                holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
            }
            // On a tap, a seller or broker comment click is logged first when the item has a
            // comment, and then the favourite state is toggled.
            holder.checkboxText.setOnClickListener({ view ->
                if (view is IconTextView) {
                    if (optionFilters.hasComment()) {
                        when (optionFilters.commentType) {
                            CommentType.SELLER_COMMENT -> logger?.onSellerCommentClick(PageScreen.findBySearchKind(contract?.code))
                            CommentType.BROKER_COMMENT -> logger?.onBrokerCommentClick(PageScreen.findBySearchKind(contract?.code))
                            else -> {}
                        }
                    }

                    if (itemMap.containsKey(it.name ?: "")) {
                        view.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
                        // Removing is never blocked. Adding on the branch below happens only when
                        // checkRequestLimit returns true. If it returns false, the colour and
                        // itemMap stay the same.
                        itemMap.remove(it.name ?: "")
                        logger?.onFavoriteChanged(
                            PageScreen.findBySearchKind(contract?.code),
                            "2",
                            EstateCategory.LAND
                        )
                    } else if (checkRequestLimit()) {
                        view.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
                        itemMap[it.name ?: ""] = EstateMapper.toEstateInfoFromGroup(it)
                        logger?.onFavoriteChanged(
                            PageScreen.findBySearchKind(contract?.code),
                            "1",
                            EstateCategory.LAND
                        )
                    }
                    // Runs after every tap, including one blocked by checkRequestLimit.
                    updateButtonGroupVisibility()
                }
            })
            bindFavoriteButton(optionFilters, it, holder.rootView, "1", optionFilters.isSelectedState)
        }
    }

    /**
     * Called before bindEstateDetails. That method writes transportTextView1 again, so the
     * photo-source text set here is replaced whenever the item has a first entry and an activity
     * exists.
     */
    private fun bindGroupHeader(holder: PickupEstateViewHolder, optionFilters: PropertyItem) {
        // The icon's visibility is set before the activity check below, so it is updated even when
        // the method returns early.
        if (optionFilters.area == "32" || optionFilters.area == "34") {
            holder.joukentsukiIcon.visibility = View.VISIBLE
        } else {
            holder.joukentsukiIcon.visibility = View.GONE
        }

        val activity = topActivity ?: return
        holder.estateKindColor.setBackgroundColor(ContextCompat.getColor(activity, R.color.EstateKind6_BGColor))
        holder.nameTextView.text = optionFilters.updatedAt
        // A NoOpListener is passed in, so any action bindItemView triggers does nothing.
        bindItemView(holder, optionFilters, NoOpListener())
        // The slider starts at page images.size × 50. For example, 3 images start it at page 150,
        // and no images start it at page 0.
        holder.imageSlider?.setCurrentItem(optionFilters.images.size * 50, false)
        bindImageArrows(holder, optionFilters)

        // The commute area appears only for the commute search kind with a non-empty areaName. The
        // text is the station name, a space, areaName and the minute suffix.
        if (SearchKindType.SEARCH_COMMUTE.code == contract?.code && !TextUtils.isEmpty(optionFilters.areaName)) {
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text = commutingTime?.stName + " " + optionFilters.areaName + "分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }

        holder.addressTextView?.text = optionFilters.owner
        // Shows "-" when photos is null or empty, or when its first source is null.
        holder.transportTextView1?.text = optionFilters.photos?.firstOrNull()?.source ?: "-"
        holder.addressChild2Layout.visibility = View.GONE
    }

    override fun inflateItemView(viewGroup: ViewGroup): View {
        // Inflated with no parent and not attached, so the list adds the view itself later.
        return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.estate_list_list_item_buy, null, false)
    }

    /**
     * An ActionCallback whose onAction does nothing, used where bindItemView needs a callback but
     * the row has no action.
     */
    internal class NoOpListener : ActionCallback {
        override fun onAction() {
        }
    }
}
