/*
 * Given an address, stores it with a fixed suffix under searchByMapNearAddress in the shared JSON,
 * then has the fragment save that condition.
 */
package jp.co.weltalin.android.realestate.views

import org.json.JSONObject

class NearAddressCallback(private val json: JSONObject, private val fragment: CrossSearchMapFragment) :
    (String) -> Unit {

  override fun invoke(address: String) {
    putNearAddressAndSearch(address)
  }

  private fun putNearAddressAndSearch(address: String) {
    json.put("searchByMapNearAddress", "$address 付近")
    fragment.saveConditionFor(json)
  }
}
