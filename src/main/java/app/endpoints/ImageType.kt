/*
 * Catalogues image kinds, each carrying its own code, a Japanese display name, a category and a
 * two-digit subcode within that category. The category and subcode are private, so outside code
 * can only test them through matches, which checks a given pair of codes against one constant. The
 * 75 constants fall into six categories, and within each category the subcodes run from 01 with no
 * gaps or repeats, so at most one constant matches a pair as long as the categories' codes differ.
 */
package app.endpoints

/**
 * Every constant has a distinct code, but imageName is not unique (see C0414), so a search by name
 * can return more than one constant.
 */
enum class ImageType(val code: String, val imageName: String, private val imageContentClass1Code: ImageCategory, private val imageContentClass2Code: String) {
    /**
     * For every constant the last two digits of code equal the subcode (C0104 carries "04"), but
     * matches never reads code.
     */
    C0101("C0101","外観写真", ImageCategory.APPEARANCE, "01"),
    C0102("C0102","現況外観写真",ImageCategory.APPEARANCE, "02"),
    C0103("C0103","完成予想図（外観）", ImageCategory.APPEARANCE, "03"),
    C0104("C0104","現況写真",ImageCategory.APPEARANCE, "04"),
    C0105("C0105","参考プラン完成予想", ImageCategory.APPEARANCE, "05"),
    C0106("C0106","同仕様写真（外観）", ImageCategory.APPEARANCE, "06"),
    C0107("C0107","エントランス（外）", ImageCategory.APPEARANCE, "07"),
    C0201("C0201","間取り図", ImageCategory.ROOMLAYOUT, "01"),
    C0202("C0202","参考プラン間取図" ,ImageCategory.ROOMLAYOUT, "02"),
    C0203("C0203","土地図面", ImageCategory.ROOMLAYOUT, "03"),
    C0204("C0204","区画図", ImageCategory.ROOMLAYOUT, "04"),
    C0301("C0301","エントランスホール" ,ImageCategory.EQUIPMENT, "01"),
    C0302("C0302","玄関",ImageCategory.EQUIPMENT, "02"),
    C0303("C0303","ラウンジ",ImageCategory.EQUIPMENT, "03"),
    C0304("C0304","ロビー",ImageCategory.EQUIPMENT, "04"),
    C0305("C0305","宅配ボックス",ImageCategory.EQUIPMENT, "05"),
    C0306("C0306","郵便受け", ImageCategory.EQUIPMENT, "06"),
    C0307("C0307","受付",ImageCategory.EQUIPMENT, "07"),
    C0308("C0308","中庭",ImageCategory.EQUIPMENT, "08"),
    C0309("C0309","庭", ImageCategory.EQUIPMENT, "09"),
    C0310("C0310","敷地内駐車場",ImageCategory.EQUIPMENT, "10"),
    C0311("C0311","駐輪場",ImageCategory.EQUIPMENT, "11"),
    C0312("C0312","駐車場",ImageCategory.EQUIPMENT, "12"),
    C0313("C0313","発電・温水設備", ImageCategory.EQUIPMENT, "13"),
    C0314("C0314","冷暖房・空調設備", ImageCategory.EQUIPMENT, "14"),
    C0315("C0315","防犯設備",ImageCategory.EQUIPMENT, "15"),
    C0316("C0316","その他共用部", ImageCategory.EQUIPMENT, "16"),
    C0317("C0317","その他設備",ImageCategory.EQUIPMENT, "17"),
    C0318("C0318","構造・工法・仕様",ImageCategory.EQUIPMENT, "18"),
    C0401("C0401","居間・リビング",ImageCategory.INTERIOR, "01"),
    C0402("C0402","リビングダイニング",ImageCategory.INTERIOR, "02"),
    C0403("C0403","ダイニング",ImageCategory.INTERIOR, "03"),
    C0404("C0404","ダイニングキッチン", ImageCategory.INTERIOR, "04"),
    C0405("C0405","キッチン" ,ImageCategory.INTERIOR, "05"),
    C0406("C0406","洋室", ImageCategory.INTERIOR, "06"),
    C0407("C0407","和室", ImageCategory.INTERIOR, "07"),
    C0408("C0408","寝室",ImageCategory.INTERIOR, "08"),
    C0409("C0409","子供部屋",ImageCategory.INTERIOR, "09"),
    C0410("C0410","完成予想図（内観）", ImageCategory.INTERIOR, "10"),
    C0411("C0411","同仕様写真（内観）", ImageCategory.INTERIOR, "11"),
    C0412("C0412","その他内観", ImageCategory.INTERIOR, "12"),
    C0413("C0413","ウォークインクローゼット", ImageCategory.INTERIOR,"13"),
    /**
     * Shares its display name with C0302 and differs only by category, so the name alone can't
     * tell the two apart.
     */
    C0414("C0414","玄関",ImageCategory.INTERIOR, "14"),
    C0415("C0415","TVモニター付きインターフォン", ImageCategory.INTERIOR,"15"),
    C0416("C0416","バルコニー",ImageCategory.INTERIOR, "16"),
    C0417("C0417","眺望", ImageCategory.INTERIOR,"17"),
    C0418("C0418","トイレ",ImageCategory.INTERIOR, "18"),
    C0419("C0419","浴室",ImageCategory.INTERIOR, "19"),
    C0420("C0420","脱衣場",ImageCategory.INTERIOR, "20"),
    C0421("C0421","ランドリースペース", ImageCategory.INTERIOR,"21"),
    C0422("C0422","洗面化粧台", ImageCategory.INTERIOR,"22"),
    C0423("C0423","収納", ImageCategory.INTERIOR,"23"),
    C0424("C0424","発電・温水設備", ImageCategory.INTERIOR,"24"),
    C0425("C0425","冷暖房・空調設備", ImageCategory.INTERIOR,"25"),
    C0426("C0426","防犯設備", ImageCategory.INTERIOR,"26"),
    C0427("C0427","その他設備", ImageCategory.INTERIOR,"27"),
    C0501("C0501","公園",ImageCategory.ENVIRONMENT,"01"),
    C0502("C0502","高校・高専",ImageCategory.ENVIRONMENT,"02"),
    C0503("C0503","中学校" ,ImageCategory.ENVIRONMENT,"03"),
    C0504("C0504","小学校", ImageCategory.ENVIRONMENT,"04"),
    C0505("C0505","幼稚園・保育園",ImageCategory.ENVIRONMENT,"05"),
    C0506("C0506","スーパー",ImageCategory.ENVIRONMENT,"06"),
    C0507("C0507","周辺の街並み",ImageCategory.ENVIRONMENT,"07"),
    C0508("C0508","ショッピングセンター",ImageCategory.ENVIRONMENT,"08"),
    C0509("C0509","コンビニ",ImageCategory.ENVIRONMENT,"09"),
    C0510("C0510","ドラッグストア", ImageCategory.ENVIRONMENT,"10"),
    C0511("C0511","ホームセンター",ImageCategory.ENVIRONMENT,"11"),
    C0512("C0512","病院",ImageCategory.ENVIRONMENT,"12"),
    C0513("C0513","郵便局",ImageCategory.ENVIRONMENT,"13"),
    C0514("C0514","役所", ImageCategory.ENVIRONMENT,"14"),
    C0515("C0515","図書館",ImageCategory.ENVIRONMENT,"15"),
    C0516("C0516","銀行・ATM",ImageCategory.ENVIRONMENT,"16"),
    C0517("C0517","警察署・交番",ImageCategory.ENVIRONMENT,"17"),
    C0518("C0518","その他環境写真",ImageCategory.ENVIRONMENT,"18"),
    /**
     * The semicolon ends the constant list so that members can follow, and C8101 is the only OTHER
     * entry.
     */
    C8101("C8101","安心Ｒ住宅",ImageCategory.OTHER,"01");
    /**
     * Returns true only when argCode1 equals the category's code and argCode2 equals the subcode,
     * by exact string equality with no trimming or padding. Both arguments are needed because
     * subcodes repeat across categories: "01" alone belongs to C0101, C0201, C0301, C0401, C0501
     * and C8101. For example, C0203 matches (ROOMLAYOUT.code, "03") but not (APPEARANCE.code,
     * "03"), and "3" without the leading zero matches nothing.
     */
    fun matches(argCode1: String, argCode2: String): Boolean {
        return imageContentClass1Code.code == argCode1 && imageContentClass2Code == argCode2
    }
}
