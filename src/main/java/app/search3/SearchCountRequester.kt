/*
 * Sends several ConditionsSearchService count requests for one search and merges their replies
 * into a single map of counts and a total. pendingCount tracks the outstanding replies. Each
 * reply, success or error, writes into the shared results and totalCount, lowers the counter, and
 * calls deliverResult. deliverResult forwards everything to the MapResultCallback only once the
 * counter reaches zero. New apartments use three requests whose rl_ keys are renumbered, other
 * kinds except rental use two, and rental sends none.
 */
package app.search3

import android.content.Context
import app.endpoints.EstateCategory
import app.listing.MapResultCallback
import app.listing.ResultCallback3
import app.listing2.OazaValueObject
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import org.json.JSONObject

class SearchCountRequester(
    private val context: Context,
    private val mListener: MapResultCallback<Map<String, String>>
) {
    /**
     * Shared by every reply of a round; a key written by a later reply overwrites the same key
     * from an earlier one.
     */
    val results: HashMap<String, String> = HashMap<String, String>()
    var totalCount: Int = 0
    var pendingCount: Int = 0 // 残り呼ぶAPIの数
    private var requestId: Long = 0

    /**
     * Called after every reply; only the reply that brings pendingCount to zero reaches the
     * listener. That reply passes its own JSON (null if it was an error) with the requestId of the
     * latest requestCounts call.
     */
    fun deliverResult(json: JSONObject?) {
        if (this.pendingCount == 0) {
            this.mListener.onCountsReady(this.results, this.totalCount, json, this.requestId)
        }
    }

    fun requestCounts(
        tmpLstCities: MutableList<Cities>,
        tmpLstOazas: MutableList<OazaValueObject>,
        tmpLstLineStations: MutableList<LineStations>,
        otherCriteria: OtherCriteria,
        lstConditions: MutableList<String>,
        tmpKeyword: String,
        isHowero: Boolean,
        tmpUrlParameters: MutableMap<String, String>,
        requestId: Long,
        isAllRequired: Boolean
    ) {
        var params = HashMap<String, String>()
        // The URL parameters are copied, so the map handed to every request is separate from the
        // caller's.
        if (!tmpUrlParameters.isEmpty()) {
            params = HashMap<String, String>(tmpUrlParameters)
        }

        this.requestId = requestId

        val intentManager = context.applicationContext as IntentManager
        val code = intentManager.articleKind?.code
        if (code == EstateCategory.NEW_APARTMENT.type) {
            // 新築マンションなら、条件全体・rl=1・rl=2 の3回に分けてリクエスト
            var rlCriteria: OtherCriteria
            val cs: ConditionsSearchService = ConditionsSearchService(context,
                object : ResultCallback3<MutableMap<String, String>> {
                    override fun onError(result: OkHttpCommonManager.Result?) {
                        // An error still counts as a finished reply, so the other replies can
                        // complete the round without this one's data.
                        this@SearchCountRequester.pendingCount -= 1
                        deliverResult(null)
                    }

                    override fun onSuccess(
                        tagList: MutableMap<String, String>?,
                        indexCount: Int?,
                        model: JSONObject?
                    ) {
                        // Only this reply sets totalCount. Its non-rl_ keys go straight into
                        // results, and its rl_ keys are held back for renumbering.
                        totalCount = indexCount!!

                        // rl_ で始まるキーを分離
                        val rls = HashMap<String, String>()
                        if (tagList != null) {
                            for ((key, `val`) in tagList) {
                                if (!key.startsWith("rl_")) {
                                    results.put(key, `val`)
                                } else {
                                    rls.put(key, `val`)
                                }
                            }
                        }

                        // rl_n は rl_(n+1) に移し、rl_5・rl_6 になるものは rl_5 に合算
                        var five = "0"
                        // For example, rls {rl_2: "4", rl_3: "1", rl_4: "3", rl_5: "2"} gives
                        // rl_3=4 and rl_4=1, while rl_4 and rl_5 become 5 and 6 and are summed
                        // into rl_5=5. Any key starting with rl_1 is skipped. rl_5 is written even
                        // when nothing was added, as "0".
                        for ((key, `val`) in rls) {
                            if (!key.startsWith("rl_1")) {
                                // rl_1は除外
                                val iCode = key.substringAfter("_")
                                val oCode = (StringUtils.mToI(iCode) + 1).toString()
                                if ((oCode != "5") && (oCode != "6")) {
                                    results.put("rl_$oCode", `val`)
                                } else {
                                    five = (StringUtils.mToI(five) + StringUtils.mToI(`val`)).toString()
                                }
                            }
                        }
                        results.put("rl_5", five)
                        pendingCount -= 1

                        deliverResult(model)
                    }
                })

            val csUsed: ConditionsSearchService = ConditionsSearchService(context,
                object : ResultCallback3<MutableMap<String, String>> {
                    override fun onError(result: OkHttpCommonManager.Result?) {
                        pendingCount -= 1
                        deliverResult(null)
                    }

                    override fun onSuccess(
                        tagList: MutableMap<String, String>?,
                        indexCount: Int?,
                        model: JSONObject?
                    ) {
                        // rl_1 comes from the total of the rl=1 request, taking the place of the
                        // rl_1 key dropped from the full-condition reply.
                        results.put("rl_1", indexCount!!.toString())
                        pendingCount -= 1

                        deliverResult(model)
                    }
                })

            val csRent: ConditionsSearchService = ConditionsSearchService(context,
                object : ResultCallback3<MutableMap<String, String>> {
                    override fun onError(result: OkHttpCommonManager.Result?) {
                        pendingCount -= 1
                        deliverResult(null)
                    }

                    override fun onSuccess(
                        tagList: MutableMap<String, String>?,
                        indexCount: Int?,
                        model: JSONObject?
                    ) {
                        // rl_2 likewise comes from the total of the rl=2 request.
                        results.put("rl_2", indexCount!!.toString())
                        pendingCount -= 1

                        deliverResult(model)
                    }
                })

            // The counter is raised for all three replies before any request is sent, so an early
            // reply cannot see zero.
            pendingCount += 3

            cs.requestSearch(
                tmpLstCities,
                tmpLstOazas,
                tmpLstLineStations,
                otherCriteria,
                lstConditions,
                tmpKeyword,
                isHowero,
                params
            )
            // Each rl request works on a clone whose rl is replaced by a single value, so the
            // caller's otherCriteria keeps its own rl list.
            rlCriteria = otherCriteria.clone()
            rlCriteria.rl = ArrayList<String>()
            rlCriteria.rl!!.add("1")
            csUsed.requestSearch(
                tmpLstCities,
                tmpLstOazas,
                tmpLstLineStations,
                rlCriteria,
                lstConditions,
                tmpKeyword,
                isHowero,
                params
            )
            rlCriteria = otherCriteria.clone()
            rlCriteria.rl = ArrayList<String>()
            rlCriteria.rl!!.add("2")
            csRent.requestSearch(
                tmpLstCities,
                tmpLstOazas,
                tmpLstLineStations,
                rlCriteria,
                lstConditions,
                tmpKeyword,
                isHowero,
                params
            )
        } else {
            // Rental sends no request here, so pendingCount is unchanged and the listener is not
            // called.
            if (code != EstateCategory.RENTAL.type) {
                // 新築マンション・賃貸以外
                val csNew: ConditionsSearchService = ConditionsSearchService(context,
                    object : ResultCallback3<MutableMap<String, String>> {
                        override fun onError(result: OkHttpCommonManager.Result?) {
                            pendingCount -= 1
                            deliverResult(null)
                        }

                        override fun onSuccess(
                            tagList: MutableMap<String, String>?,
                            indexCount: Int?,
                            model: JSONObject?
                        ) {
                            // totalCount and every non-rl_ key come from the full-condition reply;
                            // its rl_ keys are dropped.
                            totalCount = indexCount!!
                            if (tagList != null) {
                                for ((key, `val`) in tagList) {
                                    if (!key.startsWith("rl_")) {
                                        results.put(key, `val`)
                                    }
                                }
                            }
                            pendingCount -= 1

                            deliverResult(model)
                        }
                    })

                val csVL: ConditionsSearchService = ConditionsSearchService(context,
                    object : ResultCallback3<MutableMap<String, String>> {
                        override fun onError(result: OkHttpCommonManager.Result?) {
                            pendingCount -= 1
                            deliverResult(null)
                        }

                        override fun onSuccess(
                            tagList: MutableMap<String, String>?,
                            indexCount: Int?,
                            model: JSONObject?
                        ) {
                            // Only rl_ keys are taken from this reply, which was requested with an
                            // empty rl list.
                            if (tagList != null) {
                                for ((key, `val`) in tagList) {
                                    if (key.startsWith("rl_")) {
                                        results.put(key, `val`)
                                    }
                                }
                            }
                            pendingCount -= 1

                            deliverResult(model)
                        }
                    })

                // Raised for both replies before either request goes out.
                pendingCount += 2

                csNew.requestSearch(
                    tmpLstCities,
                    tmpLstOazas,
                    tmpLstLineStations,
                    otherCriteria,
                    lstConditions,
                    tmpKeyword,
                    isHowero,
                    params,
                    isAllRequired
                )

                // The clone with an empty rl list requests the rl_ counts without the caller's rl
                // selection, while the first request keeps that selection.
                val vlCriteria = otherCriteria.clone()
                vlCriteria.rl = ArrayList<String>()
                csVL.requestSearch(
                    tmpLstCities,
                    tmpLstOazas,
                    tmpLstLineStations,
                    vlCriteria,
                    lstConditions,
                    tmpKeyword,
                    isHowero,
                    params,
                    isAllRequired
                )
            }
        }
    }
}
