/*
 * Looks up the school district of one building by its id and delivers a SchoolDistrictEntity to a
 * required listener. requestSchoolDistrict sends the id as rentBuildingId. parseResponse extracts
 * the schools object from the first items entry and parses only that object. A null body and
 * handleError both go to onSchoolDistrictError, while a response without schools is reported as
 * loaded with null, so the success callback must handle a null entity.
 */
package app.altador.api

import android.content.Context
import app.endpoints.ApiUrls
import app.extensions.optJSONObjectList
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.entity.aireport.SchoolDistrictEntity
import listeners.SchoolDistrictListener
import org.json.JSONObject
import aireport.response.ResponseParser

class SchoolDistrictApi(mContext: Context, listener: SchoolDistrictListener<SchoolDistrictEntity>) : ApiRequest(mContext) {
    private val tag: String = SchoolDistrictApi::class.java.simpleName
    private val listener = listener

    override fun parseResponse(json: JSONObject?) {
        if (json == null) {
            listener.onSchoolDistrictError(null)
            return
        }
        // Only the first items entry is read, with its schools object. An empty list gives null,
        // and so does an entry that lacks schools.
        val parser = json.optJSONObjectList("items")?.firstOrNull()?.optJSONObject("schools")
        if (parser == null) {
            listener.onSchoolDistrictLoaded(null)
        } else {
            // Only the nested schools object is parsed into the entity, not the whole response.
            val entity = ResponseParser.parseJson(parser, SchoolDistrictEntity::class.java)
            listener.onSchoolDistrictLoaded(entity)
        }
    }

    fun requestSchoolDistrict(structureID: String) {
        val info = ApiUrls.CATALOG_BUILDING_API_URL.toRequestInfo()
        val params = mapOf("url" to info.url
                , "rentBuildingId" to structureID
                , "appid" to info.appId
                , ".src" to "rest_app_android"
        )
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onSchoolDistrictError(result)
    }

    override fun getApiName(): String {
        return tag
    }

}
