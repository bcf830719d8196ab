/*
 * As a fun interface, a lambda can receive the loaded details; the list is nullable.
 */
package app.listing

import app.listing2.PropertyDetail
import app.search3.NewApartDetailsService

/** The new apartments NewApartDetailsService loaded. */
fun interface EstateDetailCallback {
    fun onDetailsLoaded(service: NewApartDetailsService, list: List<PropertyDetail>?)
}
