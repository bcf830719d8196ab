/*
 * Fills a list of compare rows from a fixed list of PropertyItem values and builds a new row view
 * on each getView call. Each row gets the read background when detailHistory has an entry for the
 * item's name or station. Its text fields are copied from the item, and a thumbnail is loaded
 * asynchronously through RentAdsApiService, whose callback writes into that same row's image view.
 * Tapping a row goes through handleItemClick to openMapForItem, which marks the row read, replaces
 * the current fragment with an EstateDetailFragment4 in MAP mode, then dismisses the activity
 * overlay and hides the dialog.
 */
package app.estate.ui

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.endpoints.ContentType
import app.api.RentAdsApiService
import app.estate.ui2.CompareEstateDialog
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.ImageLoader
import app.util2.StringUtils
import app.extensions.toPixels
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager.DetailHistoryStore
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import com.facebook.drawee.view.SimpleDraweeView

/**
 * The adapter reads items as passed and never changes it; a null detailHistory means no row is
 * ever marked read.
 */
class CompareAdapter(
    private val activity: TopActivity,
    private val context: Context,
    private val items: List<PropertyItem>,
    private val dialog: CompareEstateDialog,
    private val detailHistory: DetailHistoryStore?
) : BaseAdapter() {

    /**
     * The clicked view v is not used; the row view captured in getView is what gets recoloured.
     */
    private fun handleItemClick(adapter: CompareAdapter, item: PropertyItem, convertView: View, v: View) {

        adapter.openMapForItem(item, convertView)
    }





    private fun openMapForItem(item: PropertyItem, convertView: View) {
        // The row turns the read colour at once, the same colour getView uses for items found in
        // detailHistory.
        convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_recent_bg_color_read))
        val name = item.name ?: ""
        // The second argument depends on photo count: with two or more photoUrls it is station,
        // otherwise subtitle, so 3 photos give station and 0 or 1 give subtitle; every null field
        // becomes an empty string.
        val type = if (item.photoUrls.size > 1) {
            item.station ?: ""
        } else {
            item.subtitle ?: ""
        }
        val layout = item.layout ?: ""
        val formattedPrice = item.updatedAt ?: ""
        val fragment = EstateDetailFragment4.newInstance(
            name, type, layout, formattedPrice,
            false, false, true, AnalyticsLogger.DisplayMode.MAP
        )
        // Navigation happens first, then the overlay and the dialog are closed, so the new
        // fragment is already in place when the dialog goes away.
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
        activity.dismissOverlay()
        dialog.hide()
    }

    private fun showItemTypeDialog(item: PropertyItem?, convertView: View) {
        // A null item returns before any request, so the row keeps whatever image its layout
        // starts with.
        if (item == null) return

        // Each call builds a new service and callback bound to this row's view; since getView
        // inflates a fresh view every time, a result lands in the row that asked for it.
        val listingDetailsService = RentAdsApiService(
            context,
            object : ResultCallback2 {
                override fun onCancel() {
                    // isCallRequested is reset after a failed load, so a later load is not
                    // blocked.
                    item.isCallRequested = false
                }

                override fun onFailure(): Boolean {
                    // Failure clears isCallRequested just as onCancel does.
                    item.isCallRequested = false
                    return false
                }

                override fun onResult(groups: List<PropertyGroup>?) {
                    // A null result leaves the image untouched; only the first group's imageUrl is
                    // used.
                    groups ?: return
                    val imageView = convertView.findViewById<SimpleDraweeView>(R.id.list_slide_image_view)
                    val imageURIString = groups.firstOrNull()?.imageUrl ?: ""
                    // An image counts as present only when the URL is non-empty and does not
                    // contain /noimage; a URL containing it falls through to the bundled no_image
                    // drawable.
                    val hasImage = StringUtils.Formatter.lengthOf(imageURIString) > 0 && !imageURIString.contains("/noimage")
                    val uri: Uri? = if (hasImage) Uri.parse(imageURIString) else null

                    if (uri != null) {
                        // The sized controller asks for a 50×50 image after toPixels conversion;
                        // if the class cannot be loaded at runtime, the error is logged and the
                        // URI is set on the view directly.
                        try {
                            val controller = ImageLoader.buildSizedController(uri, toPixels(50), toPixels(50))
                            imageView.setController(controller)
                        } catch (e: NoClassDefFoundError) {
                            AnalyticsLogger.getInstance().traceMethodMessage(javaClass.name, " NoClassDefFoundError:" + e.message)
                            imageView.setImageURI(uri, context)
                        }
                    } else {
                        imageView.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, context), context)
                    }
                }
            }
        )

        // The item's name is the id sent to fetchAds, wrapped as a one-element list.
        val id = item.name ?: ""

        val propertyIds = ArrayList<String>()
        propertyIds.add(id)

        // isAd chooses between AD and PROPERTY content types; the third argument is true in both
        // branches.
        if (StringUtils.Formatter.isAd(id)) {
            listingDetailsService.fetchAds(propertyIds, ContentType.AD, true)
        } else {
            listingDetailsService.fetchAds(propertyIds, ContentType.PROPERTY, true)
        }
    }

    override fun getCount(): Int {
        return if (items.isEmpty()) 0 else items.size
    }

    override fun getItem(position: Int): Any? {
        // An empty list returns null; for a non-empty list an out-of-range position throws from
        // the list access.
        return if (items.isEmpty()) null else items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // convertView is ignored and a new row is inflated each time, so the read background and
        // async image never carry over between rows.
        val view = inflater.inflate(R.layout.estate_list_compare_item, parent, false)

        val item = items[position]

        // apply opened details view
        val historyEntry = detailHistory?.findByCrossId(item.name) ?: detailHistory?.findByCrossId(item.station)
        // The row shows the read colour only when a history entry has a non-null kind. Lookup
        // tries name first, then station. A null store marks nothing.
        if (historyEntry?.estateKind != null) {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_recent_bg_color_read))
        }

        // fetch image
        showItemTypeDialog(item, view)

        // Fields are copied straight from the item; a null field shows as empty text.
        view.findViewById<TextView>(R.id.priceText).text = item.metadata
        view.findViewById<TextView>(R.id.managementAndOtherCostText).text = item.displayLabel
        view.findViewById<TextView>(R.id.securityDepositText).text = item.roomType
        view.findViewById<TextView>(R.id.keyMoneyText).text = item.notice
        view.findViewById<TextView>(R.id.floorText).text = item.tagValue
        view.findViewById<TextView>(R.id.monopolyAreaText).text = item.memo2
        view.findViewById<TextView>(R.id.roomLayoutText).text = item.displayLabelValue
        view.findViewById<TextView>(R.id.directionText).text = item.viewUrl

        // The listener captures this row's item and view, and passes the adapter in explicitly.
        view.setOnClickListener { v -> handleItemClick(this, item, view, v) }

        return view
    }
}
