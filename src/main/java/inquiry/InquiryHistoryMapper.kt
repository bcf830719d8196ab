/*
 * Converts property search results into inquiry-history records and stores them as JSON strings in
 * a local store. Rental groups and new/used building items each become one AccountProfile, with
 * company, building, price and access text filled in and missing values replaced by a default.
 * While mapping, each image URL is turned into a local file name, and when requested a download is
 * started whose callback saves the bitmap under that name. saveItemHistory writes each profile as
 * a JSON document with "Company" and "Building" sections, and parseItemJson reads the same keys
 * back, so the two must be changed together.
 */
package inquiry

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import app.alert.json.JsonHelper
import app.endpoints.ImageCategory
import app.listing2.AccountProfile
import app.listing2.PropertyGroup
import app.listing2.SearchResultItem
import app.search.InquiryHistoryItem
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.EstateTextFormatter
import app.util2.FileUtils
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.AppConfig
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiClientHolder
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

/**
 * 問い合わせ履歴保存用データを変換するMapper
 */
object InquiryHistoryMapper {

    // コールバック：画像取得と保存
    internal class BannerImageCallback(
        private val context: Context?,
        private val fname: String,
        tag: String
    ) : OkHttpCommonManager.BaseListener(tag) {

        /**
         * Saves the downloaded bitmap under the file name chosen in cacheImageForHistory, so the
         * name already stored in the history record points at this file once it is written; any
         * save error is only logged, with TopActivity's simple name as the tag.
         */
        override fun onSuccess(result: OkHttpCommonManager.Result?) {
            super.onSuccess(result)
            try {
                FileUtils.saveBitmap(context, fname, result?.bitmap)
            } catch (e: Exception) {
                AnalyticsLogger.logError(
                    TopActivity::class.java.simpleName,
                    "banner file[$fname] save strage error.",
                    e
                )
            }
        }

        /**
         * Nothing beyond the base handling happens on failure, so no file is written and the
         * stored file name has no file behind it.
         */
        override fun onFailure(result: OkHttpCommonManager.Result?) {
            super.onFailure(result)
        }
    }

    /**
     * 賃貸情報からのデータ変換
     *
     * @param rentalValueObject  賃貸情報の一覧
     * @param saveRequestHistory 問い合わせ履歴画像を保存するか
     * @return 問い合わせ履歴の一覧
     */
    private fun toRentalItems(
        rentalValueObject: List<PropertyGroup>,
        saveRequestHistory: Boolean,
        context: Context
    ): List<AccountProfile> {
        // Produces exactly one profile per input group, in input order; company fields stay unset
        // when there are no application forms, while the building fields are always filled.
        val items = ArrayList<AccountProfile>()
        for (item in rentalValueObject) {
            val ivo = AccountProfile()
            // Adding before filling is harmless because the list holds the reference, so the
            // fields set below appear in the returned entry.
            items.add(ivo)

            // -- キー系に値を設定
            ivo.refreshToken = item.adId
            ivo.token = item.typeCode
            // --Companyに設定

            if (!ConditionJsonParser.isNullOrEmptyList(item.applicationForms)) {
                // Only the first application form is used for company data; tags are joined with
                // newlines, so ["A","B"] becomes "A\nB", and null tags become an empty list so the
                // join never receives null.
                val detailCompanyIvo = item.applicationForms[0]
                // 名称
                ivo.name = withDefault(detailCompanyIvo.address, "-")
                // 住所
                ivo.nickname = withDefault(detailCompanyIvo.reference, "-")
                // アクセス
                ivo.email = withDefault(
                    TextUtils.join(
                        "\n",
                        detailCompanyIvo.tags ?: ArrayList<String>()
                    ), "-"
                )
                // 電話番号
                ivo.phone = withDefault(detailCompanyIvo.zipCode, "-")
                // 営業時間
                ivo.city = withDefault(detailCompanyIvo.account, "-")
                // 定休日
                ivo.zip = withDefault(detailCompanyIvo.owner, "-")
            }

            // 物件名
            ivo.website = withDefault(item.buildingName, "-")
            // 価格
            ivo.bio = withDefault(item.priceLabel, "-")
            // --Buildingに設定
            ivo.avatar = withDefault(item.monthlyManagementCostLabel, "")
            // アクセス
            ivo.username = withDefault(TextUtils.join("\n", item.transports), "-")
            // 住所
            ivo.displayName = withDefault(item.addressName, "-")
            // エラーメッセージ
            ivo.errorMessage = item.errorMessage
            // 外観画像
            if (!TextUtils.isEmpty(item.externalImageUrl)) {
                // The returned value is a file name, not the URL; it is set even when
                // saveRequestHistory is false and no download is made.
                ivo.street = cacheImageForHistory(item.externalImageUrl, context, saveRequestHistory)
            }
            // 間取画像
            if (!TextUtils.isEmpty(item.roomLayoutImageUrl)) {
                ivo.state = cacheImageForHistory(item.roomLayoutImageUrl, context, saveRequestHistory)
            }
            // その他画像
            if (!ConditionJsonParser.isNullOrEmptyList(item.imageUrls)) {
                // Only the first entry of imageUrls becomes the other image; later entries are
                // ignored.
                ivo.region = cacheImageForHistory(item.imageUrls[0], context, saveRequestHistory)
            }
        }
        // The list may be empty when rentalValueObject is empty; no other filtering happens.
        return items
    }

    /**
     * 新築中古情報からのデータ変換
     *
     * @param items              新築中古の一覧
     * @param saveRequestHistory 問い合わせ履歴画像を保存するか
     * @return 問い合わせ履歴の一覧
     */
    private fun toBuildingItems(
        items: List<SearchResultItem>,
        saveRequestHistory: Boolean,
        context: Context
    ): List<AccountProfile> {
        // Same shape as toRentalItems, but company data can come from three different lists and
        // images are chosen by category code.
        val list = ArrayList<AccountProfile>()
        for (item in items) {
            val ivo = AccountProfile()
            list.add(ivo)

            // -- キー系に値を設定
            ivo.refreshToken = item.crossId
            ivo.token = item.kind
            // --Companyに設定

            if (!ConditionJsonParser.isNullOrEmptyList(item.companiesNewly)) {
                // Company sources are tried in a fixed order: companiesNewly, then
                // detailCompanies, then companies, using the first entry of the first non-empty
                // list; fields a source lacks are set to "-" or a fixed message rather than left
                // empty.
                val detailCompanyIvo = item.companiesNewly[0]
                // 名称
                ivo.name = withDefault(detailCompanyIvo.number, "-")
                // 住所
                ivo.nickname = "-"
                // アクセス
                ivo.email = "-"
                // 電話番号
                ivo.phone = withDefault(detailCompanyIvo.zipCode, "-")
                // 営業時間
                ivo.city = withDefault(detailCompanyIvo.account, "-")
                // 定休日
                ivo.zip = withDefault(detailCompanyIvo.owner, "-")
            } else if (!ConditionJsonParser.isNullOrEmptyList(item.detailCompanies)) {
                val detailCompanyIvo = item.detailCompanies[0]
                // 名称
                ivo.name = withDefault(detailCompanyIvo.address, "-")
                // 住所
                ivo.nickname = withDefault(detailCompanyIvo.reference, "-")
                // アクセス
                ivo.email = withDefault(
                    TextUtils.join(
                        "\n",
                        detailCompanyIvo.tags ?: ArrayList<String>()
                    ), "-"
                )
                // 電話番号
                ivo.phone = withDefault(detailCompanyIvo.zipCode, "-")
                // 営業時間
                ivo.city = withDefault(detailCompanyIvo.account, "-")
                // 定休日
                ivo.zip = withDefault(detailCompanyIvo.owner, "-")
            } else if (!ConditionJsonParser.isNullOrEmptyList(item.companies)) {
                // The last source has no opening hours or holiday data, so both are set to the
                // fixed text asking the user to contact the real estate company.
                val detailCompanyIvo = item.companies[0]
                // 名称
                ivo.name = withDefault(detailCompanyIvo.iconUrl, "-")
                // 住所
                ivo.nickname = "-"
                // アクセス
                ivo.email = "-"
                // 電話番号
                ivo.phone = withDefault(detailCompanyIvo.source, "-")
                // 営業時間
                ivo.city = "不動産会社にお問い合わせください"
                // 定休日
                ivo.zip = "不動産会社にお問い合わせください"
            }

            // 物件名
            ivo.website = withDefault(item.name, "-")
            // 価格
            ivo.bio = withDefault(item.priceLabel, "-")
            // --Buildingに設定
            ivo.avatar = withDefault(item.monthlyManagementCost, "")
            // アクセス
            ivo.username = withDefault(
                TextUtils.join(
                    "\n",
                    item.transports.map { article -> article.source }), "-"
            )
            // 住所
            var address = "-"
            // The address stays "-" when there are no locations; otherwise only the first
            // location's line1 is used.
            if (!ConditionJsonParser.isNullOrEmptyList(item.locations)) {
                address = withDefault(item.locations[0].line1, "-")
            }
            ivo.displayName = address
            // 外観画像
            if (!ConditionJsonParser.isNullOrEmptyList(item.images)) {
                // Walks the images until the first one whose category code equals APPEARANCE and
                // caches that one; if none matches, street is left unset.
                for (placeItemResponse in item.images) {
                    if (StringUtils.isEqual(placeItemResponse.firstValue, ImageCategory.APPEARANCE.code)) {
                        // キャッシュ
                        ivo.street = cacheImageForHistory(
                            placeItemResponse.thirdValue,
                            context,
                            saveRequestHistory
                        )
                        break
                    } else if (StringUtils.isEqual(
                            placeItemResponse.firstValue,
                            ImageCategory.ROOMLAYOUT.code
                        )
                    ) {
                        continue
                    } else if (StringUtils.isEqual(
                            placeItemResponse.firstValue,
                            ImageCategory.EQUIPMENT.code
                        )
                    ) {
                        continue
                    } else if (StringUtils.isEqual(
                            placeItemResponse.firstValue,
                            ImageCategory.INTERIOR.code
                        )
                    ) {
                        continue
                    } else if (StringUtils.isEqual(
                            placeItemResponse.firstValue,
                            ImageCategory.ENVIRONMENT.code
                        )
                    ) {
                        continue
                    }
                }
            }

            // 間取画像
            if (!ConditionJsonParser.isNullOrEmptyList(item.roomLayoutImages)) {
                // キャッシュ
                ivo.state = cacheImageForHistory(
                    item.roomLayoutImages[0].thirdValue,
                    context,
                    saveRequestHistory
                )
            }

            // 最初の画像をキャッシュ
            if (!ConditionJsonParser.isNullOrEmptyList(item.images)) {
                // The loop stops after its first pass, so region is always the first image in the
                // list, whatever its category.
                for (placeItemResponse in item.images) {
                    ivo.region = cacheImageForHistory(
                        placeItemResponse.thirdValue,
                        context,
                        saveRequestHistory
                    )
                    break
                }
            }

            // isVerified becomes true only when shareFlag and pairFlag are both non-empty and
            // equal to "1"; in every other case it keeps its default.
            if (!TextUtils.isEmpty(item.shareFlag)) {
                if (StringUtils.isEqual(item.shareFlag, "1")) {
                    if (!TextUtils.isEmpty(item.pairFlag)) {
                        if (StringUtils.isEqual(item.pairFlag, "1")) {
                            ivo.isVerified = true
                        }
                    }
                }
            }

            // 会社情報が複数ある場合は各ラベルを追加
            if (item.detailCompanies.size >= 2) {
                // Labels are added only when there are two or more detail companies, so a single
                // company adds none; titles are added in list order, including duplicates.
                for (suumoInfo in item.detailCompanies) {
                    ivo.permissions.add(suumoInfo.title)
                }
            }
        }
        return list
    }

    /**
     * 画像をキャッシュ
     *
     * @param imageUrl           画像URL
     * @param context            コンテキスト
     * @param saveRequestHistory 問い合わせ履歴画像を保存するか
     * @return 保存ファイル名
     */
    private fun cacheImageForHistory(
        imageUrl: String?,
        context: Context?,
        saveRequestHistory: Boolean
    ): String {
        // The name comes from the SHA-256 hash of the URL, so the same URL always maps to the same
        // file name; if hashing throws, a random number below 100000 is used instead.
        val fname: String
        // ファイル名取得
        fname = try {
            "request_history_" + CipherHelper.hashSha256(imageUrl)
        } catch (e: Exception) {
            "request_history_" + (Math.random() * 100000).toInt()
        }
        // The download is only requested when saveRequestHistory is true, but the name is computed
        // and returned in both cases.
        if (saveRequestHistory) {
            // 画像をキャッシュ
            val request =
                OkHttpCommonManager.RequestParam()
            request.url = imageUrl
            request.requestName = "問い合わせ履歴画像取得"
            // 100 * 1024 gives a limit of 102400.
            request.maxMemSize = 100 * 1024
            request.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE
            request.listener = BannerImageCallback(context, fname, ApiClientHolder.getTag())
            // With a null context, cacheDir is null, and the callback also receives the null
            // context.
            request.cacheDir = context?.cacheDir?.absolutePath
            ApiClientHolder.sendRequest(request)
        }
        // The caller stores this name in the profile, and it is later written into the "Building"
        // JSON by saveItemHistory.
        return fname
    }

    /**
     * null制御付き既定値取得
     *
     * @param value 入力値
     * @param def   規定値
     * @return 既定値、入力値
     */
    private fun withDefault(
        value: String?,
        def: String
    ): String {
        // Both the defaulting and the null check come from the helper classes; callers pass "-"
        // for most text fields and "" for the management cost.
        return StringUtils.nonNull(EstateTextFormatter.orDefault(value, def))
    }

    /**
     * 賃貸のデータ変換
     *
     * @param items              賃貸のデータ
     * @param saveRequestHistory 問い合わせ履歴画像を保存するか
     * @return 問い合わせ内容の一覧
     */
    fun createRentalItems(
        items: List<PropertyGroup>,
        saveRequestHistory: Boolean,
        context: Context
    ): List<AccountProfile> {
        // Public entry that passes its arguments straight to toRentalItems.
        return toRentalItems(items, saveRequestHistory, context)
    }

    /**
     * 新築中古のデータ変換
     *
     * @param items              新築中古のデータ
     * @param saveRequestHistory 問い合わせ履歴画像を保存するか
     * @return 問い合わせ内容の一覧
     */
    fun createBuildingItems(
        items: List<SearchResultItem>,
        saveRequestHistory: Boolean,
        context: Context
    ): List<AccountProfile> {
        // Public entry that passes its arguments straight to toBuildingItems.
        return toBuildingItems(items, saveRequestHistory, context)
    }

    /**
     * 問い合わせJsonから問い合わせValueオブジェクトの複製
     *
     * @param valueJson Json文字列
     * @return Valueオブジェクト[AccountProfile]
     */
    fun parseItemJson(
        valueJson: String
    ): AccountProfile {
        // A JSON parse error stops filling at the point it happens, and the partly filled profile
        // is still returned, so callers must not assume every field is set.
        val ivo = AccountProfile()
        try {
            val jsonObject = JSONObject(valueJson)
            // The keys read here must match the ones written in saveItemHistory; for example
            // "address" under Company goes back into nickname, not displayName.
            if (jsonObject.has("Company")) {
                val companyJsonObject = jsonObject.getJSONObject("Company")
                // 名称
                ivo.name = JsonHelper.getStringOrEmpty(companyJsonObject, "name")
                // 住所
                ivo.nickname = JsonHelper.getStringOrEmpty(companyJsonObject, "address")
                // アクセス
                ivo.email = JsonHelper.getStringOrEmpty(companyJsonObject, "access")
                // 電話番号
                ivo.phone = JsonHelper.getStringOrEmpty(companyJsonObject, "tel")
                // 営業時間
                ivo.city = JsonHelper.getStringOrEmpty(companyJsonObject, "hours")
                // 定休日
                ivo.zip = JsonHelper.getStringOrEmpty(companyJsonObject, "holiday")
            }
            if (jsonObject.has("Building")) {
                val buildingJsonObject = jsonObject.getJSONObject("Building")
                // 外観画像
                ivo.street = JsonHelper.getStringOrEmpty(buildingJsonObject, "imageAppearance")
                // 間取画像
                ivo.state = JsonHelper.getStringOrEmpty(buildingJsonObject, "imageRoomLayout")
                // その他画像
                ivo.region = JsonHelper.getStringOrEmpty(buildingJsonObject, "imageOther")
                // 物件名
                ivo.website = JsonHelper.getStringOrEmpty(buildingJsonObject, "name")
                // 価格
                ivo.bio = JsonHelper.getStringOrEmpty(buildingJsonObject, "price")
                ivo.avatar = JsonHelper.getStringOrEmpty(buildingJsonObject, "manage")
                // アクセス
                ivo.username = JsonHelper.getStringOrEmpty(buildingJsonObject, "access")
                // 住所
                ivo.displayName = JsonHelper.getStringOrEmpty(buildingJsonObject, "address")
            }
            // Kind and Id come back into token and refreshToken, mirroring how saveItemHistory
            // stored them, and InquiryId goes into accessToken.
            ivo.token = JsonHelper.getStringOrEmpty(jsonObject, "Kind")
            ivo.refreshToken = JsonHelper.getStringOrEmpty(jsonObject, "Id")
            ivo.accessToken = JsonHelper.getStringOrEmpty(jsonObject, "InquiryId")
            // OriginalJsonObject was stored as a string, so it is parsed a second time here; a
            // value that does not parse raises JSONException and leaves payload unset.
            ivo.payload = JSONObject(
                JsonHelper.getStringOrEmpty(
                    jsonObject,
                    "OriginalJsonObject"
                )
            )
        } catch (e: JSONException) {
            // パース失敗の場合は無視
        }
        // errorMessage, isVerified and permissions are not part of the saved JSON, so a profile
        // rebuilt here never has them.
        return ivo
    }

    /**
     * Writes one history record per profile, with every record of a call sharing the same inquiry
     * ID, original JSON and timestamp.
     */
    fun saveItemHistory(
        itemValueObjects: List<AccountProfile>, inquiryId: String, originalJson: JSONObject, context: Context,
    ) {
        val applicationContext = context.applicationContext
        // The application object must implement IntentManager, or this cast throws; a null manager
        // means nothing is stored, although the loop still runs.
        val manager: DatabaseManager? = (applicationContext as IntentManager).realEstateManager
        // One timestamp is taken for the whole call, so every record in a batch shares the same
        // date.
        val timestamp = System.currentTimeMillis()
        var count = 0
        for (itemValueObject in itemValueObjects) {
            val json = JSONObject()
            try {
                // 会社系
                val companyJsonObject = JSONObject()
                companyJsonObject.put("name", itemValueObject.name)
                companyJsonObject.put("address", itemValueObject.nickname)
                companyJsonObject.put("access", itemValueObject.email)
                companyJsonObject.put("tel", itemValueObject.phone)
                companyJsonObject.put("hours", itemValueObject.city)
                companyJsonObject.put("holiday", itemValueObject.zip)
                json.put("Company", companyJsonObject)
                // Building系
                val buildingJsonObject = JSONObject()
                buildingJsonObject.put("imageAppearance", itemValueObject.street)
                buildingJsonObject.put("imageRoomLayout", itemValueObject.state)
                buildingJsonObject.put("imageOther", itemValueObject.region)
                buildingJsonObject.put("name", itemValueObject.website)
                buildingJsonObject.put("price", itemValueObject.bio)
                buildingJsonObject.put("manage", itemValueObject.avatar)
                buildingJsonObject.put("access", itemValueObject.username)
                buildingJsonObject.put("address", itemValueObject.displayName)
                json.put("Building", buildingJsonObject)
                // その他
                json.put("Kind", itemValueObject.token)
                json.put("Id", itemValueObject.refreshToken)
                json.put("InquiryId", inquiryId)
                json.put("OriginalJsonObject", originalJson.toString())
            } catch (e: JSONException) {
                // Failed entries are skipped; the toast is only shown when not a release build,
                // and count is not advanced for them.
                if (!AppConfig.isRelease) {
                    SearchViewHelper.showToast(
                        context,
                        "お問い合わせ履歴保存に失敗しました : " + e.message, Toast.LENGTH_SHORT
                    )
                }
                // 保存失敗は無視
                continue
            }
            val jsonRaw = json.toString()
            val item = InquiryHistoryItem()
            // IDs are the timestamp plus a running index over saved entries: with timestamp 1000
            // and three entries where the second fails, the IDs are 1000 and 1001.
            item.id = count + timestamp
            item.bid = itemValueObject.refreshToken
            item.date = timestamp
            item.value = jsonRaw
            // Each record's bid is the same value that is saved as "Id" in the JSON.
            manager?.mapPinStore?.add(item)
            count++
        }
    }
}
