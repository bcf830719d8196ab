/*
 * Maps each named service, web page or map style to the value the running build should use, with
 * resolve() as the one place where that choice is made. resolve() reads
 * BuildEnvironment.buildType, lets a caller's runWith pick another variant unless the build is a
 * release, and then takes prodUrl, devUrl or stagingUrl. Development and staging picks then pass
 * through onApiServer, which reads BuildEnvironment.apiBaseUrl. When that is set, onApiServer
 * replaces an empty development or staging url with the production value and hands the result to
 * ApiEndpoint.onServer. The alias methods, the companion resolve and toString all call resolve()
 * with its default, so they behave the same way; resolve() keeps no state and reads
 * BuildEnvironment again on each call.
 */
package app.endpoints

import app.util2.BuildEnvironment

/**
 * Each entry holds one ApiEndpoint per build variant and a SettingReader kind that groups it
 * with related entries. Callers should go through resolve() or toString() so that the choice of
 * variant stays in one place.
 */
enum class ApiUrls(
    private val kind: SettingReader,
    private val prodUrl: ApiEndpoint,
    private val devUrl: ApiEndpoint,
    private val stagingUrl: ApiEndpoint
) {

    /**
     * 新築マンション検索API
     */
    NEW_BUILD_API_URL(
        kind = SettingReader.NEW_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateNew/v3/searchBuilding",
            "YOUR_APP_ID_NEW"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 新築マンション駅ピンAPI
     */
    NEW_NEARBY_PR_ITEM_API_URL(
        kind = SettingReader.NEW_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateNew/v3/searchNewAreaRailPr",
            "YOUR_APP_ID_NEW"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 新築マンションheaderバッチAPI
     */
    NEW_COUNT_BUILD_API_URL(
        kind = SettingReader.NEW_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/Realestate/v3/searchNewCountBuilding",
            "YOUR_APP_ID_NEW"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 新築マンション検索補助キーワードAPI
     */
    NEW_SUGGEST_API_URL(
        kind = SettingReader.NEW_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateNew/v3/searchKeywordSuggest",
            "YOUR_APP_ID_NEW"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 中古マンション検索API
     */
    BUY_BUILD_API_URL(
        kind = SettingReader.BUY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateBuy/V1/searchBuilding",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 中古マンションheaderバッチ
     */
    BUY_COUNT_BUILD_API_URL(
        kind = SettingReader.BUY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateBuy/V1/searchCountBuilding",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 中古マンション「プロムナード」お気に入り基準。
     */
    BUY_BUILD_PROMENADE_API_URL(
        kind = SettingReader.BUY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateBuy/V1/recommend/item2item",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),
    /**
     * 中古マンション統計API
     */
    BUY_STATUS_API_URL(
        kind = SettingReader.BUY_API,
        prodUrl = ApiEndpoint(
            "http://buyapi.realestate.weltalin.co.jp/RealestateBuy/V1/searchStatsBuilding",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 中古マンション口コミ取得API
     */
    BUY_CATALOG_KUCHIKOMI_API_URL(
        kind = SettingReader.CATALOG_BUY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/catalog/v1/reviews/appli/buy_buildings",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID",
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID",
        )
    ),

    /**
     * 賃貸物件頭数取得API
     */
    RENT_COUNT_PROPERTY_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateRent/v3/properties/count",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 賃貸物件API
     */
    RENT_PROPERTY_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateRent/v3/properties",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 賃貸ads API
     */
    RENT_ADS_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateRent/v3/ads",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 賃貸経路案内API
     */
    RENT_SEARCH_ROUTE_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v1/route-search/route",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 住まい周辺施設検索API
     */
    RENT_AROUND_FACILITY_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v1/route-search/around-facilities",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 賃貸頭数APIー統計マップ
     */
    RENT_COUNT_PROPERTY_STATS_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/RealestateRent/v3/properties/stats",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * Rent report stats archive api
     */
    RENT_REPORT_STATS_ARCHIVE_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v1/stats/archives",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 賃貸口コミ取得API
     */
    RENT_CATALOG_KUCHIKOMI_API_URL(
        kind = SettingReader.CATALOG_RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/catalog/v1/reviews/appli/rent_buildings",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            ""
        ),
        stagingUrl = ApiEndpoint(
            "",
            ""
        )
    ),

    /**
     * 賃貸広告API
     */
    RENT_PPC_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v2/ppc/shop",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v2/ppc/shop",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v2/ppc/shop",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 賃貸広告APIATHOME
     */
    RENT_PPC_ATHOME_API_URL(
        kind = SettingReader.RENT_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v2/ppc/ad",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v2/ppc/ad",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/rent/v2/ppc/ad",
            "YOUR_APP_ID"
        )
    ),

    /**
     * マスタAPI
     */
    MASTER_API_URL(
        kind = SettingReader.MASTER_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/master/v2/addresses",
            "YOUR_APP_ID_MASTER"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID_MASTER",
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID_MASTER",
        )
    ),

    /**
     * 新築問い合わせweb
     */
    NEW_INQUIRY_WEB_URL(
        kind = SettingReader.INQUIRY_NEW_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/new/mansion/inquiry/request/"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),

    /**
     * Web予約
     */
    NEW_INQUIRY_RESERVE_WEB_URL(
        kind = SettingReader.INQUIRY_NEW_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/new/mansion/inquiry/reserve/?bid="
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),

    /**
     * 中古問い合わせweb
     */
    BUY_INQUIRY_INFO_WEB_URL(
        kind = SettingReader.INQUIRY_BUY_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/used/inquiry/info/"
        ),
        devUrl = ApiEndpoint(
            "about:blank"
        ),
        stagingUrl = ApiEndpoint(
            "about:blank"
        )
    ),

    /**
     * Web予約
     */
    BUY_INQUIRY_RESERVE_WEB_URL(
        kind = SettingReader.INQUIRY_BUY_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/used/inquiry/reserve/?req="
        ),
        devUrl = ApiEndpoint(
            "about:blank"
        ),
        stagingUrl = ApiEndpoint(
            "about:blank"
        )
    ),

    /**
     * 物件レポートweb
     */
    BUY_INQUIRY_REPORT_WEB_URL(
        kind = SettingReader.INQUIRY_BUY_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/used/inquiry/report/"
        ),
        devUrl = ApiEndpoint(
            "about:blank"
        ),
        stagingUrl = ApiEndpoint(
            "about:blank"
        )
    ),

    /**
     * inquiry from rent web
     */
    RENT_INQUIRY_WEB_URL(
        kind = SettingReader.INQUIRY_RENT_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/rent/inquiry/"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),

    /**
     * report from rent web
     */
    RENT_INQUIRY_REPORT_WEB_URL(
        kind = SettingReader.INQUIRY_RENT_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/rent/inquiry/report/"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),

    /**
     * Inquiry history web
     */
    INQUIRY_HISTORY_WEB_URL(
        kind = SettingReader.INQUIRY_COMMON_WEB,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/personal/history/inquiry/"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),

    /**
     * 口コミAPI-新築・中古マンション総合評価取得
     */
    CATALOG_REVIEW_BUILDING_SCORE_API_URL(
        kind = SettingReader.CATALOG_COMMON_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/catalog/v1/reviews/appli/buildings/-/score",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 口コミAPI-新築・中古マンション口コミ一覧取得
     */
    CATALOG_REVIEW_BUILDING_COMMENTS_API_URL(
        kind = SettingReader.CATALOG_COMMON_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/catalog/v1/reviews/appli/buildings/-/comments",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 物件取得API
     */
    CATALOG_BUILDING_API_URL(
        kind = SettingReader.CATALOG_COMMON_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/catalog/v1/buildings",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 価格推移APIー物件単位
     */
    CATALOG_REPORT_HISTORY_PRICE_BUILDING_API_URL(
        kind = SettingReader.CATALOG_COMMON_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/catalog/v1/history/price-transition/buildings",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 口コミAPI-投票結果更新API
     */
    CATALOG_KUCHIKOMI_USEFUL_API_URL(
        kind = SettingReader.CATALOG_COMMON_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/catalog/v1/reviews/appli/topics",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 口コミ通報
     */
    CATALOG_KUCHIKOMI_REPORT_API_URL(
        kind = SettingReader.CATALOG_COMMON_API,
        prodUrl = ApiEndpoint(
            "https://realestate.weltalin.co.jp/catalog/form?commentId=",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 自分の条件の削除・追加API
     */
    MY_CONDITION_API_URL(
        kind = SettingReader.MY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/conditions",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/conditions",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/conditions",
            "YOUR_APP_ID"
        )
    ),

    /**
     * マイファボＡＰＩ
     */
    MY_FAVORITE_API_URL(
        kind = SettingReader.MY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/buildings",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/buildings",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/buildings",
            "YOUR_APP_ID"
        )
    ),

    /**
     * 自分の条件からのアラートの一覧取得・削除API
     */
    MY_ALERT_API_URL(
        kind = SettingReader.MY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/alerts/conditions",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/alerts/conditions",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/alerts/conditions",
            "YOUR_APP_ID"
        )
    ),

    /**
     * My favorite count buildings api
     */
    MY_FAVORITE_COUNT_API_URL(
        kind = SettingReader.MY_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/buildings/count",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/buildings/count",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/personal/v2/favorite/buildings/count",
            "YOUR_APP_ID"
        )
    ),

    /*
     * app version
     */
    APP_VER_URL(
        kind = SettingReader.APPVER_INFO_API,
        prodUrl = ApiEndpoint(
            "https://s.yimg.jp/images/realestate/app/search_app/json/appVer.js",
        ),
        devUrl = ApiEndpoint(
            "",
        ),
        stagingUrl = ApiEndpoint(
            "https://s.yimg.jp/images/realestate/app/search_app/json/appVer.js",
        )
    ),

    /*
     * app info
     */
    APP_INFO_URL(
        kind = SettingReader.APPVER_INFO_API,
        prodUrl = ApiEndpoint(
            "https://s.yimg.jp/images/realestate/app/search_app/json/appInfo.js",
      ),
        devUrl = ApiEndpoint(
            "",
        ),
        stagingUrl = ApiEndpoint(
            "https://s.yimg.jp/images/realestate/app/search_app/json/appInfo.js",

        )
    ),

    /**
     * 住所API
     */
    LIP_GEO_CODER_API_URL(
        kind = SettingReader.LIP_API,
        prodUrl = ApiEndpoint(
            "https://lip-addr.yahooapis.jp/address/geocode/V2/geoCoder",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            ""
        ),
        stagingUrl = ApiEndpoint(
            "",
            ""
        )
    ),

    /**
     * Searcher api
     */
    LIP_SEARCHER_API_URL(
        kind = SettingReader.LIP_API,
        prodUrl = ApiEndpoint(
            "https://realestate.yahooapis.jp/appli/proxy/lip/searcher/V3/search",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * Local suggest api
     */
    LIP_LOCAL_SUGGEST_API_URL(
        kind = SettingReader.LIP_API,
        prodUrl = ApiEndpoint(
            "https://lip-suggest.yahooapis.jp/V1/localsuggest",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "",
            "YOUR_APP_ID"
        )
    ),

    /**
     * LatLtn to location API
     */
    YOLP_REVERSE_GEO_CODER_API_URL(
        kind = SettingReader.YOLP_API,
        prodUrl = ApiEndpoint(
            "https://map.yahooapis.jp/geoapi/V1/reverseGeocoder",
            "YOUR_APP_ID_YOLP"
        ),
        devUrl = ApiEndpoint(
            "",
            ""
        ),
        stagingUrl = ApiEndpoint(
            "",
            ""
        )
    ),

    /**
     * Unlike most service entries, all three variants here carry the same url and second value, so
     * every build targets the same address. In DEV and STAGING the value still passes through
     * onApiServer, and when BuildEnvironment.apiBaseUrl is set it goes to onServer with that base
     * instead of being returned unchanged.
     */
    TRANSIT_API_URL(
        kind = SettingReader.TRANSIT_API,
        prodUrl = ApiEndpoint(
            "https://transit.yahooapis.jp/v3/naviSearch",
            "YOUR_APP_ID"
        ),
        devUrl = ApiEndpoint(
            "https://transit.yahooapis.jp/v3/naviSearch",
            "YOUR_APP_ID"
        ),
        stagingUrl = ApiEndpoint(
            "https://transit.yahooapis.jp/v3/naviSearch",
            "YOUR_APP_ID"
        )
    ),

    /**
     * Holds a bare style id, not an address, and uses the one-argument ApiEndpoint form, so no
     * second value is given. Its development and staging values are empty. In those builds
     * resolve() therefore returns the empty value when BuildEnvironment.apiBaseUrl is null, and
     * otherwise passes prodUrl to onServer together with the base.
     */
    MAPBOX_NORMAL_STYLE_ID(
        kind = SettingReader.MAP_STYLE,
        prodUrl = ApiEndpoint(
            "ck353yf380a0k1cmcdx7jc1xq"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),
    MAPBOX_NORMAL_STYLE (
        kind = SettingReader.MAP_STYLE,
        prodUrl = ApiEndpoint(
            "mapbox://styles/yahoojapan/ck353yf380a0k1cmcdx7jc1xq"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),
    /**
     * Laid out like MAPBOX_NORMAL_STYLE_ID, here for the satellite style: a bare id in production
     * and empty values elsewhere, resolved through the same DEV and STAGING path.
     */
    MAPBOX_SATELLITE_STYLE_ID(
        kind = SettingReader.MAP_STYLE,
        prodUrl = ApiEndpoint(
            "cl97qv6q3001x14oblqxpneyx"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),
    /**
     * Pairs with MAPBOX_SATELLITE_STYLE_ID. The id inside this URI is the same string held there,
     * and the two have to stay in step.
     */
    MAPBOX_SATELLITE_STYLE (
        kind = SettingReader.MAP_STYLE,
        prodUrl = ApiEndpoint(
            "mapbox://styles/yahoojapan/cl97qv6q3001x14oblqxpneyx"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),
    /**
     * Station style id, laid out like the other two _ID entries. A DEV or STAGING build with no
     * API server named gets an empty url from this entry, while a RELEASE or NONE build gets the
     * production id.
     */
    MAPBOX_STATION_STYLE_ID(
        kind = SettingReader.MAP_STYLE,
        prodUrl = ApiEndpoint(
            "ck0efn2i71ole1dlvmy8peevx"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    ),
    /**
     * Last entry. The semicolon after it ends the constant list and is required because the enum
     * declares members below it. Its URI embeds the id held by MAPBOX_STATION_STYLE_ID.
     */
    MAPBOX_STATION_STYLE (
        kind = SettingReader.MAP_STYLE,
        prodUrl = ApiEndpoint(
            "mapbox://styles/yahoojapan/ck0efn2i71ole1dlvmy8peevx"
        ),
        devUrl = ApiEndpoint(
            ""
        ),
        stagingUrl = ApiEndpoint(
            ""
        )
    );


    /**
     * Returns the ApiEndpoint for the effective build variant. runWith lets a caller ask for
     * another variant's value, but a release build always overrides it. For example, a DEV build
     * with runWith = STAGING gets stagingUrl, while a RELEASE build with runWith = DEV still gets
     * prodUrl.
     */
    fun resolve(runWith: BuildVariant = BuildVariant.NONE): ApiEndpoint {
        // Read again on each call and never stored in the entry, so every lookup uses whatever
        // BuildEnvironment reports at that moment.
        val currentRunType: BuildVariant = BuildEnvironment.buildType
        // Chooses the effective variant. The branches are tried top to bottom and the first match
        // wins.
        val buildType = when {
            // The release check must come first. If runWith were tested before it, a release build
            // called with runWith = DEV would receive devUrl. Example: buildType RELEASE with
            // runWith STAGING still yields RELEASE here.
            currentRunType == BuildVariant.RELEASE -> BuildVariant.RELEASE
            // runWith = NONE means no override, so the build's own variant is kept; for example,
            // buildType DEV with runWith NONE yields DEV. If buildType is itself NONE, the result
            // is NONE too.
            runWith == BuildVariant.NONE -> currentRunType
            else -> runWith
        }
        // This when has no else, so it must name every BuildVariant value. Adding a value to
        // BuildVariant stops this from compiling until that value gets a branch here.
        return when (buildType) {
            // Production values are returned as they stand and never pass through onApiServer, so
            // BuildEnvironment.apiBaseUrl has no effect on a release build.
            BuildVariant.RELEASE -> prodUrl
            // Example: a DEV build, no runWith, for NEW_BUILD_API_URL. devUrl has an empty url, so
            // with apiBaseUrl set, the production search value goes to onServer with that base;
            // with apiBaseUrl null, devUrl itself is returned.
            BuildVariant.DEV -> onApiServer(devUrl)
            // Reached by a STAGING build, or by a DEV or NONE build that passes runWith = STAGING.
            // For APP_VER_URL the staging url is filled in, so that value, not prodUrl, goes to
            // onServer when a server is named.
            BuildVariant.STAGING -> onApiServer(stagingUrl)
            // Reached only when BuildEnvironment.buildType is NONE and runWith is NONE as well,
            // since any other runWith replaces NONE in the choice above. Like RELEASE, this branch
            // skips onApiServer and ignores apiBaseUrl.
            BuildVariant.NONE -> prodUrl
        }
    }

    /**
     * A development or staging value is served by the API server that BuildEnvironment names; an
     * entry without such a value uses the production path there. No server named: the value as it is.
     */
    private fun onApiServer(value: ApiEndpoint): ApiEndpoint {
        // With no server named, the picked value is returned untouched, including an empty url.
        // The elvis return leaves the method before the fallback to prodUrl on the next line can
        // happen.
        val base = BuildEnvironment.apiBaseUrl ?: return value
        // When the url is empty, the entry's prodUrl replaces the whole value, second value
        // included. For RENT_CATALOG_KUCHIKOMI_API_URL, whose development url and second value are
        // both empty, the production url and second value go to onServer. Non-empty values such as
        // about:blank are kept and passed to onServer as they are.
        return (if (value.url.isEmpty()) prodUrl else value).onServer(base)
    }

    /**
     * Each of these seven methods gives the same result as resolve() with runWith left at NONE, so
     * none of them lets a caller choose a variant. A change in behaviour belongs in resolve(), not
     * here.
     */
    fun resolveUrl(): ApiEndpoint = resolve()
    fun getEndpoint(): ApiEndpoint = resolve()
    fun endpointOf(): ApiEndpoint = resolve()
    fun findEndpoint(): ApiEndpoint = resolve()
    fun getApiInfo(): ApiEndpoint = resolve()
    fun toRequestInfo(): ApiEndpoint = resolve()
    /**
     * Despite its name, this only returns the resolved ApiEndpoint, like the other aliases; it
     * builds nothing further.
     */
    fun createRequest(): ApiEndpoint = resolve()

    /**
     * Lets a caller that holds an entry resolve it without calling the member directly.
     */
    companion object {
        // Forwards with the default runWith, so it gives the same value as entry.resolve() and
        // cannot pass a variant override.
        fun resolve(entry: ApiUrls): ApiEndpoint = entry.resolve()
    }

    /**
     * Kotlin calls this wherever an entry is turned into text, including string templates. It
     * resolves on every call, so the text follows the current build variant rather than the
     * constant's name, which remains available through name.
     */
    override fun toString(): String {
        // Only the url is returned; the second value given to ApiEndpoint is dropped, so callers
        // that need it must use resolve(). In a DEV build with no server named, an entry with an
        // empty development url gives an empty string here.
        return resolve().url
    }

}
