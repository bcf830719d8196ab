/*
 * A loan repayment calculator screen that turns a property price, down payment, bonus payment,
 * period and interest rate into an equal monthly payment. onCreateView restores the last five
 * inputs from a file, fills in defaults and shows either an editable price or a read-only price
 * label taken from an attached PropertyListing or PropertyDetail. It then wires every field so
 * that losing focus, directly or after the keyboard's Done action moves focus to the background
 * view, reruns updateLoanResult. updateLoanResult validates the inputs, shows the payment and
 * writes it back into the attached object, and saves the inputs for the next visit.
 * setPurchaseInfo or setListingInfo must be called before the view is created for the label mode
 * to apply.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import app.endpoints.PageScreen
import inquiry.InquiryUrlBuilder
import app.mathutil.roundToInt
import jp.co.weltalin.android.realestate.R
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.util2.AnalyticsLogger
import app.util2.FileUtils
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import java.io.IOException
import java.text.DecimalFormat
import java.util.HashMap

class LoanCalculatorFragment : TopChildFragment() {

    /**
     * Holds the last error dialog shown by showErrorDialog so onDestroyView can dismiss it.
     */
    private var alertDialog: AlertDialog? = null
    private var rootView: View? = null
    /**
     * Only one model object is used at a time; every branch checks purchaseInfo first, so it wins
     * if both are set.
     */
    private var purchaseInfo: PropertyListing? = null
    private var listingInfo: PropertyDetail? = null
    /**
     * Joins and splits the five saved inputs; a restore needs exactly five parts after splitting.
     */
    private val separator = ","
    /**
     * Returns a bare instance; the model objects are attached afterwards through the setters.
     */
    companion object LoanCalculatorFactory {
        fun create(): LoanCalculatorFragment {
            return LoanCalculatorFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        page = PageScreen.TOOL_LOAN_CALCULATOR
        // Locked to portrait here and reset to unspecified in onDestroyView.
        topActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(R.layout.tool_loan_calculator_main, container, false)

        val loanView = rootView!!.findViewById<View>(R.id.loan_view)
        // Touching the background takes focus away from the active field, which fires that field's
        // focus-lost recalculation; returning true consumes the touch.
        loanView?.setOnTouchListener(View.OnTouchListener(::onLoanViewTouch))
        // Whenever the background gains focus the soft keyboard is hidden.
        loanView.setOnFocusChangeListener({ v, hasFocus -> hideKeyboardOnFocus(this, v, hasFocus) })

        val loanPriceEdit = rootView!!.findViewById(R.id.loan_price_edit) as EditText
        val loanPriceText = rootView!!.findViewById(R.id.loan_price) as TextView
        val rateEdit = rootView!!.findViewById(R.id.loan_interest_rate) as EditText
        val periodEdit = rootView!!.findViewById(R.id.loan_period) as EditText
        val downPriceEdit = rootView!!.findViewById(R.id.down_price) as EditText
        val bonusEdit = rootView!!.findViewById(R.id.bonus_price) as EditText

        // Restore the inputs saved by the last calculation
        if (FileUtils.fileExists("last_request_url.txt", topActivity)) {
            var url = FileUtils.readFile(topActivity, "last_request_url.txt")
            if (url != null) {
                // The saved order is price, down payment, bonus, period, rate, the same order
                // updateLoanResult writes; any other count leaves the fields empty so the defaults
                // below apply.
                var params = url.split(separator)
                if (!ConditionJsonParser.isNullOrEmptyList(params)) {
                    if (params.size == 5) {
                        loanPriceEdit.setText(params[0], TextView.BufferType.NORMAL)
                        downPriceEdit.setText(params[1], TextView.BufferType.NORMAL)
                        bonusEdit.setText(params[2], TextView.BufferType.NORMAL)
                        periodEdit.setText(params[3], TextView.BufferType.NORMAL)
                        rateEdit.setText(params[4], TextView.BufferType.NORMAL)
                    }
                }
            }
        }

        // Starts in editable-price mode; switched to the read-only label below when an attached
        // object supplies a price text.
        val loanPriceEditView = rootView!!.findViewById(R.id.loan_price_edit_view) as View
        loanPriceEditView.visibility = View.VISIBLE
        loanPriceText.visibility = View.GONE

        if (purchaseInfo != null && !TextUtils.isEmpty(purchaseInfo!!.priceLabel)) {
            loanPriceText.setText(purchaseInfo!!.priceLabel, TextView.BufferType.NORMAL)
            loanPriceEditView.visibility = View.GONE
            loanPriceText.visibility = View.VISIBLE

            // The "calculated with" hint appears only when price and priceFrom are both set and
            // differ, because the calculation uses priceFrom rather than the displayed label.
            if (!TextUtils.isEmpty(purchaseInfo!!.price) && !TextUtils.isEmpty(purchaseInfo!!.priceFrom) && !StringUtils.isSameValue(purchaseInfo!!.price, purchaseInfo!!.priceFrom)) {
                var loanPriceCalculation = rootView!!.findViewById(R.id.loan_price_calculation) as TextView
                loanPriceCalculation.text = buildPriceCalculationText(purchaseInfo!!.priceFrom)
                if (loanPriceCalculation.text.length > 0) {
                    loanPriceCalculation.visibility = View.VISIBLE
                }
            }
        } else if (listingInfo != null && !TextUtils.isEmpty(listingInfo!!.area)) {
            loanPriceText.setText(listingInfo!!.area, TextView.BufferType.NORMAL)
            loanPriceEditView.visibility = View.GONE
            loanPriceText.visibility = View.VISIBLE

            if (!TextUtils.isEmpty(listingInfo!!.summaryText) && !TextUtils.isEmpty(listingInfo!!.headline) && !StringUtils.isSameValue(listingInfo!!.summaryText, listingInfo!!.headline)) {
                var loanPriceCalculation = rootView!!.findViewById(R.id.loan_price_calculation) as TextView
                loanPriceCalculation.text = buildPriceCalculationText(listingInfo!!.headline)
                if (loanPriceCalculation.text.length > 0) {
                    loanPriceCalculation.visibility = View.VISIBLE
                }
            }
        }

        // Defaults fill only fields the restore left empty: rate 0.5, period 35, down payment 0
        // and bonus 0.
        if (TextUtils.isEmpty(rateEdit.text)) {
            rateEdit.setText("0.5")
        }

        if (TextUtils.isEmpty(periodEdit.text)) {
            periodEdit.setText("35")
        }

        if (TextUtils.isEmpty(downPriceEdit.text)) {
            downPriceEdit.setText("0")
        }

        if (TextUtils.isEmpty(bonusEdit.text)) {
            bonusEdit.setText("0")
        }

        // Each field recalculates when it loses focus rather than on every keystroke.
        loanPriceEdit.setOnFocusChangeListener({ v, hasFocus ->
            onLoanPriceFocusChange(this, v, hasFocus)
        })

        loanPriceEdit.setOnEditorActionListener({ v, action, event ->
            onLoanPriceEditorAction(loanView, v, action, event)
        })

        rateEdit.setOnFocusChangeListener({ v, hasFocus ->
            onRateFocusChange(this, v, hasFocus)
        })

        rateEdit.setOnEditorActionListener({ v, action, event ->
            onRateEditorAction(loanView, v, action, event)
        })

        periodEdit.setOnFocusChangeListener({ v, hasFocus ->
            onPeriodFocusChange(this, v, hasFocus)
        })

        periodEdit.setOnEditorActionListener({ v, action, event ->
            onPeriodEditorAction(loanView, v, action, event)
        })

        downPriceEdit.setOnFocusChangeListener({ v, hasFocus ->
            onDownPriceFocusChange(downPriceEdit, this, v, hasFocus)
        })

        downPriceEdit.setOnEditorActionListener({ v, action, event ->
            onDownPriceEditorAction(loanView, v, action, event)
        })

        bonusEdit.setOnFocusChangeListener({ v, hasFocus ->
            onBonusPriceFocusChange(bonusEdit, this, v, hasFocus)
        })

        bonusEdit.setOnEditorActionListener({ v, action, event ->
            onBonusEditorAction(loanView, v, action, event)
        })

        // Initial calculation so a result is shown at once; it also rewrites the saved inputs
        // file.
        updateLoanResult(rootView!!)

        // The request button is offered only in label mode, when a model object is attached.
        var shadow = rootView!!.findViewById<View>(R.id.loan_request_button)
        if (loanPriceText.visibility == View.VISIBLE) {
            shadow.setOnClickListener({ v -> onRequestClick(this, shadow, v) })
            shadow.visibility = View.VISIBLE
        } else {
            shadow.visibility = View.GONE
        }

        return rootView
    }

    /**
     * On Done, focus moves to the background view, which triggers this field's focus-lost
     * recalculation and hides the keyboard; returning false leaves the action unconsumed.
     */
    private fun onBonusEditorAction(loanView: View, v: TextView?, action: Int, event: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_DONE) {
            loanView.requestFocus()
        }
        return false
    }

    private fun onLoanPriceEditorAction(loanView: View, v: TextView?, action: Int, event: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_DONE) {
            loanView.requestFocus()
        }
        return false
    }

    private fun onRateEditorAction(loanView: View, v: TextView?, action: Int, event: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_DONE) {
            loanView.requestFocus()
        }
        return false
    }

    private fun onPeriodEditorAction(loanView: View, v: TextView?, action: Int, event: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_DONE) {
            loanView.requestFocus()
        }
        return false
    }

    private fun onDownPriceEditorAction(loanView: View, v: TextView?, action: Int, event: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_DONE) {
            loanView.requestFocus()
        }
        return false
    }

    /**
     * Gives the background view focus on any touch so the current field loses focus.
     */
    private fun onLoanViewTouch(v: View, event: MotionEvent): Boolean {
        v.requestFocus()
        return true
    }

    /**
     * A dialog still showing when its window is removed is reported as a leaked window, so it is
     * dismissed before the view goes away.
     */
    override fun onDestroyView() {
        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
        alertDialog = null
        topActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onDestroyView()
    }

    private fun dismissDialog(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    /**
     * Rounds up to the next thousand and adds separators via StringUtils; for example "12345678"
     * gives ceil(12345.678) × 1000 = 12346000. Non-numeric text gives an empty string, which keeps
     * the hint hidden.
     */
    private fun buildPriceCalculationText(priceText: String): String {
        if (StringUtils.isNumeric(priceText)) {
            var price = Math.ceil(priceText.toDouble() / 1000) * 1000
            return "(" + StringUtils.addThousandsSeparator(price.toInt().toString()) + "で計算)"
        }

        return ""
    }

    /**
     * Logs the click and builds an inquiry URL from whichever model object is attached; the same
     * map instance goes to the URL builder and then to DataRequestFragment. An empty URL hides the
     * button instead of navigating.
     */
    private fun onRequestClick(fragment: LoanCalculatorFragment, requestButton: View, v: View) {
        AnalyticsLogger.sendClickLog(topActivity, page, "loan", "request", "0", pageId)
        var yosanHash = HashMap<String, Set<String>>()
        var url: String
        if (purchaseInfo != null) {
            url = InquiryUrlBuilder.buildDetailUrl(purchaseInfo!!, yosanHash, requireActivity())
        } else if (listingInfo != null) {
            url = InquiryUrlBuilder.buildSearchUrl(listingInfo!!.title, listingInfo!!.subtitle, listingInfo!!.price, yosanHash)
        } else {
            url = ""
        }

        if (!TextUtils.isEmpty(url)) {
            var dialogFragment = DataRequestFragment.create(yosanHash, url)
            FragmentNavigator.replaceFragment(topActivity, dialogFragment, null, true)
        } else {
            requestButton.visibility = View.GONE
        }
    }

    /**
     * Recalculates only when focus leaves the field.
     */
    private fun onLoanPriceFocusChange(fragment: LoanCalculatorFragment, v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            fragment.updateLoanResult(fragment.rootView!!)
        }
    }

    private fun onRateFocusChange(fragment: LoanCalculatorFragment, v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            fragment.updateLoanResult(fragment.rootView!!)
        }
    }

    private fun onPeriodFocusChange(fragment: LoanCalculatorFragment, v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            fragment.updateLoanResult(fragment.rootView!!)
        }
    }

    /**
     * An empty down payment is put back to "0" before recalculating, so the field never stays
     * blank.
     */
    private fun onDownPriceFocusChange(downPriceEdit: EditText, fragment: LoanCalculatorFragment, v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            if (TextUtils.isEmpty(downPriceEdit.text)) {
                downPriceEdit.setText("0")
            }
            fragment.updateLoanResult(fragment.rootView!!)
        }
    }

    /**
     * Same as the down payment handler: a blank bonus becomes "0", then the result is
     * recalculated.
     */
    private fun onBonusPriceFocusChange(bonusEdit: EditText, fragment: LoanCalculatorFragment, v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            if (TextUtils.isEmpty(bonusEdit.text)) {
                bonusEdit.setText("0")
            }
            fragment.updateLoanResult(fragment.rootView!!)
        }
    }

    /**
     * Hides the soft keyboard using the root view's window token when the background view gains
     * focus.
     */
    private fun hideKeyboardOnFocus(fragment: LoanCalculatorFragment, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            var imm = fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(fragment.rootView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Recomputes the monthly payment from the current field values, updates the result, ratio and
     * detail views, stores the payment in the attached model and saves the raw inputs.
     */
    private fun updateLoanResult(rootView: View) {
        var loanPriceEdit = rootView.findViewById(R.id.loan_price_edit) as EditText
        var loanPriceText = rootView.findViewById(R.id.loan_price) as TextView
        var downPriceEdit = rootView.findViewById(R.id.down_price) as EditText
        var bonusPrice = rootView.findViewById(R.id.bonus_price) as EditText
        var period = rootView.findViewById(R.id.loan_period) as EditText
        var rate = rootView.findViewById(R.id.loan_interest_rate) as EditText
        var loanPrice = 0.0

        // In label mode the price comes directly from priceFrom or headline. Otherwise the field
        // value is multiplied by 10000, so "3000" becomes 30,000,000.
        if (loanPriceText.visibility == View.VISIBLE) {
            if (purchaseInfo != null) {
                loanPrice = purchaseInfo?.priceFrom?.toDouble() ?: 0.0
            } else if (listingInfo != null) {
                loanPrice = listingInfo!!.headline?.toDouble() ?: 0.0

            }
        } else {
            // Unparsable text leaves the price at 0.
            try {
                loanPrice = loanPriceEdit.text.toString().toDouble() * 10000
            } catch (e: Exception) { }
        }

        // Called with showErrorMsg false, so no dialog appears; invalid period or rate shows "-"
        // and resets the stored monthly value to 0.
        if (!validateInputs(loanPrice, period.text.toString(), rate.text.toString(), false)) {
            rootView.findViewById<TextView>(R.id.loan_result_month_price).setText("-")

            if (purchaseInfo != null) {
                purchaseInfo!!.monthlyPayment = 0
            } else if (listingInfo != null) {
                listingInfo!!.count = 0
            }
            return
        }

        var downPrice = 0.0
        if (!TextUtils.isEmpty(downPriceEdit.text)) {
            try {
                downPrice = downPriceEdit.text.toString().toDouble() * 10000
            } catch (e: Exception) { }
        }

        // The down payment is capped at the price, and the field is rewritten in its own units;
        // for example, a price of 30,000,000 writes "3000".
        if (downPrice > loanPrice) {
            val format = DecimalFormat("0.#")
            downPriceEdit.setText(format.format(loanPrice/10000))
            downPrice = loanPrice
        }

        // The bonus is read as entered, in the same units as the price field; bonusTotal below
        // assumes two bonus payments a year, so bonus 10 over 35 years gives 10 × 35 × 2 × 10000 =
        // 7,000,000.
        var bonus = 0.0
        if (!TextUtils.isEmpty(bonusPrice.text)) {
            try {
                bonus = bonusPrice.text.toString().toDouble()
            } catch (e: Exception) { }
        }

        var periodPrice = 0.0
        if (!TextUtils.isEmpty(period.text)) {
            try {
                periodPrice = period.text.toString().toDouble()
            } catch (e: Exception) { }
        }

        // Equal monthly payments on the rest after the down payment and the bonus payments
        var bonusTotal = bonus * periodPrice * 2 * 10000
        // Standard annuity formula on the principal after subtracting the bonus total and down
        // payment: P·r·(1+r)^n / ((1+r)^n − 1), with r the monthly rate. For example, 30,000,000
        // at 0.5% for 35 years gives r ≈ 0.000417, n = 420 and about 77,877 a month.
        var month = periodPrice * 12
        var interest = rate.text.toString().toDouble() / 100 / 12
        var monthPrice: Long = ((loanPrice - bonusTotal - downPrice) * interest * Math.pow(1 + interest, month) / (Math.pow(1 + interest, month) - 1)).toLong()

        // The payment goes negative when the down payment plus the bonus total exceed the price;
        // it is clamped to 0.
        if (monthPrice < 0) {
            monthPrice = 0
        }

        val loanResultMonthPriceDetail = rootView.findViewById(R.id.loan_result_month_price_detail) as TextView

        // Management cost and repair reserve are added only in label mode with a PropertyListing,
        // and only when they are digits-only and positive. The detail line shows the loan part
        // separately, and the headline figure becomes the total.
        if (loanPriceText.visibility == View.VISIBLE) {
            if (purchaseInfo != null) {
                var managementCharge: Int = 0
                var reservedFund: Int = 0

                if (!TextUtils.isEmpty(purchaseInfo!!.monthlyManagementCost)) {
                    if (TextUtils.isDigitsOnly(purchaseInfo!!.monthlyManagementCost)) {
                        managementCharge = StringUtils.toIntOrDefault(purchaseInfo!!.monthlyManagementCost)
                    }
                }

                if (!TextUtils.isEmpty(purchaseInfo!!.monthlyRepairReserve)) {
                    if (TextUtils.isDigitsOnly(purchaseInfo!!.monthlyRepairReserve)) {
                        reservedFund = StringUtils.toIntOrDefault(purchaseInfo!!.monthlyRepairReserve)
                    }
                }

                if (managementCharge > 0 || reservedFund > 0) {
                    loanResultMonthPriceDetail.setText("ローン返済額：" + StringUtils.formatPriceLong(monthPrice) + "円+管理費：" + StringUtils.formatPriceInt(managementCharge) + "円+修繕積立金：" + StringUtils.formatPriceInt(reservedFund) + "円")
                    monthPrice += managementCharge + reservedFund
                } else {
                    loanResultMonthPriceDetail.visibility = View.GONE
                }
            } else {
                loanResultMonthPriceDetail.visibility = View.GONE
            }
        } else {
            loanResultMonthPriceDetail.visibility = View.GONE
        }

        val loanPriceTextView = rootView.findViewById(R.id.loan_result_month_price) as TextView
        loanPriceTextView.setText(StringUtils.formatPriceLong(monthPrice))
        // Percentage of the price paid down; for example, 3,000,000 down on 30,000,000 shows 10%.
        var downPaymentRation = if (downPrice > 0) (roundToInt((downPrice / loanPrice) * 100)).toString() else "0"
        var downPaymentRationText = rootView.findViewById(R.id.down_payment_ration) as TextView
        downPaymentRationText.text = "頭金比率" + downPaymentRation + "%"

        // The payment, including any fees, is truncated to Int and stored in the attached model.
        if (purchaseInfo != null) {
            purchaseInfo!!.monthlyPayment = monthPrice.toInt()
        } else if (listingInfo != null) {
            listingInfo!!.count = monthPrice.toInt()
        }

        // Save the inputs so they are restored next time
        try {
            // Saves the raw field texts, not the converted amounts, in the order the restore in
            // onCreateView expects; a write failure is ignored so it cannot break the calculation.
            var url = StringBuilder()
            url.append(loanPriceEdit.text).append(separator)
                    .append(downPriceEdit.text).append(separator)
                    .append(bonusPrice.text).append(separator)
                    .append(period.text).append(separator)
                    .append(rate.text)
            FileUtils.writeFile(context, "last_request_url.txt", url.toString())
        } catch (e: IOException) { }
    }

    /**
     * Accepts the inputs only when the period is 1 to 35 and the rate is 0.001 to 15, both
     * inclusive and numeric. A zero price shows a dialog when requested but does not by itself
     * fail validation.
     */
    private fun validateInputs(price: Double, month: String, rate: String, showErrorMsg: Boolean): Boolean {
        if (price == 0.0 && showErrorMsg) {
            showErrorDialog("物件価格入力エラー")
        }

        if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(rate)) {
            if (StringUtils.isNumeric(month) && StringUtils.isNumeric(rate)) {
                if (rate.toDouble() < 0.001 || rate.toDouble() > 15) {
                    if (showErrorMsg) {
                        showErrorDialog("金利が範囲外")
                    }
                    return false
                }

                if (month.toDouble() < 1 || month.toDouble() > 35) {
                    if (showErrorMsg) {
                        showErrorDialog("期間が範囲外")
                    }
                    return false
                }

                return true
            }

            if (showErrorMsg) {
                showErrorDialog("数値以外が入力されている")
            }
            return false
        }

        if (showErrorMsg) {
            showErrorDialog("未入力あり")
        }
        return false
    }

    /**
     * Must be set before the view is created, since onCreateView reads it to choose the price
     * mode.
     */
    fun setPurchaseInfo(purchaseInfo: PropertyListing?) {
        this@LoanCalculatorFragment.purchaseInfo = purchaseInfo
    }

    fun setListingInfo(listingInfo: PropertyDetail?) {
        this@LoanCalculatorFragment.listingInfo = listingInfo
    }

    /**
     * Drawer and overlay state are restored only when a model object was attached; the keyboard is
     * always hidden on leaving.
     */
    override fun onPause() {
        super.onPause()
        if (purchaseInfo != null || listingInfo != null) {
            topActivity?.setupHamburgerClick()
            refreshDrawerState()
            topActivity?.dismissOverlay()
        }
        var imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(rootView?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * pageId is taken from the attached model before super.onResume, and the title is chosen
     * afterwards depending on whether an object is attached.
     */
    override fun onResume() {
        if (purchaseInfo != null) {
            pageId = purchaseInfo!!.propertyId
            topActivity?.navigationDrawer?.showBackArrow()
        } else if (listingInfo != null) {
            pageId = listingInfo!!.title
            topActivity?.navigationDrawer?.showBackArrow()
        }

        super.onResume()
        topActivity?.title = if (purchaseInfo == null && listingInfo == null) "ローンシミュレーター" else "月々のお支払いの目安を調べる"
    }

    /**
     * Keeps a reference to the shown dialog so onDestroyView can dismiss it; OK simply closes it.
     */
    private fun showErrorDialog(message: String) {
        var dialog = AlertDialog.Builder(context)
        dialog.setTitle("")
        dialog.setMessage(message)
        dialog.setPositiveButton("OK", ::dismissDialog)
        alertDialog = dialog.show()
    }
}
