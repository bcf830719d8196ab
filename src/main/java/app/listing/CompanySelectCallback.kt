package app.listing

import app.listing2.ApplicationForm

/**
 * The company whose call is to be placed, or null when its number could not be had.
 */
interface CompanySelectCallback {
    fun onCompanySelected(company: ApplicationForm?, sameCpId: Boolean)
}
