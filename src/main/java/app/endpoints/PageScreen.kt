/*
 * Defines a fixed catalogue of app screens, where each constant bundles a display label, three
 * short classification strings, Android view, string and color resource ids, six token strings and
 * two category strings, so that one value carries everything recorded about a screen. The
 * companion object turns a search-kind code, via SearchKindType.fromCode, into one of the
 * LIST_RESULT_* screens, and its two other functions are plain aliases for that lookup. No state
 * changes at run time: every field is fixed when the enum class is loaded, so callers can share
 * and compare constants freely.
 */
package app.endpoints

import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import jp.co.weltalin.android.realestate.R

enum class PageScreen(
    val fragmentName: String,
    val pageType: String,
    val contType: String,
    val uiId: String,
    @IdRes val textId: Int,
    @IdRes val iconId: Int,
    @StringRes val titleId: Int,
    @ColorRes val toolBarColor: Int,
    val adjustPVTokenRent: String,
    val adjustPVTokenNewMan: String,
    val adjustPVTokenUsedMan: String,
    val adjustPVTokenNewHou: String,
    val adjustPVTokenUsedHou: String,
    val adjustPVTokenLand: String,
    val pageCategory: String,
    val infoCategory: String,
) {
    // 共通
    /**
     * トップページ
     */
    TOP("トップ", "top", "", "", R.id.top_text_view,R.id.top_image_view, R.string.page_top_title, R.color.TopPage_ToolBar_BGColor, "3h4dxs", "3h4dxs", "3h4dxs", "3h4dxs", "3h4dxs", "3h4dxs", "top", "top"),
    /**
     * スライドメニュー（表示用）
     */
    SLIDE_MENU("スライドメニュー", "mu", "", "", R.id.top_text_view,R.id.top_image_view, R.string.page_top_title, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "drawer", "menu"),
    /**
     * その他（お知らせ）
     */
    INFORMATION("その他（お知らせ）", "mu", "", "", R.id.information_text_view, R.id.information_icon_view, R.string.title_information, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "inform", "information"),
    /**
     * その他（著作権表示）
     */
    COPYRIGHT("その他（情報 - 著作権表示）", "mu", "", "", R.id.copyright_text_view, -1, R.string.title_copyright, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "rule", "copyright"),

    /**
     * その他（テスト用画面）
     */
    DEBUG("その他（テスト用画面）", "mu", "", "", R.id.debug_text_view, -1, R.string.title_debug, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "", ""),
    // 領域トップ
    /**
     * 領域トップ
     */
    SEARCH_STYLE("領域トップ", "search", "EstateKind", "top", -1, -1, R.string.title_search_style_select, -1, "9zwj6j", "ma98w4", "k1pkqh", "gz0nzn", "1q90d0", "hknbcz", "menu", "srcharea"),

    /**
     * 都道府県
     */
    PREFECTURE("都道府県", "search", "EstateKind", "pref", -1, -1, R.string.title_prefectures_select, -1, "bj5bvs", "4q6yy1", "9y65fg", "pnqtfs", "ly6orz", "4nj899", "search", "pref"),

    /**
     * 路線
     */
    STATION("路線", "search", "EstateKind", "train", -1, -1, R.string.title_station_select, -1, "t83qge", "6t6ftw", "mptdku", "evnyvf", "nsmxvq", "xesbwl", "search", "train"),

    /**
     * 市区町村
     */
    CITY("市区町村", "search", "EstateKind", "town", -1, -1, R.string.title_city_select, -1, "5jj3gm", "k7fxeu", "cm7ifm", "qo1k4q", "bvaovz", "403qen", "search", "town"),

    /**
     * 字（詳細）
     */
    OAZA("字（詳細）", "search", "EstateKind", "town", -1, -1, -1, -1, "", "", "", "", "", "", "search", "aza"),

    /**
     * 通勤時間
     */
    COMMUTING_TIME("通勤時間", "search", "EstateKind", "time", -1, -1, R.string.title_commuting_time_select, -1, "wjs4yp", "mprtoz", "4z69ur", "3y0u8w", "", "", "search", "time"),

    /**
     * こだわり条件から探す
     */
    CONDITION("こだわり条件から探す", "search", "EstateKind", "kdwr", -1, -1, R.string.title_conditions_select, -1, "2bu71s", "wtucta", "8yki4b", "ipc2mc", "ewsw90", "tsyya7", "search", "kdwr"),

    /**
     * 通勤時間（駅選択）
     */
    COMMUTING_TIME_SUB("通勤時間（駅選択）", "search", "EstateKind", "time", -1, -1, R.string.title_commuting_time_select, -1, "", "", "", "", "", "", "search", "station"),

    /**
     * 地図検索
     */
    MAP_SEARCH("地図検索", "result", "EstateKind", "map", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_map_search, -1, "4xdxqo", "4r7209", "4syabi", "qzutjk", "", "", "search", "map"),

    /**
     * 横断地図検索
     */
    MAP_CROSS_SEARCH("横断地図検索", "search", "cross", "map", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_map_search, -1, "", "", "", "", "", "", "search", "cross"),

    /**
     * 路線図検索
     */
    SELECT_MAP("路線図検索", "search", "EstateKind", "trainmap", -1, -1, R.string.title_select_by_map, -1, "", "", "", "", "", "", "search", "trainmap"),

    //物件一覧系
    /**
     * 物件一覧
     */
    ESTATE_LIST("物件一覧", "result", "EstateKind", "", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "eihgu7", "5maywm", "dr7h7q", "t5vl6g", "i1okhr", "pmrpk9", "result", "estlist"),

    /**
     * 物件一覧（地域検索）
     */
    LIST_RESULT_CITY("物件一覧（地域検索）", "result", "EstateKind", "pref", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "eihgu7", "5maywm", "dr7h7q", "t5vl6g", "i1okhr", "pmrpk9", "result", "estlist"),

    /**
     * 物件一覧（路線検索）
     */
    LIST_RESULT_STATION("物件一覧（路線検索）", "result", "EstateKind", "line", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "eihgu7", "5maywm", "dr7h7q", "t5vl6g", "i1okhr", "pmrpk9", "result", "estlist"),

    /**
     * 物件一覧（通勤時間検索）
     */
    LIST_RESULT_COMMUTING("物件一覧（通勤時間検索）", "result", "EstateKind", "time", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "eihgu7", "5maywm", "dr7h7q", "t5vl6g", "i1okhr", "pmrpk9", "result", "estlist"),

    /**
     * 物件一覧（地図検索）
     */
    LIST_RESULT_MAP("物件一覧（地図検索）", "result", "EstateKind", "map", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "", "", "", "", "", "", "result", "estlist"),

    /**
     * 物件一覧（フリーワード検索）
     */
    LIST_RESULT_KEYWORD("物件一覧（フリーワード検索）", "result", "EstateKind", "query", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "eihgu7", "5maywm", "dr7h7q", "t5vl6g", "i1okhr", "pmrpk9", "result", "estlist"),

    /**
     * 物件一覧（条件保存）
     */
    LIST_SAVE("物件一覧（条件保存）", "result", "EstateKind", "intent", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "", "", "", "", "", "", "", ""),

    //物件詳細
    /**
     * 物件詳細
     */
    ESTATE_DETAIL("物件詳細", "detail", "EstateKind", "top", R.id.prev_recent_text_view,R.id.prev_recent_icon_view, R.string.title_estate_details, -1, "8q93nh", "gv6r24", "cok36b", "mg3dat", "14gjb5", "7l89ec", "detail", "detail"),

    /**
     * 物件詳細（名寄せ）
     */
    ESTATE_DETAIL_NAYOSE("物件詳細（名寄せ）", "detail", "EstateKind", "ag", R.id.prev_recent_text_view,R.id.prev_recent_icon_view, R.string.title_estate_details, -1, "", "", "cok36b", "mg3dat", "14gjb5", "7l89ec", "detail", "ag"),

    /**
     * 棟詳細
     */
    ESTATE_DETAIL_STRUCTURE("棟詳細", "detail", "EstateKind", "struct", R.id.prev_recent_text_view,R.id.prev_recent_icon_view, R.string.title_estate_details, -1, "", "", "", "", "", "", "", ""),

    /**
     * 会社詳細
     */
    CORP_DETAIL("会社詳細", "detail", "EstateKind", "corp", R.id.prev_recent_text_view,R.id.prev_recent_icon_view, R.string.title_corp_details, -1, "", "", "", "", "", "", "detail", "corp"),

    //マップ詳細
    /**
     * 物件詳細（マッププレビュー）
     */
    MAP_PREVIEW("物件詳細（マッププレビュー）", "detail", "EstateKind", "map", -1, -1, R.string.title_estate_details_map_preview, -1, "", "", "", "", "", "", "detail", "map"),

    /**
     * 不動産屋地図
     */
    MAP_COMPANY_PREVIEW("不動産屋地図", "detail", "EstateKind", "top", -1, -1, R.string.title_estate_details_map_company_preview, -1, "", "", "", "", "", "", "detail", "companymap"),

    /**
     * 物件詳細（モデルルームマッププレビュー）
     */
    MAP_MODEL_PREVIEW("物件詳細（モデルルームマッププレビュー）", "detail", "EstateKind", "modmap", -1, -1, R.string.title_estate_details_map_model_preview_model, -1, "", "", "", "", "", "", "detail", "model"),

    /**
     * 地図から不動産会社を選ぶ
     */
    MAP_COMPANY_SELECT("地図から不動産会社を選ぶ", "detail", "EstateKind", "ag", -1, -1, R.string.title_estate_details_map_company_select, -1, "", "", "", "", "", "", "search", "othcorp"),

    //お気に入り系
    /**
     * 検索履歴
     */
    HISTORY_LIST("検索履歴", "list", "history", "cond", R.id.history_text_view,R.id.history_image_view, R.string.title_history_list, R.color.toolbar_bg_color, "9yoaa4", "9yoaa4", "9yoaa4", "9yoaa4", "9yoaa4", "9yoaa4", "list", "condhist"),

    /**
     * 最近見た物件
     */
    RECENT_VIEW("最近見た物件", "list", "history", "build", R.id.history_text_view,R.id.history_image_view, R.string.title_recent_view_estate, R.color.toolbar_bg_color, "swz9rq", "swz9rq", "swz9rq", "swz9rq", "swz9rq", "swz9rq", "list", "buildhist"),

    /**
     * おすすめ物件
     */
    RECOMMEND_VIEW("おすすめ物件", "list", "history", "image", R.id.history_text_view,R.id.history_image_view, R.string.title_recommend_list, R.color.toolbar_bg_color, "", "", "", "", "", "", "list", "histrecommend"),

    /**
     * 保存した条件
     */
    SAVE_CONDITION("保存した条件", "list", "save", "cond", R.id.save_condition_text_view,R.id.save_condition_image_view, R.string.title_saved_conditions, R.color.toolbar_bg_color, "53moun", "53moun", "53moun", "53moun", "53moun", "53moun", "list", "savedcond"),

    /**
     * お気に入りリスト
     */
    BOOKMARK_LIST("お気に入りリスト", "list", "favorite", "build", R.id.favorite_text_view,R.id.favorite_icon_view, R.string.title_book_mark_list, R.color.toolbar_bg_color, "q2fct6", "q2fct6", "q2fct6", "q2fct6", "q2fct6", "q2fct6", "list", "favoritebuild"),

    /**
     * お気に入り地図
     */
    BOOKMARK_MAP("お気に入り地図", "list", "favorite", "map", R.id.favorite_text_view,R.id.favorite_icon_view, R.string.title_book_mark_map, R.color.toolbar_bg_color, "lncur9", "lncur9", "lncur9", "lncur9", "lncur9", "lncur9", "list", "favoritemap"),

    /**
     * お問い合わせ履歴
     */
    REQUEST_HISTORY("お問い合わせ履歴", "list", "favorite", "inqhist", R.id.favorite_text_view,R.id.favorite_icon_view, R.string.title_book_mark_request_history_mode_tab, R.color.toolbar_bg_color, "yshym0", "yshym0", "yshym0", "yshym0", "yshym0", "yshym0", "list", "inqhist"),

    /**
     * お問い合わせ履歴(WebView)
     */
    REQUEST_HISTORY_WEB_VIEW("お問い合わせ履歴(WebView)", "", "", "", -1,-1, R.string.title_request_web_view, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "list", "webinqhist"),

    /**
     * お気に入り比較表
     */
    BOOKMARK_COMPARE_LIST("お気に入り比較表", "list", "favorite", "compare", R.id.favorite_text_view,R.id.favorite_icon_view, R.string.title_book_mark_compare_list, R.color.toolbar_bg_color, "", "", "", "", "", "", "list", "compare"),

    // その他系画面
    /**
     * その他（ログイン）
     */
    LOGIN("その他（ログイン）", "other", "", "", R.id.logout_text_view, -1, R.string.title_login, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "", ""),

    /**
     * その他（情報 - 利用規約）
     */
    AGREEMENT("その他（情報 - 利用規約）", "other", "", "", R.id.agreement_text_view, -1, R.string.title_agreement, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "rule", "agreement"),

    /**
     * プライバシーポリシー
     */
    POLICY("プライバシーポリシー", "other", "", "", R.id.policy_text_view, -1, R.string.title_policy, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "rule", "policy"),

    /**
     * プライバシーセンター
     */
    PRIVACY("プライバシーセンター", "other", "", "", R.id.privacy_text_view, -1, R.string.title_privacy, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "rule", "privacy"),

    /**
     * その他（情報 - ガイドライン）
     */
    GUIDELINE("その他（情報 - ガイドライン）", "other", "", "", R.id.guide_text_view, -1, R.string.title_guidelines, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "rule", "guideline"),

    /**
     * Mapboxプライバシーポリシー
     */
    MAPBOX_PRIVACY_POLICY("privacy | Mapbox Japan", "other", "", "", -1, -1, R.string.title_mapbox_privacy_policy, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "rule", "mapboxprivacy"),

    /**
     * Mapbox利用情報に関する掲示
     */
    MAPBOX_ATTRIBUTE("掲載している情報について - Yahoo!不動産", "other", "", "", -1, -1, R.string.title_mapbox_attribute, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "rule", "mapboxtelemetry"),

    /**
     * 口コミ管理
     */
    KUCHIKOMI_MYPAGE("口コミ管理", "", "", "", R.id.kuchikomi_text_view, -1, R.string.title_kuchikomi, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "menu", "review"),

    /**
     * 通知設定
     */
    PUSH_SETTING("通知設定", "other", "", "", R.id.push_setting_text_view,R.id.push_setting_icon_view, R.string.menu_item_push_setting, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "config", "push"),

    /**
     * 物件詳細（ディープリンク エラー）
     */
    ESTATE_DETAIL_DEEPLINK_ERROR("物件詳細（ディープリンク エラー）", "mu", "", "", -1,-1, R.string.title_estate_details, -1, "", "", "", "", "", "", "error", "deeplink"),

    /**
     * 資料請求（WebView）
     */
    DATA_REQUEST("資料請求（WebView）", "inquiry", "EstateKind", "form", -1, -1, R.string.title_data_request, R.color.SavedCondition_BGColor, "", "", "", "", "", "", "form", "inquiry"),

    /**
     * 資料請求（確認）
     */
    DATA_REQUEST_CONFIREM("資料請求（確認）", "inquiry", "EstateKind", "confirm", -1, -1, R.string.title_data_request, R.color.SavedCondition_BGColor, "", "", "", "", "", "", "confirm", "inquiry"),

    /**
     * 資料請求（完了）
     */
    DATA_REQUEST_COMPLATE("資料請求（完了）", "other", "EstateKind", "complate", -1, -1, R.string.title_data_request, R.color.SavedCondition_BGColor, "", "", "", "", "", "", "compelete", "inquiry"),

    /**
     * 推奨環境
     */
    RECOMMENDED_ENVIRONMENT("推奨環境", "other", "", "", R.id.recommended_environment_text_view, -1, R.string.title_recommended_environment, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "setting", "env"),

    /**
     * その他（ヘルプ）
     */
    HELP("ヘルプ（WebView）", "other", "", "", -1, -1, R.string.title_help, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "help", "help"),

    /**
     * ご意見・ご要望（WebView）
     */
    REQUEST("ご意見・ご要望（WebView）", "other", "", "", -1, -1, R.string.title_request, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "form", "request"),

    /**
     * バナー（WebView）
     */
    BANNER("特集（WebView）", "other", "", "", -1, -1, R.string.title_banner, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "banner", "banner"),
    // オンライン系

    /**
     * 見学予約
     */
    APPOINTMENT("見学予約", "other", "", "", -1, -1, R.string.title_appointment, -1, "", "", "", "", "", "", "form", "reserve"),

    /**
     * WebView
     */
    OTHER_WEB("WebView", "", "", "", -1, -1, R.string.title_banner, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "", ""),

    /**
     * テキスト入力（地図検索）
     */
    SEMAP_AREA("テキスト入力（地図検索）", "search", "EstateKind", "map", R.id.prev_search_text_view,R.id.prev_search_icon_view, R.string.title_estate_list, -1, "", "", "", "", "", "", "", ""),

    // ツール

    /**
     * ツール
     */
    TOOL_LIST("ツール", "", "", "", R.id.tool_text_view,R.id.push_tool_icon_view, R.string.menu_item_tool, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "list", "tool"),

    /**
     * 水平器
     */
    TOOL_HORIZONTAL_MEASUREMENT("水平器", "", "", "", R.id.tool_text_view,R.id.push_tool_icon_view, R.string.title_tool_measurement, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "support", "horizontal"),

    /**
     * コンパス
     */
    TOOL_COMPASS("コンパス", "", "", "", R.id.tool_text_view,R.id.push_tool_icon_view, R.string.title_tool_compass, R.color.TopPage_ToolBar_BGColor, "", "", "", "", "", "", "support", "compass"),

    /**
     * ローンシミュレーション
     */
    TOOL_LOAN_CALCULATOR("ローンシミュレーション", "", "", "", R.id.tool_text_view,R.id.push_tool_icon_view, R.string.title_tool_loan_calculator, -1, "", "", "", "", "", "", "support", "loan"),


    /**
     * クチコミ
     */
    KUCHIKOMI("クチコミ", "review", "catalog", "info", -1, -1, R.string.title_kuchikomi, -1, "", "", "", "", "", "", "list", "review"),

    /**
     * AIレポート
     */
    AI_REPORT("AI_REPORT", "ai_report", "rent", "report", -1, -1, R.string.ai_report_title, R.color.EstateKind7_BGColor, "", "", "", "", "", "", "", ""),

    /**
     * AIレポート（チュートリアル)
     */
    AI_REPORT_TUTORIAL("AI_REPORT_TUTORIAL", "ai_report", "rent", "guide", -1, -1, R.string.ai_report_tutorial_title, R.color.EstateKind7_BGColor, "", "", "", "", "", "", "guide", "airport"),

    /**
     * AIレポート（おすすめ施設)
     */
    AI_REPORT_AROUND_FACILITIES("AI_REPORT_AROUND_FACILITIES", "ai_report", "rent", "report", -1, -1, R.string.ai_report_title, R.color.EstateKind7_BGColor, "", "", "", "", "", "", "list", "aireportfacility"),

    /**
     * AIレポート（市場情報タブ)
     */
    AI_REPORT_MARKET_INFO_TAB("AI_REPORT_MARKET_INFO_TAB", "ai_report", "rent", "report", -1, -1, R.string.ai_report_title, R.color.EstateKind7_BGColor, "", "", "", "", "", "", "list", "aireportmarket"),

    /**
     * AIレポート（周辺施設タブ)
     */
    AI_REPORT_SURROUNDING_FACILITIES_TAB("AI_REPORT_SURROUNDING_FACILITIES_TAB", "ai_report", "rent", "report", -1, -1, R.string.ai_report_title, R.color.EstateKind7_BGColor, "", "", "", "", "", "", "list", "aireportaround"),

    /**
     * AIレポート（レビュー)
     */
    AI_REPORT_REVIEW_LIST("AI_REPORT_REVIEW", "ai_report", "", "", -1, -1, R.string.ai_report_title, R.color.EstateKind7_BGColor, "", "", "", "", "", "", "", ""),

    // 特集
    /**
     * オンライン対応特集
     */
    ONLINE_FEATURE("オンライン対応特集", "review", "catalog", "info", -1, -1, R.string.title_online_feature, -1, "", "", "", "", "", "", "feature", "online"),

    /**
     * 売却査定
     */
    TOP_SELL_WEB_VIEW("売却査定", "", "", "", -1, -1, R.string.title_top_sell, R.color.EstateKind11_BGColor, "", "", "", "", "", "", "menu", "sell"),

    /**
     * 住まいの先生
     */
    TOP_KNOWLEDGE_CHIEBUKURO_WEB_VIEW("住まいの先生", "", "", "", -1, -1, R.string.title_top_knowledge_chiebukuro, R.color.EstateKind12_BGColor, "", "", "", "", "", "", "menu", "know"),

    /**
     * 新着物件一覧
     */
    NEW_ARRIVAL("新着物件一覧", "list", "new", "build", -1, -1, R.string.title_top_new_arrival, -1, "", "", "", "", "", "", "list", "new"),
    /**
     * NONE fills every string with "" and every resource id with -1, so it carries no label, no
     * resource and no token. Its only non-empty field is fragmentName "Dummy". Code that reads
     * NONE's fields gets only these empty and -1 values, and must handle them like the "none"
     * cases above.
     */
    NONE("Dummy", "", "", "", -1, -1, -1, -1, "", "", "", "", "", "", "", "")
    /**
     * This semicolon ends the list of enum constants. Kotlin requires it because a body member,
     * the companion object, follows; removing it breaks compilation.
     */
    ;

    /**
     * The companion holds the only behaviour in this enum: a mapping from search-kind codes to
     * result-list screens. It keeps no fields, so each call depends only on its argument and on
     * SearchKindType.fromCode.
     */
    companion object {
        /**
         * Returns the result-list screen that matches a search-kind code, or null when no screen
         * matches. For example, a null or empty code returns null at once, while a code that
         * fromCode resolves to SEARCH_STATION returns LIST_RESULT_STATION. Only five distinct
         * constants can come back (LIST_RESULT_CITY, LIST_RESULT_STATION, LIST_RESULT_COMMUTING,
         * LIST_RESULT_MAP and LIST_RESULT_KEYWORD), so ESTATE_LIST and the other screens are never
         * produced here.
         */
        fun findBySearchKind(searchKind: String?): PageScreen? {
            // isNullOrEmpty rejects both null and "". It also smart-casts searchKind to a non-null
            // String inside the block, which is what lets it be passed to SearchKindType.fromCode.
            // A blank string such as " " is not empty, so it still reaches fromCode.
            if (!searchKind.isNullOrEmpty()) {
                // The when is used as an expression and its value is returned directly. Any value
                // of fromCode that the listed branches do not name falls to else and yields null,
                // including other SearchKindType constants and a null result, since else covers
                // both. Adding a new SearchKindType therefore silently maps it to null until a
                // branch is added here.
                return when(SearchKindType.fromCode(searchKind)) {
                    // Two kinds share one branch: a code that fromCode resolves to SEARCH_AREA,
                    // and one that resolves to SEARCH_DETAIL_CONDITION, both return
                    // LIST_RESULT_CITY. Callers therefore cannot tell these two searches apart
                    // from the returned screen alone.
                    SearchKindType.SEARCH_AREA, SearchKindType.SEARCH_DETAIL_CONDITION -> {
                        PageScreen.LIST_RESULT_CITY
                    }
                    // The plain station search maps to LIST_RESULT_STATION. SEARCH_STATION_MAP
                    // further down maps to this same constant, so the two station searches give
                    // the same screen.
                    SearchKindType.SEARCH_STATION -> {
                        PageScreen.LIST_RESULT_STATION
                    }
                    // A commute search maps to LIST_RESULT_COMMUTING, whose uiId is "time". That
                    // matches the uiId of the COMMUTING_TIME and COMMUTING_TIME_SUB search
                    // screens.
                    SearchKindType.SEARCH_COMMUTE -> {
                        PageScreen.LIST_RESULT_COMMUTING
                    }
                    // A map search maps to LIST_RESULT_MAP. Of the screens this method can return,
                    // it is the only one whose six token strings are all empty.
                    SearchKindType.SEARCH_MAP -> {
                        PageScreen.LIST_RESULT_MAP
                    }
                    // A keyword search maps to LIST_RESULT_KEYWORD, whose uiId is "query"; the
                    // other branches keep their own uiId values.
                    SearchKindType.SEARCH_KEYWORD -> {
                        PageScreen.LIST_RESULT_KEYWORD
                    }
                    // SEARCH_STATION_MAP has no list screen of its own and reuses
                    // LIST_RESULT_STATION. As a result, the returned value looks exactly like a
                    // plain station search.
                    SearchKindType.SEARCH_STATION_MAP -> {
                        PageScreen.LIST_RESULT_STATION
                    }
                    else -> null
                }
            }
            // Reached only for a null or empty searchKind, because every path inside the if block
            // returns, either a screen or null from else. Both paths give the same null, so
            // callers cannot tell "no code given" from "unknown code" by the return value.
            return null
        }

        /**
         * Alias that forwards its argument unchanged to findBySearchKind. It returns the same
         * result for the same input, including null for null, empty and unmatched codes.
         */
        fun fromSearchKindCode(searchKind: String?): PageScreen? = findBySearchKind(searchKind)
        /**
         * A second alias with identical behaviour. Because all three functions share one body, a
         * change to the mapping in findBySearchKind applies to every caller, whichever name that
         * caller uses.
         */
        fun byCode(searchKind: String?): PageScreen? = findBySearchKind(searchKind)
    }
}
