/*
 * Builds one pager page per ApplicationForm in companies, showing a name, a rent and fees line and
 * a deposit line, and wires three buttons: inquiry, call and detail. Each button handler logs a
 * MAP_COMPANY_SELECT screen event, then navigates. Inquiry opens DataRequestFragment with a built
 * search URL. Call opens a dialog through the owning CompanyMapFragment, sometimes after an
 * EstateRentalTellRequest. Detail pushes EstateDetailFragment4. Pages are attached in
 * instantiateItem, detached in destroyItem, and the page view itself is the key object the pager
 * compares by identity.
 */
package app.estate.ui

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.PagerAdapter
import app.endpoints.PageScreen
import app.extensions.toPixels
import app.listing.CompanySelectCallback
import app.listing2.ApplicationForm
import app.search3.EstateRentalTellRequest
import app.util2.AnalyticsLogger
import app.util2.ApiParamBuilder
import app.util2.DeviceEnvironment
import app.util2.EstateTextFormatter
import app.util2.FragmentNavigator
import app.util2.StringUtils
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.CompanyMapFragment
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import java.util.Date

class CompanyPagerAdapter2(
        private val activity: TopActivity,
        private val kindCode: String,
        private val companies: List<ApplicationForm>,
        private val buildingName: String,
        private val fragment: CompanyMapFragment
) : PagerAdapter() {

    private fun onInquiryClick(position: Int, view: View) {
        // The tapped view is disabled for a delay before anything else runs.
        EstateDetailViews.disableForDelay(view)
        AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_COMPANY_SELECT, "minidetail", "inquiry", "0", kindCode)
        val linkTypes = HashMap<String, Set<String>>()
        // companies[position].fee is passed both trimmed by trimEstateId for kindCode and raw, and
        // the same linkTypes map given to buildSearchUrl is later handed to
        // DataRequestFragment.create.
        val inquiryUrl = InquiryUrlBuilder.buildSearchUrl(kindCode, ApiParamBuilder.trimEstateId(kindCode, companies[position].fee), companies[position].fee, linkTypes)
        // Stamps the current time on the application-wide IntentManager just before the screen is
        // replaced and pushed onto the back stack.
        intentManager.startDate = Date()
        FragmentNavigator.replaceFragment(activity, DataRequestFragment.create(linkTypes, inquiryUrl), null, true)
    }

    private fun onCallClick(position: Int, view: View) {
        EstateDetailViews.disableForDelay(view)
        AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_COMPANY_SELECT, "minidetail", "call", "0", kindCode)

        // When isSameCpId holds for managementFee, the company is fetched first with
        // EstateRentalTellRequest and the dialog uses the one returned to the callback; otherwise
        // the dialog is built straight from the list entry.
        if (ApiParamBuilder.isSameCpId(companies[position].managementFee)) {
            EstateRentalTellRequest(activity, companies[position], object : CompanySelectCallback {
                override fun onCompanySelected(selectedCompany: ApplicationForm?, sameCpId: Boolean) {
                    // A null company from the request shows no dialog at all.
                    if (selectedCompany == null) return
                    // The second argument is still computed from the list entry at position, not
                    // from selectedCompany; zipCode goes through normalizeTel before reaching the
                    // dialog.
                    fragment.showCallDialog(selectedCompany.address,
                            ApiParamBuilder.isSameCpId(companies[position].managementFee),
                            EstateTextFormatter.normalizeTel(selectedCompany.zipCode),
                            selectedCompany.phone)
                }
            }).request()
        } else {
            fragment.showCallDialog(companies[position].address,
                    ApiParamBuilder.isSameCpId(companies[position].managementFee),
                    EstateTextFormatter.normalizeTel(companies[position].zipCode),
                    companies[position].phone)
        }
    }

    private fun onDetailClick(position: Int, view: View) {
        // Returns without logging or navigating whenever tryLock returns true.
        if (FragmentNavigator.tryLock()) {
            return
        }

        AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_COMPANY_SELECT, "minidetail", "detail", "0", kindCode)
        // refreshDrawerState runs before the transaction is built. The fee value fills both id
        // arguments, and the transaction is committed through getPendingFragmentManager rather
        // than by calling commit directly.
        fragment.refreshDrawerState()
        activity.supportFragmentManager.beginTransaction()
                .replace(R.id.container, EstateDetailFragment4.newInstance(
                        companies[position].fee,
                        companies[position].fee,
                        kindCode,
                        buildingName
                ))
                .addToBackStack(null)
                .let { activity.getPendingFragmentManager().commitTransaction(it) }
    }

    private fun setZeroMargins(view: View) {
        // The cast assumes MarginLayoutParams and throws ClassCastException for any other type;
        // assigning layoutParams back makes the view pick up the new margins.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, 0)
        view.layoutParams = params
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated with attachToRoot false because the page is attached by addView at the end, and
        // that same view is returned as the key that isViewFromObject compares.
        val view = LayoutInflater.from(activity).inflate(jp.co.weltalin.android.realestate.R.layout.estate_details_select_realtor_pager_item, container, false)
        // With no companies the view comes back unattached and without data.
        if (companies.isEmpty()) {
            return view
        }

        // 物件情報設定
        val companyName = view.findViewById<TextView>(jp.co.weltalin.android.realestate.R.id.details_estate_agent_name)
        companyName.text = companies[position].address.formatText()
        val detailsEstatePrice = view.findViewById<TextView>(jp.co.weltalin.android.realestate.R.id.details_estate_price)
        // Rent comes from street and fees from floor, each through formatText; the deposit line
        // below uses kind, price and area the same way.
        detailsEstatePrice.text = HtmlCompat.fromHtml("賃料/管理費等 <B><font color=\"#F75632\"><BIG><BIG>${companies[position].street.formatText()}</BIG></BIG></font> / ${companies[position].floor.formatText()}</B>", 63)
        val estateDeposit = view.findViewById<TextView>(jp.co.weltalin.android.realestate.R.id.details_estate_deposit)
        estateDeposit.visibility = View.VISIBLE
        estateDeposit.text = HtmlCompat.fromHtml("敷金：<B>${companies[position].kind.formatText()}</B>　礼金：<B>${companies[position].price.formatText()}</B>　保証金：<B>${companies[position].area.formatText()}</B>", 63)

        // 問い合わせボタン設定
        val inquiryButton = view.findViewById<LinearLayout>(jp.co.weltalin.android.realestate.R.id.details_estate_request)
        setZeroMargins(inquiryButton)
        val inquiryText = inquiryButton.findViewById<TextView>(jp.co.weltalin.android.realestate.R.id.details_request_button_text)
        inquiryText.text =
                """
                    空室情報などを問い合わせる
                    (無料)
                    """.trimIndent()
        inquiryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f.toPixels())
        // The lambda captures this page's position, so the handler indexes companies with it at
        // click time.
        inquiryButton.setOnClickListener { view: View -> onInquiryClick(position, view) }

        // 電話ボタン設定
        val callButton = view.findViewById<LinearLayout>(jp.co.weltalin.android.realestate.R.id.details_estate_tel)
        // The call button stays only when isWebViewAvailable is false and zipCode holds at least
        // one digit; otherwise the button and its spacer are both hidden.
        if (!DeviceEnvironment.isWebViewAvailable() && StringUtils.digitCount(companies[position].zipCode) > 0) {
            setZeroMargins(callButton)
            callButton.setOnClickListener { view1 -> onCallClick(position, view1) }
        } else {
            callButton.visibility = View.GONE
            view.findViewById<View>(jp.co.weltalin.android.realestate.R.id.details_estate_space).visibility = View.GONE
        }

        // 物件詳細画面遷移ボタン設定
        val moveDetailButton = view.findViewById<LinearLayout>(jp.co.weltalin.android.realestate.R.id.details_estate_layout)
        moveDetailButton.setOnClickListener { view12 -> onDetailClick(position, view12) }
        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return companies.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Takes "" for an empty or "null" value, then applies normalizeValue to the result.
     */
    private fun String.formatText(): String {
        return StringUtils.normalizeValue(EstateTextFormatter.valueOrEmpty(this))
    }

    /**
     * Runs when the adapter is constructed, so it is set before any click reaches onInquiryClick;
     * applicationContext must implement IntentManager or construction throws ClassCastException.
     */
    private val intentManager: IntentManager = activity.applicationContext as IntentManager
}
