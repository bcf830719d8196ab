/*
 * Lists the other properties in the same building as a horizontal carousel, one card per
 * PropertyItem with floor, image, price range, management fee, layout, area and a position/total
 * counter. Taps on a card go to the supplied ItemClickListener with the item and its position.
 * Each card also carries a favourite toggle: the state is read from the application's project
 * store, a tap either registers the property through FavoriteHelper or removes it, and the button
 * is redrawn from the state read back afterwards.
 */
package app.estate.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.extensions.ResourceUtils
import app.extensions.orIfBlank
import app.listing.ItemClickListener
import app.logging2.ViewLogBuilder
import app.util2.EstateFormatter
import app.util2.FavoriteHelper
import app.util2.ImageLoader
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.AlertDialogs
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager

class SameBuildingAdapter(
    private val context: Context,
    private val dataSource: List<PropertyItem>,
    private val listener: ItemClickListener<PropertyItem>
) : RecyclerView.Adapter<SameBuildingAdapter.SameBuildingViewHolder>() {

    override fun onBindViewHolder(holder: SameBuildingViewHolder, position: Int) {
        // getOrNull means a position outside the list leaves the holder showing whatever it was
        // last bound to.
        dataSource.getOrNull(position)?.let {
            holder.bind(it, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SameBuildingViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.same_building_properties_detail_carousel_item, parent, false)
        // The total is the list size at creation time and is used by each holder for its paging
        // text.
        return SameBuildingViewHolder(view, context, dataSource.size, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Takes the Context to reach resources and the application-level stores used for favourites.
     */
    class SameBuildingViewHolder(
        itemView: View,
        private val context: Context,
        private val totalCount: Int,
        private val listener: ItemClickListener<PropertyItem>
    ) : RecyclerView.ViewHolder(itemView) {
        private val floorNumView: TextView = itemView.findViewById(R.id.same_building_properties_floor_num)
        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.same_building_properties_image)
        private val priceView: TextView = itemView.findViewById(R.id.same_building_properties_price)
        private val managementFeeView: TextView = itemView.findViewById(R.id.same_building_properties_management_fee)
        private val roomLayoutView: TextView = itemView.findViewById(R.id.same_building_properties_roomlayout)
        private val separatorView1: View = itemView.findViewById(R.id.same_building_properties_separator1)
        private val roomAreaView: TextView = itemView.findViewById(R.id.same_building_properties_room_area)
        private val favoriteButton: View = itemView.findViewById(R.id.same_building_properties_favorite_button)
        private val favoriteIcon: ImageView = itemView.findViewById(R.id.same_building_properties_favorite_button_icon)
        private val favoriteText: TextView = itemView.findViewById(R.id.same_building_properties_favorite_button_text)
        private val pagingView: TextView = itemView.findViewById(R.id.same_building_properties_paging)

        fun bind(data: PropertyItem, itemPosition: Int) {
            // A blank value shows "-" instead.
            floorNumView.text = data.keywordText.orIfBlank("-")
            imageView.controller = ImageLoader.buildSizedController(
                Uri.parse(data.imageUrl)
            )
            // Both bounds are parsed as whole numbers; a null or non-numeric string becomes 0,
            // e.g. "abc" and "120000" are passed as 0 and 120000.
            priceView.text = EstateFormatter.formatPriceRange(
                data.publishedValue?.let { it.toLongOrNull() } ?: 0L,
                data.summaryText?.let { it.toLongOrNull() } ?: 0L
            )
            val managementFeeText = EstateFormatter.formatManagementCost(data.startTime, data.endTime)
            managementFeeView.text = "管理費等 $managementFeeText"
            roomLayoutView.text = data.displayLabelText
            // A null area counts as empty.
            if (data.rentalPrice.orEmpty().isNotEmpty()) {
                separatorView1.visibility = View.VISIBLE
                roomAreaView.text = data.rentalPrice
            } else {
                separatorView1.visibility = View.GONE
                roomAreaView.text = ""
            }
            // Position 0 in a list of 5 reads "1/5".
            pagingView.text = "${itemPosition + 1}/$totalCount"
            updateFavoriteView(isFavorite(data))
            // Favourite state is read again at click time instead of reusing the bind-time value,
            // since it may have changed since. The button is then redrawn from the state read
            // after the action.
            favoriteButton.setOnClickListener {
                // The log is sent before the toggle, with the one-based position as its last
                // value, whichever way the state then changes.
                ViewLogBuilder.sendDetailLog(context, "favreg", "oth_room", (itemPosition+1).toString())
                val isFav = isFavorite(data)
                if (isFav) {
                    removeFavorite(data)
                } else {
                    sendInquiry(data)
                }
                updateFavoriteView(isFavorite(data))
            }
            // Both listeners are replaced on every bind, so a recycled holder acts on the item it
            // currently shows.
            itemView.setOnClickListener {
                listener.onItemClick(data, itemPosition)
            }
        }

        private fun isFavorite(data: PropertyItem): Boolean {
            // Membership is checked by estate id; if the application context is not an
            // IntentManager or either store is missing, the item counts as not a favourite.
            return (context.applicationContext as? IntentManager)?.realEstateManager?.projectStore?.containsBid(data.estateId.orEmpty()) ?: false
        }

        private fun sendInquiry(data: PropertyItem) {
            // Without a building id nothing is registered, and the redraw that follows keeps the
            // button in its unfavourited look.
            if (StringUtils.lengthOf(data.buildingId) == 0) return
            (context.applicationContext as? IntentManager)?.realEstateManager?.let {
                // A full store shows the registration dialog and stops before any flag is set.
                if (it.projectStore?.isFull() == true) {
                    AlertDialogs.showFavoriteRegistrationDialog(context)
                    return
                }
                // The favourite flag is set only for an id not already in the saved-search store
                // under the rental category, so an existing entry is not flagged again.
                if (!it.savedSearchStore.exists(data.estateId, EstateCategory.RENTAL.type)) {
                    FavoriteHelper.setFavoriteFlag(context, data.estateId, EstateCategory.RENTAL.type, true)
                }
                FavoriteHelper.addFromProperty(context, EstateCategory.RENTAL.type, data.estateId.orEmpty(), data.buildingId.orEmpty(),
                    data.estateId.orEmpty(), data.estateName.orEmpty(), data.phone.orEmpty(), if (StringUtils.isAdCode(data.estateId.orEmpty())) {
                        ContentType.AD
                    } else {
                        ContentType.PROPERTY
                    }, false, false)
            }
        }

        private fun removeFavorite(data: PropertyItem) {
            // Uses the same building-id guard as sendInquiry. Removal is keyed by building id and
            // property id, with the content type derived the same way.
            if (StringUtils.lengthOf(data.buildingId) == 0) return
            FavoriteHelper.removeProperty(context, data.buildingId.orEmpty(), data.estateId.orEmpty(), if (StringUtils.isAdCode(data.estateId.orEmpty())) {
                ContentType.AD
            } else {
                ContentType.PROPERTY
            })
        }

        private fun updateFavoriteView(isFavorite: Boolean) {
            // Each call decodes a new bitmap for the icon and loads a new background drawable,
            // picking the unfavourited or favourited text, icon and background as a set.
            if (isFavorite.not()) {
                favoriteText.text = "お気に入りに追加"
                favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(
                    context.resources,
                    2131231228
                ))
                favoriteButton.background = ResourceUtils.loadDrawable(context, R.drawable.background_same_building_favorite_disabled)
            } else {
                favoriteText.text = "お気に入りに追加済み"
                favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(
                    context.resources,
                    2131231230
                ))
                favoriteButton.background = ResourceUtils.loadDrawable(context, R.drawable.background_same_building_favorite_enabled)
            }
        }
    }
}
