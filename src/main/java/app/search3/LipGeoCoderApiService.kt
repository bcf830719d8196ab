/*
 * Looks up locations for an address code through a geocoder API and passes the listener a list of
 * LocationEntry items. search builds the parameters and issues the request: endpoint URL, app id
 * and JSON output, then the code with level 2 and exact matching. parseResponse hands the reply to
 * parse, which maps each Feature to an entry. parse returns one placeholder entry when the reply
 * is null, has count "0" or lacks a Feature list. handleError is empty, so on failure the listener
 * hears nothing.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiUrls
import app.estate.ui.LocationEntry
import app.extensions.optJSONObjectList
import app.extensions.optStringOrNull
import app.listing.StationListListener
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * 位置マスターAPI
 */
class LipGeoCoderApiService(context: Context, private val listener: StationListListener) : ApiRequest(context) {

	override fun getApiName(): String {
		return LipGeoCoderApiService::class.java.simpleName
	}

	@Throws(JSONException::class)
	override fun parseResponse(json: JSONObject?) {
		listener.onStationsLoaded(parse(json))
	}

	override fun handleError(resultCode: Result?) {

	}

	fun search(code: String?) {
		val params = HashMap<String, String>()
		putAppParams(params)
		putAddressParams(params, code)
		createJsonObjectRequest(params)
	}

	private fun putAppParams(params: MutableMap<String, String>) {
		val lipGeoCoderProperty = ApiUrls.LIP_GEO_CODER_API_URL.resolve()
		params["url"] = lipGeoCoderProperty.url
		params["appid"] = lipGeoCoderProperty.appId
		params["output"] = "json"
		params[".src"] = "realestate-app-android"	//ログ識別パラメータ
	}

	private fun  putAddressParams(params: MutableMap<String, String>, code: String?) {
		// A null code is sent as an empty string rather than being omitted.
		params["ac"] = code ?: ""
		params["al"] = "2"
		params["ar"] = "eq"			//完全一致
	}

	companion object {
		@Throws(JSONException::class)
		fun parse(json: JSONObject?): List<LocationEntry> {
			val results = ArrayList<LocationEntry>()

			//res null check
			json ?: return fallbackResult()

			//結果件数取得
			val resultInfo = json.optJSONObject("ResultInfo")
			// A missing ResultInfo or Count counts as "0" and leads to the placeholder result.
			val countStr = resultInfo?.optStringOrNull("Count") ?: "0"
			if (countStr == "0") return fallbackResult()

			//結果を取得
			val features = json.optJSONObjectList("Feature") ?: return fallbackResult()

			// A present but empty Feature list yields an empty list, not the placeholder.
			features.forEachIndexed { index, feature ->
				val locInfo = LocationEntry()
				locInfo.pageIndex = 1
				locInfo.title = feature.optStringOrNull("Name") ?: ""

				val propertyJson = feature.optJSONObject("Property")
				val p = propertyJson?.optStringOrNull("Address") ?: ""
				// For Address "X" the description becomes "住所:X"; an empty address leaves the
				// description empty.
				val descStr = if(p.isNotEmpty()) "住所:$p" else ""
				locInfo.description = descStr

				locInfo.code = "2"
				// The count is the 1-based position, so the third feature gets 3.
				locInfo.count = index + 1

				val geoStr = propertyJson?.optStringOrNull("GovernmentCode") ?: ""
				locInfo.governmentCode = geoStr

				val geometry = feature.optJSONObject("Geometry")
				val coord = geometry?.optStringOrNull("Coordinates") ?: ""
				// The coordinate string is stored unparsed in note.
				locInfo.note = coord
				results.add(locInfo)
			}

			return results
		}

		/**
		 * The placeholder's title carries the not-found message, so in these cases the listener
		 * still gets exactly one entry.
		 */
		private fun fallbackResult(): List<LocationEntry> {
			val locInfo = LocationEntry()
			locInfo.pageIndex = 1
			locInfo.title = "候補がみつかりませんでした。"
			locInfo.note = ""
			locInfo.description = ""
			return listOf(locInfo)
		}
	}
}
