package app.search4

@Suppress("EnumEntryName")
enum class Symbol(val value: String) {
    SLASH("/"),
    PIPE("|"),
    //アンダースコア
    UNDER_SCORE("_"),

    //カンマ
    COMMA(","),
    /**
     * Includes the trailing half-width space, so it differs from COMMA when joining.
     */
    COMMA_WIDTH_SPACE(", "),
    //読点
    JP_COMMA("、"),

    //等号
    EQUAL("="),

    //全角空白
    FULL_WIDTH_SPACE("　"),
    //半角空白
    HALF_WIDTH_SPACE(" "),

    //セミコロン
    SEMI(";"),

    //コーロン　半角
    CORON(":"),
    //コーロン　全角
    FULL_CORON("："),
    //ピリオド
    PERIOD("."),
    //中点(点の半分)
    EM_BULLET_POINT("・"),
    //中点(太字)
    EM_BULLET_POINT_BOLD("•"),

    //半角中点
    EM_BULLET_POINT_THIN("･"),
    //エンパサンド
    AMPERSAND("&"),

    //クエッション
    QUESTION("?"),
    //ハッシュ
    HASH_MARK("#"),
    //ハイフン
    HYPHEN("-"),
    //全角ハイフン
    FULL_HYPHEN("－"),

    //チルダ
    TILDE("~"),
    //全角チルダ
    JP_TILDE("～"),
    //波ダッシュ
    LONG_TILDE("〜"),
    //乗算
    TIMES_MARK("×"),
    //加算
    PLUS_MARK("＋"),
    //半角(
    HALF_START_PARENTHESES("("),
    //全角(
    FULL_WIDTH_START_PARENTHESES("（"),
    //半角)
    HALF_END_PARENTHESES(")"),
    //全角)
    FULL_WIDTH_END_PARENTHESES("）"),
    //鉤括弧
    START_BRACKET("「"),
    END_BRACKET("」"),

    START_NEW_LINE("\n"),
    /**
     * Regex-escaped period for split or replace, where a bare "." would match any character.
     */
    ESCAPE_PERIOD("\\."),
    /**
     * "\r\n" is listed first so a CRLF pair counts as one break, not two.
     */
    NEW_LINE_REGEX("\r\n|\r|\n"),
    //平方メートル
    SQUARE_METERS("㎡"),
    THREE_DOTS("..."),
    /**
     * A single character, unlike THREE_DOTS, which is three.
     */
    ELLIPSIS("…")

}
