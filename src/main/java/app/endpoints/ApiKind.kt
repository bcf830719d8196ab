package app.endpoints

/**
 * API種別定義
 */
enum class ApiKind {
    /** 新築検索API */
    NEW_API,

    /** 中古検索API */
    BUY_API,

    /** 賃貸検索API */
    RENT_API,

    /** マスタ */
    MASTER_API,

    /** LIP */
    LIP_API,

    /** YOLP */
    YOLP_API,

    /** 乗換案内API */
    TRANSIT_API,

    MY_API,

    /** 新築カタログAPI */
    CATALOG_NEW_API,

    /** 中古カタログAPI */
    CATALOG_BUY_API,

    /** 賃貸カタログAPI */
    CATALOG_RENT_API,
    CATALOG_COMMON_API,

    /** 新築問い合わせ */
    INQUIRY_NEW_WEB,
    INQUIRY_BUY_WEB,
    INQUIRY_RENT_WEB,
    INQUIRY_COMMON_WEB,

    MAP_STYLE,

    /** アプリバージョン */
    APPVER_INFO_API,
    /**
     * This semicolon ends the entry list, so new members can go after it without editing the last
     * entry.
     */
    ;
}
