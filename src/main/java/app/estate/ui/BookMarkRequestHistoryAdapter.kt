/*
 * Renders each inquiry-history entry as one list row with two sections: the company the request
 * went to and a summary of the property. getView reuses rows through a holder kept in the view's
 * tag, and each bind parses the entry's JSON into a profile. The payload is parsed according to
 * the profile's token to find the first property and its coordinates, and these drive the map
 * link, the kind badge, the image and the detail click. Entries whose bid appears in
 * overEstateList get a plain placeholder look with no detail click. Click handlers send an
 * analytics event and then open a map, an inquiry form, a call dialog, an external URL or a detail
 * screen through the activity.
 */
package app.estate.ui

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.dialog.AvailableAreaDialogFragment
import app.listing2.AccountProfile
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.search.InquiryHistoryItem
import app.util2.AnalyticsLogger
import app.util2.CityCodeConverter
import app.util2.DateUtils
import app.util2.DeviceEnvironment
import app.util2.EstateMapper
import app.util2.toEstateInfo
import app.util2.EstateTextFormatter
import app.util2.FileUtils
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import inquiry.InquiryHistoryMapper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateMapFragment
import jp.co.weltalin.android.realestate.views.RequestHistoryFragment
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * listItems may be null, which getCount treats as an empty list. overEstateList and
 * notOverEstateList hold bid values that are compared against each entry's bid in bindItem.
 */
class BookMarkRequestHistoryAdapter(
    private val activity: TopActivity,
    private val fragment: RequestHistoryFragment,
    private val mFragmentType: PageScreen,
    private val listItems: List<InquiryHistoryItem>?,
    private val overEstateList: List<String>,
    private val notOverEstateList: List<String>
) : BaseAdapter() {

    /**
     * Read once when the adapter is built. When true, the phone number is drawn in black with no
     * click listener. When false, the number is tinted and tappable if it normalizes to a
     * non-empty string.
     */
    val isFeatureEnabled = DeviceEnvironment.isWebViewAvailable()

    /**
     * Returns null when the list check reports null or empty. An out-of-range position still
     * throws from the list index.
     */
    override fun getItem(position: Int): Any? =
        if (ConditionJsonParser.isNullOrEmptyList(listItems)) null else listItems!![position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A null list gives 0 rows, so getView is not called in that case. That is why the !! in
     * getView holds.
     */
    override fun getCount(): Int = listItems?.size ?: 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolderListItem

        // A recycled row always carries the holder set below, so the cast on its tag relies on
        // every row being inflated by this method.
        if (convertView != null) {
            view = convertView
            holder = view.tag as ViewHolderListItem
        } else {
            // Inflating with a null parent means the root's layout_* attributes are not applied.
            view = LayoutInflater.from(activity).inflate(R.layout.bookmark_tab_request_history_item, null)
            holder = ViewHolderListItem()
            // initView must run before findViews, because findViews reads the lateinit itemView
            // and would throw UninitializedPropertyAccessException otherwise.
            holder.initView(view)
            holder.findViews()
            view.tag = holder
        }

        // Each call fully rebinds a possibly recycled row. Every visibility, colour and listener
        // change in bindItem therefore has a matching reset in its other branch, so nothing from a
        // previous entry survives.
        holder.bindItem(listItems!![position])
        return view
    }

    /**
     * An inner class so binding and click handlers can reach the adapter's activity, fragment, bid
     * lists and isFeatureEnabled.
     */
    private inner class ViewHolderListItem {
        lateinit var itemView: View

        lateinit var requestDate: TextView
        lateinit var companyName: TextView
        lateinit var companyStatus: TextView
        lateinit var companyReqNo: TextView
        lateinit var companyAddress: TextView
        lateinit var companyMap: TextView
        lateinit var companyAccess: TextView
        lateinit var companyMapCation: View
        lateinit var companyTel: TextView
        lateinit var companyHours: TextView
        lateinit var companyHoliday: TextView

        lateinit var estateArea: View
        lateinit var kind: TextView
        lateinit var name: TextView
        lateinit var overArea: View
        lateinit var notOverArea: View
        lateinit var image: ImageView
        lateinit var priceTitle: TextView
        lateinit var price: TextView
        lateinit var access: TextView
        lateinit var address: TextView
        lateinit var officialUrl: TextView

        fun initView(itemView: View) {
            this.itemView = itemView
        }

        fun findViews() {
            requestDate = itemView.findViewById(R.id.request_history_date)
            companyName = itemView.findViewById(R.id.request_history_company_name)
            companyStatus = itemView.findViewById(R.id.request_history_company_status)
            companyReqNo = itemView.findViewById(R.id.request_history_company_req_no)
            companyAddress = itemView.findViewById(R.id.request_history_company_address)
            companyMap = itemView.findViewById(R.id.request_history_company_address_map)
            companyMapCation = itemView.findViewById(R.id.request_history_company_address_map_cation)
            companyAccess = itemView.findViewById(R.id.request_history_company_access)
            companyTel = itemView.findViewById(R.id.request_history_company_tel)
            companyHours = itemView.findViewById(R.id.request_history_company_hours)
            companyHoliday = itemView.findViewById(R.id.request_history_company_holiday)
            kind = itemView.findViewById(R.id.request_history_kind)
            name = itemView.findViewById(R.id.request_history_name)
            estateArea = itemView.findViewById(R.id.request_history_estate_area)
            overArea = itemView.findViewById(R.id.request_history_over)
            notOverArea = itemView.findViewById(R.id.request_history_not_over)
            image = itemView.findViewById(R.id.request_history_image)
            priceTitle = itemView.findViewById(R.id.request_history_price_title)
            price = itemView.findViewById(R.id.request_history_price)
            access = itemView.findViewById(R.id.request_history_access)
            address = itemView.findViewById(R.id.request_history_address)
            officialUrl = itemView.findViewById(R.id.request_history_officialurl)
        }

        fun bindItem(item: InquiryHistoryItem) {
            // item.value must be non-null, or the !! throws here. Every later field read on this
            // row comes from this profile.
            val profile = InquiryHistoryMapper.parseItemJson((item.value)!!)
            CityCodeConverter.instance.normalizeRequestHistory(profile)

            // A holder object is used so the detail click lambda receives this row's holder.
            // element stays null when parsing fails or yields no entries, and that disables the
            // detail click and the new-apartment handling.
            var estate = Ref.ObjectRef<EstateInfoBase?>()
            var lat: String? = null
            var lng: String? = null

            // Only the first parsed estate is used
            if (StringUtils.isSameCode(profile.token, EstateType.NEW_APARTMENT.code)) {
                // A JSONException is swallowed. The row still renders from the profile fields, but
                // with no estate and null coordinates.
                try {
                    val mansions = MansionParser.parseMansions(profile.payload)
                    val result = ArrayList<SearchResultItem>()
                    EstateMapper.appendConverted(mansions, result)

                    for (searchResultItem in result) {
                        if (!ConditionJsonParser.isNullOrEmptyList(searchResultItem.locations)) {
                            // Coordinates are taken from the first location's company and title
                            // fields as they stand. The same pattern is repeated in the generic
                            // branch below.
                            lat = searchResultItem.locations[0].company
                            lng = searchResultItem.locations[0].title
                        }
                        estate.element = EstateMapper.toEstateInfo(searchResultItem, true)
                        break
                    }
                } catch (ignored: JSONException) {
                }
            } else if (StringUtils.isSameCode(profile.token, EstateType.RENTAL.code)) {
                try {
                    // A null payload is replaced by an empty JSONObject for the rental parser. The
                    // rental item is then assembled by hand, and its typeCode is fixed to the
                    // rental code.
                    for (rentalListing in RentalParser.parseListings(profile.payload ?: JSONObject(), ContentType.AD)) {
                        val rentalItem = PropertyItem()
                        rentalItem.name = rentalListing.estateName
                        rentalItem.address = rentalListing.address
                        rentalItem.typeCode = EstateType.RENTAL.code

                        val kindLabels = rentalListing.kindName
                        estate.element = rentalItem
                        lat = rentalListing.latitude
                        lng = rentalListing.longitude

                        rentalItem.typeLabel = kindLabels
                        break
                    }

                } catch (ignored: JSONException) {
                }
            } else {
                try {
                    // Every token other than new-apartment and rental goes through the generic
                    // property parser.
                    for (searchResultItem in PropertyJsonParser.parseProperties(profile.payload)) {
                        if (!ConditionJsonParser.isNullOrEmptyList(searchResultItem.locations)) {
                            lat = searchResultItem.locations[0].company
                            lng = searchResultItem.locations[0].title
                        }
                        estate.element = EstateMapper.toEstateInfo(searchResultItem, true)
                        break
                    }
                } catch (ignored: JSONException) {
                }
            }

            // 資料請求欄
            requestDate.text = DateUtils.formatDateTimeJp(item.date)
            // Rental entries show an "inquired" status with "-" as the number. All other entries
            // show a "materials requested" status and use profile.street as the number.
            // profile.street is also the first image path tried below.
            companyName.text = profile.name

            if (StringUtils.isSameCode(profile.token, EstateType.RENTAL.code)) {
                companyStatus.text = "問い合わせ済み"
                companyReqNo.text = "-"
            } else {
                companyStatus.text = "資料請求済み"
                companyReqNo.text = profile.street
            }

            companyAddress.text = profile.nickname

            // These immutable copies are what the map click lambda captures, so the coordinates
            // stay fixed after binding.
            val lat2 = lat
            val lng2 = lng
            // The coordinate map link is used only when both values have a positive
            // parseDigitCount. Otherwise a non-empty nickname other than "-" gives the same link
            // text, but it opens the inquiry form. If neither applies, the link is INVISIBLE,
            // keeping its space, and its caption is GONE.
            if (StringUtils.parseDigitCount(lat2) > 0 && StringUtils.parseDigitCount(lng2) > 0) {
                companyMap.setOnClickListener { v ->
                    onMapClicked(this@BookMarkRequestHistoryAdapter, profile, lat2, lng2, v)
                }
                companyMap.text = HtmlCompat.fromHtml("[<font color=\"#E18C32\">地図</font>]", HtmlCompat.FROM_HTML_MODE_COMPACT)
                companyMap.visibility = View.VISIBLE
                companyMapCation.visibility = View.VISIBLE
            } else {
                if (!TextUtils.isEmpty(profile.nickname) && !StringUtils.isSameCode("-", profile.nickname)) {
                    companyMap.text = HtmlCompat.fromHtml("[<font color=\"#E18C32\">地図</font>]", HtmlCompat.FROM_HTML_MODE_COMPACT)
                    companyMap.visibility = View.VISIBLE
                    companyMap.setOnClickListener { v ->
                        onAddressClicked(this@BookMarkRequestHistoryAdapter, profile, v)
                    }
                    companyMapCation.visibility = View.VISIBLE
                } else {
                    companyMap.visibility = View.INVISIBLE
                    companyMapCation.visibility = View.GONE
                }
            }

            companyAccess.text = profile.email
            companyTel.text = profile.phone

            if (!isFeatureEnabled) {
                companyTel.setTextColor(ContextCompat.getColor(activity, R.color.details_company_tel_color))
                // The normalized number decides whether a call dialog is offered. The profile's
                // name is captured for the dialog title.
                val phoneNum = EstateTextFormatter.normalizeTel(profile.phone)
                val compName = profile.name

                if (!TextUtils.isEmpty(phoneNum)) {
                    companyTel.setOnClickListener { v ->
                        onTelClicked(this@BookMarkRequestHistoryAdapter, compName, phoneNum, profile, v)
                    }
                } else {
                    // The colour is reset to black and the listener cleared, because a recycled
                    // row may still hold the previous entry's tinted, clickable number.
                    companyTel.setTextColor(ContextCompat.getColor(activity, R.color.black))
                    companyTel.setOnClickListener(null)
                }

            } else {
                companyTel.setTextColor(ContextCompat.getColor(activity, R.color.black))
                companyTel.setOnClickListener(null)
            }

            companyHours.text = profile.city
            companyHoliday.text = profile.zip

            // 物件欄
            val bgDrawable = kind.background
            // mutate() gives this badge its own drawable state, so the colour changes below do not
            // affect other views that share the same background resource. The stroke width is set
            // to 0.
            val gradientDrawable = bgDrawable.mutate() as GradientDrawable
            gradientDrawable.setStroke(0, ContextCompat.getColor(activity, R.color.estate_kind_over_bg_color))
            // The badge is made visible first so a recycled row hidden by the unknown-token branch
            // becomes visible again.
            kind.visibility = View.VISIBLE

            // Maps the token to a badge colour and label. Both LAND_SELL and LAND show as LAND.
            // Any other token hides the badge and gives it empty text.
            val kindText: String =
                when {
                    StringUtils.isSameCode(profile.token, EstateType.NEW_APARTMENT.code) -> {
                        val category = EstateCategory.NEW_APARTMENT
                        gradientDrawable.setColor(ContextCompat.getColor(activity, category.bgColor))
                        category.textLabel
                    }
                    StringUtils.isSameCode(profile.token, EstateType.NEW_HOUSE.code) -> {
                        val category = EstateCategory.NEW_HOUSE
                        gradientDrawable.setColor(ContextCompat.getColor(activity, category.bgColor))
                        category.textLabel
                    }
                    StringUtils.isSameCode(profile.token, EstateType.LAND_SELL.code) || StringUtils.isSameCode(profile.token, EstateType.LAND.code) -> {
                        val category = EstateCategory.LAND
                        gradientDrawable.setColor(ContextCompat.getColor(activity, category.bgColor))
                        category.textLabel
                    }
                    StringUtils.isSameCode(profile.token, EstateType.USED_APARTMENT.code) -> {
                        val category = EstateCategory.USED_APARTMENT
                        gradientDrawable.setColor(ContextCompat.getColor(activity, category.bgColor))
                        category.textLabel
                    }
                    StringUtils.isSameCode(profile.token, EstateType.USED_HOUSE.code) -> {
                        val category = EstateCategory.USED_HOUSE
                        gradientDrawable.setColor(ContextCompat.getColor(activity, category.bgColor))
                        category.textLabel
                    }
                    StringUtils.isSameCode(profile.token, EstateType.RENTAL.code) -> {
                        val category = EstateCategory.RENTAL
                        gradientDrawable.setColor(ContextCompat.getColor(activity, category.bgColor))
                        category.textLabel
                    }
                    else -> {
                        kind.visibility = View.GONE
                        ""
                    }
                }

            kind.text = kindText
            name.text = profile.avatar

            // Only the over list decides; the not-over lookup does not change the result
            val isOverEstate = when {
                overEstateList.contains(item.bid) -> true
                notOverEstateList.contains(item.bid) -> false
                else -> false
            }

            // The entry is stored as the image tag. The async image callbacks compare this tag by
            // identity and drop a bitmap if the row has since been rebound to another entry.
            image.tag = item
            // An over entry gets the dedicated background, no detail click, the over area shown
            // and the default list image. Price, access, address and URL are left untouched in
            // this branch.
            if (isOverEstate) {
                estateArea.setBackgroundColor(ContextCompat.getColor(activity, R.color.over_estate_item_background_color))
                estateArea.setOnClickListener(null)
                notOverArea.visibility = View.GONE
                overArea.visibility = View.VISIBLE
                image.setImageResource(R.drawable.shazai_list_image)

            } else {
                estateArea.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                notOverArea.visibility = View.VISIBLE
                overArea.visibility = View.GONE

                // When the estate reports isNewApartmentAvailable, the row shows a fixed image and
                // the official-URL line, uses "-" for access and address, and its detail click
                // opens a URL instead of a detail screen.
                if (estate.element != null && (estate.element as PropertyItem).isNewApartmentAvailable) {
                    image.setImageResource(R.drawable.img_poor_properties_square)

                } else {
                    // The image paths are tried in order: street, then state, then region. The
                    // first non-empty path that exists as a file is loaded asynchronously, and if
                    // none qualifies, the default image is used.
                    if (!profile.street.isNullOrEmpty() && FileUtils.fileExists(profile.street, activity)) {
                        FileUtils.readImageAsync(activity, profile.street ?: "") { bitmap -> if (image.tag === item) image.setImageBitmap(bitmap) }

                    } else if (!profile.state.isNullOrEmpty() && FileUtils.fileExists(profile.state, activity)) {
                        FileUtils.readImageAsync(activity, profile.state ?: "") { bitmap -> if (image.tag === item) image.setImageBitmap(bitmap) }

                    } else if (!profile.region.isNullOrEmpty() && FileUtils.fileExists(profile.region, activity)) {
                        FileUtils.readImageAsync(activity, profile.region ?: "") { bitmap -> if (image.tag === item) image.setImageBitmap(bitmap) }

                    } else {
                        image.setImageResource(R.drawable.shazai_list_image)
                    }
                }

                var priceText: String

                // For rentals, profile.bio is the rent and a non-empty profile.avatar is appended
                // as the management fee. For example, bio "8万円" with avatar "5000円" renders "8万円
                // (管理費等：5000円)", with the rent enlarged and coloured. Other types show only bio as
                // the price.
                if (StringUtils.isSameCode(profile.token, EstateType.RENTAL.code)) {
                    priceTitle.text = "賃料："
                    priceText = "<big><font color=\"#F75632\">" + profile.bio + "</font></big>"
                    if (!TextUtils.isEmpty(profile.avatar)) {
                        priceText += " (管理費等：" + profile.avatar + ")"
                    }
                } else {
                    priceTitle.text = "価格："
                    priceText = "<big><font color=\"#F75632\">" + profile.bio + "</font></big>"
                }

                price.text = HtmlCompat.fromHtml(priceText, HtmlCompat.FROM_HTML_MODE_COMPACT)

                if (estate.element != null && (estate.element as PropertyItem).isNewApartmentAvailable) {
                    officialUrl.text = activity.getText(R.string.poor_property_website_in_line)
                    officialUrl.visibility = View.VISIBLE
                } else {
                    officialUrl.visibility = View.GONE
                }

                access.text = if (estate.element != null && (estate.element as PropertyItem).isNewApartmentAvailable)
                    "-" else profile.username
                address.text = if (estate.element != null && (estate.element as PropertyItem).isNewApartmentAvailable)
                    "-" else profile.displayName

                // The detail click exists only when parsing produced an estate. Otherwise any
                // listener left from a previous entry is cleared.
                if (estate.element != null) {
                    val propertyItem = estate.element as PropertyItem
                    estateArea.setOnClickListener { v ->
                        onDetailClicked(this@BookMarkRequestHistoryAdapter, estate, propertyItem, v)
                    }
                } else {
                    estateArea.setOnClickListener(null)
                }
            }
        }

        /**
         * Called only from the coordinate branch of bindItem, so lat and lng are the values that
         * passed the digit check there. The profile's name and token are !!-asserted and throw if
         * null.
         */
        private fun onMapClicked(
            adapter: BookMarkRequestHistoryAdapter,
            `object`: AccountProfile,
            lat: String?,
            lng: String?,
            view: View
        ) {
            AnalyticsLogger.sendScreenLog(adapter.activity, adapter.mFragmentType, "inqhist_lst", "map", "0", `object`.token)

            val fragmentManager = adapter.activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()

            val mapFragment = EstateMapFragment.create()
            // The map fragment receives the company's coordinates, name and token, with
            // PageScreen.MAP_COMPANY_PREVIEW as its screen.
            mapFragment.setMapParams(
                PropertyListing(),
                lat!!,
                lng!!,
                `object`.name!!,
                `object`.token!!,
                true,
                PageScreen.MAP_COMPANY_PREVIEW,
                false
            )

            // Replaces the main container and adds the change to the back stack, so Back returns
            // to the history list. The commit goes through the activity's pending fragment manager
            // rather than being made directly on the transaction.
            val replaced = transaction.replace(R.id.container, mapFragment)
            replaced.addToBackStack(null)
            adapter.activity.getPendingFragmentManager().commitTransaction(replaced)
        }

        private fun onAddressClicked(
            adapter: BookMarkRequestHistoryAdapter,
            `object`: AccountProfile,
            view: View
        ) {
            // A null token is passed to the inquiry form as an empty string.
            SearchViewHelper.showInquiryForm(adapter.activity, `object`.nickname, `object`.name, `object`.token ?: "")
        }

        private fun onTelClicked(
            adapter: BookMarkRequestHistoryAdapter,
            name: String?,
            phoneNum: String,
            `object`: AccountProfile,
            view: View
        ) {
            // Unlike the map event, this call event is logged with no token.
            AnalyticsLogger.sendScreenLog(adapter.activity, adapter.mFragmentType, "inqhist_lst", "call", "0", null)
            // A null company name throws here. A null token falls back to "7".
            adapter.fragment.showCallDialog(name!!, phoneNum, `object`.token ?: "7")
        }

        private fun onDetailClicked(
            adapter: BookMarkRequestHistoryAdapter,
            estateInfoValueObject: Ref.ObjectRef<EstateInfoBase?>,
            item: PropertyItem,
            view: View
        ) {
            AnalyticsLogger.sendScreenLog(adapter.activity, adapter.mFragmentType, "inqhist_lst", "detail", "0", null)

            // Reads the estate from the holder captured at bind time. Each bind creates a new
            // holder that is not reassigned afterwards, so this is the same object as item.
            val propertyItem = estateInfoValueObject.element as PropertyItem
            if (propertyItem.isNewApartmentAvailable) {
                // For new-apartment-available estates, roomCountText is passed as the URL to open,
                // and no detail screen is shown.
                AvailableAreaDialogFragment.openUrl(adapter.activity, propertyItem.roomCountText)
                return
            }

            // The detail screen is built from four text fields of the property, with a null field
            // replaced by an empty string.
            val estate = EstateDetailFragment4.newInstance(
                item.addressText ?: "",
                item.subtitleText ?: "",
                item.primaryPhone ?: "",
                item.secondaryPhone ?: ""
            )
            FragmentNavigator.replaceFragment(adapter.activity, estate, null, true)
        }

    }
}
