/*
 * Maps a prefecture code string to a short, fixed list of station names for that region. The
 * lookup function checks the code against 47 patterns, "01" through "47", one at a time, and
 * returns the private list tied to the first pattern that matches. Each list is a property of this
 * object, built once when the object is initialized, and the same list instance is returned on
 * every call rather than a copy. A code that matches none of the patterns gets the Tokyo list.
 */
package app.search4

import app.util2.StringUtils

/**
 * 駅名インデックス - 都道府県コードから主要駅を取得
 */
object StationIndex {
    
    /**
     * 都道府県コードから主要駅リストを取得
     * 該当するコードがない場合は東京の駅リストを返す
     */
    fun getStations(pfCode: String): List<String> {
        // Branches are tried in order, and evaluation stops at the first StringUtils.matches call
        // that returns true, so if that helper ever accepts one code for more than one pattern,
        // the earlier line wins. Example: if matches accepts "27" only for the "27" pattern,
        // pfCode "27" fails the 26 earlier checks and yields osakaStations.
        return when {
            StringUtils.matches(pfCode, "01") -> hokkaidoStations
            StringUtils.matches(pfCode, "02") -> aomoriStations
            StringUtils.matches(pfCode, "03") -> iwateStations
            StringUtils.matches(pfCode, "04") -> miyagiStations
            StringUtils.matches(pfCode, "05") -> akitaStations
            StringUtils.matches(pfCode, "06") -> yamagataStations
            StringUtils.matches(pfCode, "07") -> fukushimaStations
            StringUtils.matches(pfCode, "08") -> ibarakiStations
            StringUtils.matches(pfCode, "09") -> tochigiStations
            StringUtils.matches(pfCode, "10") -> gunmaStations
            StringUtils.matches(pfCode, "11") -> saitamaStations
            StringUtils.matches(pfCode, "12") -> chibaStations
            // Code "13" returns the same list as the else branch, so a caller cannot tell an
            // explicit Tokyo code from an unmatched one by the result alone.
            StringUtils.matches(pfCode, "13") -> tokyoStations
            StringUtils.matches(pfCode, "14") -> kanagawaStations
            StringUtils.matches(pfCode, "15") -> niigataStations
            StringUtils.matches(pfCode, "16") -> toyamaStations
            StringUtils.matches(pfCode, "17") -> ishikawaStations
            StringUtils.matches(pfCode, "18") -> fukuiStations
            StringUtils.matches(pfCode, "19") -> yamanashiStations
            StringUtils.matches(pfCode, "20") -> naganoStations
            StringUtils.matches(pfCode, "21") -> gifuStations
            StringUtils.matches(pfCode, "22") -> shizuokaStations
            StringUtils.matches(pfCode, "23") -> aichiStations
            StringUtils.matches(pfCode, "24") -> mieStations
            StringUtils.matches(pfCode, "25") -> shigaStations
            StringUtils.matches(pfCode, "26") -> kyotoStations
            StringUtils.matches(pfCode, "27") -> osakaStations
            StringUtils.matches(pfCode, "28") -> hyogoStations
            StringUtils.matches(pfCode, "29") -> naraStations
            StringUtils.matches(pfCode, "30") -> wakayamaStations
            StringUtils.matches(pfCode, "31") -> tottoriStations
            StringUtils.matches(pfCode, "32") -> shimaneStations
            StringUtils.matches(pfCode, "33") -> okayamaStations
            StringUtils.matches(pfCode, "34") -> hiroshimaStations
            StringUtils.matches(pfCode, "35") -> yamaguchiStations
            StringUtils.matches(pfCode, "36") -> tokushimaStations
            StringUtils.matches(pfCode, "37") -> kagawaStations
            StringUtils.matches(pfCode, "38") -> ehimeStations
            StringUtils.matches(pfCode, "39") -> kochiStations
            StringUtils.matches(pfCode, "40") -> fukuokaStations
            StringUtils.matches(pfCode, "41") -> sagaStations
            StringUtils.matches(pfCode, "42") -> nagasakiStations
            StringUtils.matches(pfCode, "43") -> kumamotoStations
            StringUtils.matches(pfCode, "44") -> oitaStations
            StringUtils.matches(pfCode, "45") -> miyazakiStations
            StringUtils.matches(pfCode, "46") -> kagoshimaStations
            // If "47" also fails, any remaining input falls through to tokyoStations, whether it
            // is an empty string, an out-of-range value such as "48" or any other code that no
            // branch accepts.
            StringUtils.matches(pfCode, "47") -> okinawaStations
            else -> tokyoStations
        }
    }
    
    // 北海道
    private val hokkaidoStations = listOf("さっぽろ", "大通", "円山公園")
    
    // 本州 - 東北
    private val aomoriStations = listOf("青森", "本八戸", "八戸")
    /**
     * Each of the 47 lists holds exactly three names, and callers receive them in the order
     * written here.
     */
    private val iwateStations = listOf("水沢", "盛岡", "一ノ関")
    private val miyagiStations = listOf("仙台", "長町", "北四番丁")
    private val akitaStations = listOf("秋田", "土崎", "大曲")
    private val yamagataStations = listOf("山形", "北山形", "赤湯")
    private val fukushimaStations = listOf("郡山", "福島", "いわき")
    
    // 本州 - 関東
    private val ibarakiStations = listOf("つくば", "ひたち野うしく", "土浦")
    private val tochigiStations = listOf("宇都宮", "岡本", "雀宮")
    private val gunmaStations = listOf("高崎", "新前橋", "高崎問屋町")
    private val saitamaStations = listOf("浦和", "大宮", "南浦和")
    private val chibaStations = listOf("西船橋", "本八幡", "津田沼")
    /**
     * Editing this list also changes the fallback result for every unmatched code, not only for
     * "13".
     */
    private val tokyoStations = listOf("池袋", "荻窪", "三軒茶屋")
    private val kanagawaStations = listOf("横浜", "武蔵小杉", "溝の口")
    
    // 本州 - 甲信越
    private val niigataStations = listOf("新潟", "長岡", "寺尾")
    /**
     * Declarations are grouped by region rather than by code, so yamanashi ("19") sits beside
     * niigata ("15"). Position here has no effect on lookup, which depends only on the branch that
     * names each list.
     */
    private val yamanashiStations = listOf("甲府", "河口湖", "竜王")
    private val naganoStations = listOf("軽井沢", "長野", "松本")
    
    // 本州 - 北陸
    private val toyamaStations = listOf("富山駅北", "呉羽", "上本町")
    private val ishikawaStations = listOf("北鉄金沢", "新西金沢", "東金沢")
    private val fukuiStations = listOf("福井", "田原町", "福井口")
    
    // 本州 - 東海
    private val gifuStations = listOf("岐阜", "西岐阜", "大垣")
    private val shizuokaStations = listOf("静岡", "沼津", "草薙")
    private val aichiStations = listOf("近鉄名古屋", "金山", "鶴舞")
    
    // 本州 - 近畿
    private val mieStations = listOf("近鉄四日市", "津新町", "久居")
    private val shigaStations = listOf("南草津", "瀬田", "大津")
    private val kyotoStations = listOf("京都", "烏丸", "烏丸御池")
    private val osakaStations = listOf("西梅田", "新大阪", "天王寺")
    private val hyogoStations = listOf("西宮北口", "三宮", "武庫之荘")
    private val naraStations = listOf("大和西大寺", "鳥居前", "近鉄奈良")
    private val wakayamaStations = listOf("和歌山", "和歌山市", "宮前")
    
    // 本州 - 中国
    private val tottoriStations = listOf("鳥取", "湖山", "米子")
    private val shimaneStations = listOf("松江", "宍道", "電鉄出雲市")
    private val okayamaStations = listOf("岡山駅前", "北長瀬", "中庄")
    private val hiroshimaStations = listOf("広島駅", "横川駅", "新白島")
    private val yamaguchiStations = listOf("徳山", "新南陽", "新下関")
    
    // 四国
    private val tokushimaStations = listOf("徳島", "蔵本", "佐古")
    private val kagawaStations = listOf("高松築港", "瓦町", "栗林公園")
    private val ehimeStations = listOf("いよ立花", "衣山", "久米")
    private val kochiStations = listOf("高知駅前", "薊野", "土佐一宮")
    
    // 九州
    private val fukuokaStations = listOf("博多", "西新", "薬院")
    /**
     * listOf produces a read-only List, so callers cannot add or remove names through the returned
     * reference.
     */
    private val sagaStations = listOf("佐賀", "唐津", "鳥栖")
    private val nagasakiStations = listOf("長与", "浦上駅前", "長崎駅前")
    private val kumamotoStations = listOf("水前寺", "光の森", "熊本駅前")
    private val oitaStations = listOf("大分", "大在", "坂ノ市")
    private val miyazakiStations = listOf("宮崎", "佐土原", "宮崎神宮")
    private val kagoshimaStations = listOf("鹿児島中央駅前", "高見馬場", "荒田八幡")
    
    // 沖縄
    private val okinawaStations = listOf("小禄", "おもろまち", "壺川")
}
