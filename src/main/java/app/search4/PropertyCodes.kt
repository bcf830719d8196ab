/*
 * Holds fixed code tables for property listings and hands each one out through a getter. Most
 * tables map numeric code strings to Japanese display labels, several map condition and facility
 * codes to Android string-resource IDs, and the rest hold numeric factors, Boolean flags, weekday
 * names, a tag list and line colors. Each table is built once, when the object is first used:
 * apply fills a fresh HashMap or ArrayList, and Collections.unmodifiableMap or unmodifiableList
 * wraps it, and only the wrapper is kept. No getter takes arguments, so the only ordering that
 * matters is field initialization inside the object.
 */
package app.search4

import java.util.Calendar
import java.util.Collections
import jp.co.weltalin.android.realestate.R

/**
 * As a Kotlin object this is a single instance. Its property initializers run top to bottom on the
 * first access to any member, inside JVM class initialization, which runs once even when several
 * threads reach the object at the same moment. Reads of the finished tables need no further
 * locking.
 */
object PropertyCodes {

    /**
     * Construction-type labels keyed "1" through "11" plus "99". Keys are compared as exact
     * strings, so a padded or spaced code such as "01" or "1 " finds nothing. Any unlisted number,
     * such as "12", also makes get return null, so a caller showing the label must supply its own
     * fallback text.
     */
    private val STRUCTURE_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "鉄筋コンクリート")
        put("2", "鉄骨鉄筋コンクリート")
        put("3", "プレキャストコンクリート")
        put("4", "鉄筋ブロック")
        put("5", "鉄骨プレキャストコンクリート")
        put("6", "鉄骨")
        put("7", "重量鉄骨造")
        put("8", "軽量鉄骨")
        put("9", "ALC")
        put("10", "SRC造:RC造")
        put("11", "木造")
        put("99", "その他")
    })

    /**
     * Feature labels keyed by three-digit, zero-padded strings from "001" to "059". A code held as
     * the integer 1 must be formatted to "001", for example with "%03d".format(1), before lookup,
     * because "1" is not a key. The sequence has gaps: "021" and "022", "032" through "049", and
     * "052" and "053" are absent and return null.
     */
    private val FEATURE_CODES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("001", "ペット相談")
        put("002", "楽器相談")
        put("003", "女性限定")
        put("004", "法人契約限定")
        put("005", "法人契約希望")
        put("006", "出窓")
        put("007", "ロードヒーター")
        put("008", "駐車場2台分")
        put("009", "駐車場3台分")
        put("010", "風呂1坪以上")
        put("011", "二人入居可")
        put("012", "日当たり良好")
        put("013", "閑静な住宅街")
        put("014", "分譲タイプ")
        put("015", "外観タイル")
        put("016", "フリーレント")
        put("017", "事務所可")
        put("018", "管理人常駐")
        put("019", "管理人日勤")
        put("020", "管理人巡回")
        put("023", "バリアフリー")
        put("024", "メゾネット")
        put("025", "飲食店可")
        put("026", "飲食店不可")
        put("027", "二世帯向き")
        put("028", "リゾート向き")
        put("029", "分割可")
        put("030", "最上階")
        put("031", "高齢者相談")
        put("050", "男性限定")
        put("051", "学生限定")
        put("054", "セットバック要")
        put("055", "セットバック済み")
        put("056", "24時間換気システム")
        put("057", "24時間セキュリティー")
        put("058", "振り分け")
        put("059", "角部屋")
    })

    /**
     * Road-frontage labels keyed "1" through "7". Codes "2", "5" and "7" all carry labels that
     * begin with 二方 and differ only in what follows. Code that picks a code by matching label text
     * therefore has to compare the whole label, not its start.
     */
    private val ROAD_SIDE_COUNTS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "一方")
        put("2", "二方(角地）")
        put("3", "三方")
        put("4", "四方")
        put("5", "二方(両面)")
        put("6", "接道無し")
        put("7", "二方")
    })

    /**
     * Direction labels for "1" through "8" run clockwise from 北 in 45-degree steps, so code n sits
     * at (n - 1) × 45 degrees. For example, "1" is 0° (北), "4" is 135° (南東) and "7" is 270° (西).
     * There is no "0" or "9", so a bearing must be brought into that range before it can be looked
     * up here.
     */
    private val COMPASS_DIRECTIONS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "北")
        put("2", "北東")
        put("3", "東")
        put("4", "南東")
        put("5", "南")
        put("6", "南西")
        put("7", "西")
        put("8", "北西")
    })

    /**
     * Only two codes exist here; anything other than "1" or "2" returns null.
     */
    private val ROAD_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "公道")
        put("2", "私道")
    })

    /**
     * Lot-condition labels for "1" to "4". The label under "3" contains the text of the label
     * under "2", so a substring search over labels can match both.
     */
    private val BUILDING_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "更地")
        put("2", "古家あり")
        put("3", "古家あり更地渡し")
        put("4", "未造成")
    })

    /**
     * Land-use labels keyed by two-digit strings "01" through "20" with no gaps, so "1" without
     * its leading zero returns null. The label under "20" is the same text that FEATURE_CODES
     * holds under "028". Because identical labels appear under unrelated codes in different
     * tables, a label cannot be turned back into a code without knowing which table it came from.
     */
    private val LAND_USE_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("01", "住宅用地")
        put("02", "マンション用地")
        put("03", "ビル用地")
        put("04", "店舗用地")
        put("05", "工業用地")
        put("06", "配送センター")
        put("07", "営業所")
        put("08", "保養所")
        put("09", "事務所用地")
        put("10", "別荘用地")
        put("11", "倉庫用地")
        put("12", "資材置場用地")
        put("13", "家庭菜園用地")
        put("14", "アパート用地")
        put("15", "社宅社員寮")
        put("16", "病院診療所")
        put("17", "畑・農地")
        put("18", "事業用地")
        put("19", "駐車場用地")
        put("20", "リゾート向き")
    })

    /**
     * Land-category labels for "1" through "6", with "6" as the catch-all その他. The catch-all code
     * differs from table to table: STRUCTURE_TYPES and BUILDING_USAGES use "99", while
     * TENANT_TYPES and SEWAGE_TYPES use "9". A check for "other" must use the code of the table in
     * question.
     */
    private val LAND_CATEGORIES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "宅地")
        put("2", "田")
        put("3", "畑")
        put("4", "山林")
        put("5", "雑種地")
        put("6", "その他")
    })

    /**
     * Sale-format labels for "1" through "4"; any other code returns null.
     */
    private val SALE_FORMATS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "一室売")
        put("2", "一棟売")
        put("3", "一括売")
        put("4", "一区画売")
    })

    /**
     * Building-use labels keyed "01" through "08" plus "99". Like LAND_USE_TYPES, the keys are
     * padded to two digits. Unlike it, the keys jump from "08" straight to the catch-all, so "09"
     * through "98" are not keys.
     */
    private val BUILDING_USAGES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("01", "マンション")
        put("02", "アパート")
        put("03", "ビル")
        put("04", "寮・社宅")
        put("05", "店舗")
        put("06", "事務所")
        put("07", "倉庫")
        put("08", "工場")
        put("99", "その他")
    })

    /**
     * Three build-status codes, "1" to "3". OCCUPANCY_STATUSES below reuses "1" to "3" for
     * different states, so each code must be read from its own field and looked up in its own
     * table.
     */
    private val BUILD_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "新築")
        put("2", "未入居")
        put("3", "中古")
    })

    private val OCCUPANCY_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "居住中")
        put("2", "空家")
        put("3", "賃貸中")
        put("4", "未完成")
        put("5", "完成済み")
    })

    /**
     * Staffing labels for "1" to "5", where "4" is 無. The same 無 label sits under "1" in
     * AVAILABILITY_FLAGS, PRESENCE_FLAGS and RIGHT_TYPES, so a "none" value has no common code
     * across tables.
     */
    private val WORK_SHIFTS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "常勤")
        put("2", "日勤")
        put("3", "巡回")
        put("4", "無")
        put("5", "非常勤")
    })

    /**
     * Management-arrangement labels for "1" through "4". Code "1" carries 指定無し, the same text that
     * APPLICATION_STATUSES keeps under "4".
     */
    private val MANAGEMENT_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "指定無し")
        put("2", "自主管理")
        put("3", "一部委託")
        put("4", "全部委託")
    })

    /**
     * Two-state flag stored as "1" for 無 and "2" for 有, not as "0" and "1". A caller that turns
     * Boolean false into "0" gets null here, and one that turns true into "1" would show 無. The
     * mapping must be 1 for absent and 2 for present.
     */
    private val AVAILABILITY_FLAGS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "無")
        put("2", "有")
    })

    private val NEIGHBOR_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "空有")
        put("2", "空無")
        put("3", "近隣")
    })

    /**
     * Holds the same two entries as AVAILABILITY_FLAGS but is a separate instance. The two compare
     * equal with ==, since Map equality checks entries, but not with ===. Code may rely on their
     * contents matching but not on them being one object, and editing one table leaves the other
     * unchanged.
     */
    private val PRESENCE_FLAGS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "無")
        put("2", "有")
    })

    /**
     * Uses "0" and "1" instead of the "1"/"2" scheme of AVAILABILITY_FLAGS. Here "1" gives the
     * positive label 保有, while AVAILABILITY_FLAGS gives 無 for "1". A code value only has meaning
     * together with the table it belongs to.
     */
    private val OWNERSHIP_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("0", "未保有")
        put("1", "保有")
    })

    /**
     * Same "0"/"1" scheme as OWNERSHIP_STATUSES, with 未実施 under "0" and 実施済み under "1"; "2"
     * returns null.
     */
    private val IMPLEMENTATION_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("0", "未実施")
        put("1", "実施済み")
    })

    /**
     * Two codes. The label under "2" carries its extra note in full-width parentheses, and the
     * whole string, brackets included, is the stored text.
     */
    private val BORROWER_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "賃借人なし")
        put("2", "賃借人あり（オーナーチェンジ）")
    })

    private val RETURN_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "表面利回り")
        put("2", "想定利回り")
        put("3", "実質利回り")
    })

    /**
     * Unlike the bare 無/有 flag tables, each label here is a full phrase that names its fee, as in
     * 町会費：有. Code "1" is the only entry ending in 無, while "2", "3" and "4" each name a different
     * fee marked 有. Whether a fee exists therefore follows from the code being anything other than
     * "1", not from a separate flag.
     */
    private val COMMUNITY_FEES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "町会費など：無")
        put("2", "町会費：有")
        put("3", "町内会費：有")
        put("4", "自治会費：有")
    })

    /**
     * Code "1" is 無 and "2" through "6" name specific rights, so a check for the absence of any
     * right compares against "1".
     */
    private val RIGHT_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "無")
        put("2", "地役権")
        put("3", "通行地役権")
        put("4", "引水地役権")
        put("5", "眺望地役権")
        put("6", "通路賃借権")
    })

    /**
     * Tenant-use labels for "1" through "6", plus "9" as その他; "7" and "8" are not keys.
     */
    private val TENANT_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "店舗")
        put("2", "事務所")
        put("3", "倉庫")
        put("4", "工場")
        put("5", "診療所")
        put("6", "賃貸")
        put("9", "その他")
    })

    private val WATER_SUPPLY_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "公営")
        put("2", "私設")
        put("3", "井戸")
    })

    /**
     * Sewage labels for "1" to "3" and "9". As in TENANT_TYPES, the catch-all jumps to "9", so "4"
     * to "8" are not keys.
     */
    private val SEWAGE_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "本下水")
        put("2", "集中浄化槽")
        put("3", "個別浄化槽")
        put("9", "その他")
    })

    private val GAS_SUPPLY_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "都市ガス")
        put("2", "集中LPG")
        put("3", "個別LPG")
        put("4", "オール電化")
        put("5", "プロパンガス")
    })

    /**
     * Notice labels in which "1" is 不要 and "2" is 要. APPLICATION_STATUSES below puts 要 under "1"
     * and 不要 under "3", so the same code means opposite things in the two tables and must not be
     * compared across them.
     */
    private val NOTICE_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "不要")
        put("2", "要")
        put("3", "済")
    })

    private val APPLICATION_STATUSES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "要")
        put("2", "届出中")
        put("3", "不要")
        put("4", "指定無し")
        put("5", "確認済み")
    })

    /**
     * Development notes keyed "1" to "4", each value a whole sentence. The value under "4" repeats
     * the text under "3" and adds a further clause, so showing both would duplicate wording.
     */
    private val DEVELOPMENT_NOTES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "開発許可等による分譲地内")
        put("2", "都市計画法施行令36条1項3号ロ又はハに該当")
        put("3", "調整区域につき建築許可要")
        put("4", "調整区域につき建築許可要。建築主の許可要件あり")
    })

    /**
     * Building-permit notes keyed "1" through "13", each a full sentence. No key is padded: "10"
     * works but "010" does not, and "01" returns null. Several values are long, so a view that
     * shows them must wrap the text.
     */
    private val BUILDING_PERMIT_NOTES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "建築基準法43条但書許可要。事前相談による一次決済取得")
        put("2", "建築基準法43条但書許可要。一括（包括）許可同意基準に適合")
        put("3", "建築基準法43条但書許可要。")
        put("4", "再建築不可　43条但書の許可取得により再建築可")
        put("5", "建築基準法43条第2項第1号認定済※建築可能な建物は200平米以内の専用住宅に限られる")
        put("6", "建築基準法43条第2項第2号許可済")
        put("7", "再建築時、建築基準法43条2項第1号の認定要※建築可能な建物は200平米以内の専用住宅に限られる")
        put("8", "再建築時、建築基準法43条2項第2号の許可要（一括許可（包括）同意基準に適合）")
        put("9", "再建築時、建築基準法43条2項第2号の許可要（建築審査会の同意が必要）")
        put("10", "再建築不可")
        put("11", "建築時、建築基準法43条2項第1号の認定要※建築可能な建物は200平米以内の専用住宅に限られる")
        put("12", "建築時、建築基準法43条2項第2号の許可要（一括許可（包括）同意基準に適合）")
        put("13", "建築時、建築基準法43条2項第2号の許可要（建築審査会の同意が必要）")
    })

    private val BATH_HEATING_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "加温")
        put("2", "加水")
        put("3", "運び湯")
        put("4", "循環装置使用")
        put("5", "循環ろ過装置使用")
    })

    /**
     * Numeric factors, typed Int and keyed by Japanese field names rather than codes. 賃料 is 10000
     * and 価格 is 100000, so 8 times the 賃料 factor is 80000 and 8 times the 価格 factor is 800000. The
     * three area keys hold 1, which leaves a figure unchanged. An unknown name returns null, so
     * the Int? result must be checked before arithmetic. Because Int tops out at 2147483647, a
     * product such as 30000 × 100000 overflows unless it is done in Long.
     */
    private val UNIT_MULTIPLIERS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("賃料", 10000)
        put("価格", 100000)
        put("専有面積", 1)
        put("建物面積", 1)
        put("土地面積", 1)
    })

    /**
     * Ten filter keys in From/To pairs, each pair sharing one flag: the rent and p pairs are true,
     * and the ma, ba and la pairs are false. get returns Boolean?, so an unknown key yields null.
     * Comparing with == true treats that null as false, whereas !! would throw.
     */
    private val RANGE_FILTER_FLAGS: Map<String, Boolean> = Collections.unmodifiableMap(HashMap<String, Boolean>().apply {
        put("rentFrom", true); put("rentTo", true); put("pFrom", true); put("pTo", true)
        put("maTo", false); put("maFrom", false); put("baTo", false); put("baFrom", false); put("laTo", false); put("laFrom", false)
    })

    /**
     * Keys are the java.util.Calendar day constants, which run from SUNDAY = 1 to SATURDAY = 7.
     * The result of calendar.get(Calendar.DAY_OF_WEEK) can therefore be looked up directly: a
     * Monday gives 2, and so 月. A zero-based index, such as 0 for Sunday, would return null.
     */
    private val WEEKDAY_NAMES: Map<Int, String> = Collections.unmodifiableMap(HashMap<Int, String>().apply {
        put(Calendar.SUNDAY, "日")
        put(Calendar.MONDAY, "月")
        put(Calendar.TUESDAY, "火")
        put(Calendar.WEDNESDAY, "水")
        put(Calendar.THURSDAY, "木")
        put(Calendar.FRIDAY, "金")
        put(Calendar.SATURDAY, "土")
    })

    /**
     * Values are generated Android R.string IDs, not text, and must be resolved with
     * Context.getString or Resources.getString. Such IDs can change from one build to the next, so
     * only the code keys should be stored. This table has 16 keys; 15 of them also appear in
     * GENERAL_CONDITION_LABELS, and C0103 is the one that does not.
     */
    private val PRIMARY_CONDITION_LABELS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("A0201", R.string.condition_A0201)
        put("A0202", R.string.condition_A0202)
        put("A0203", R.string.condition_A0203)
        put("A0401", R.string.condition_A0401)
        put("A0402", R.string.condition_A0402)
        put("A0501", R.string.condition_A0501)
        put("B0101", R.string.condition_B0101)
        put("B0104", R.string.condition_B0104)
        put("B0201", R.string.condition_B0201)
        put("B0202", R.string.condition_B0202)
        put("B0401", R.string.condition_B0401)
        put("B0403", R.string.condition_B0403)
        put("B0604", R.string.condition_B0604)
        put("B0901", R.string.condition_B0901)
        put("B0801", R.string.condition_B0801)
        put("C0103", R.string.condition_C0103)
    })

    /**
     * Eight keys: the five from B0107 to B0111, plus C0103, C0104 and C0105. It matches
     * BROAD_CONDITION_LABELS without that table's A0101 to A0104 and with C0103 added. Each
     * condition table is a separate map, so adding a condition code to one does not add it to any
     * other.
     */
    private val SECONDARY_CONDITION_LABELS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("B0107", R.string.condition_B0107)
        put("B0108", R.string.condition_B0108)
        put("B0109", R.string.condition_B0109)
        put("B0110", R.string.condition_B0110)
        put("B0111", R.string.condition_B0111)
        put("C0103", R.string.condition_C0103)
        put("C0104", R.string.condition_C0104)
        put("C0105", R.string.condition_C0105)
    })

    /**
     * Sixteen keys that closely overlap EXTENDED_CONDITION_LABELS. This table has B0201 and B0202,
     * which that one lacks, and lacks A0207, B0703 and D0115, which that one has. A key shared by
     * several tables maps to the same resource ID in each; for example, A0201 maps to
     * R.string.condition_A0201.
     */
    private val TERTIARY_CONDITION_LABELS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("A0201", R.string.condition_A0201)
        put("A0202", R.string.condition_A0202)
        put("A0203", R.string.condition_A0203)
        put("A0206", R.string.condition_A0206)
        put("B0201", R.string.condition_B0201)
        put("B0202", R.string.condition_B0202)
        put("B0301", R.string.condition_B0301)
        put("B0305", R.string.condition_B0305)
        put("B0306", R.string.condition_B0306)
        put("B0307", R.string.condition_B0307)
        put("B0406", R.string.condition_B0406)
        put("B0502", R.string.condition_B0502)
        put("B0901", R.string.condition_B0901)
        put("B0801", R.string.condition_B0801)
        put("B0802", R.string.condition_B0802)
        put("C0103", R.string.condition_C0103)
    })

    /**
     * Facility resource IDs keyed by three-digit strings, drawn from the facilities_ resources
     * rather than the condition_ ones. The keys are put in no numeric order, which has no effect
     * on lookup. Seven of the twelve keys, such as "078", are not keys of FEATURE_CODES, so a code
     * found here need not resolve there.
     */
    private val FACILITY_LABEL_IDS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("023", R.string.facilities_023)
        put("014", R.string.facilities_014)
        put("078", R.string.facilities_078)
        put("086", R.string.facilities_086)
        put("027", R.string.facilities_027)
        put("096", R.string.facilities_096)
        put("036", R.string.facilities_036)
        put("081", R.string.facilities_081)
        put("039", R.string.facilities_039)
        put("016", R.string.facilities_016)
        put("018", R.string.facilities_018)
        put("060", R.string.facilities_060)
    })

    /**
     * Seventeen keys. D0115 appears in no other table, so code that resolves D0115 has to use this
     * one.
     */
    private val EXTENDED_CONDITION_LABELS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("A0201", R.string.condition_A0201)
        put("A0202", R.string.condition_A0202)
        put("A0203", R.string.condition_A0203)
        put("A0206", R.string.condition_A0206)
        put("A0207", R.string.condition_A0207)
        put("B0301", R.string.condition_B0301)
        put("B0305", R.string.condition_B0305)
        put("B0306", R.string.condition_B0306)
        put("B0307", R.string.condition_B0307)
        put("B0406", R.string.condition_B0406)
        put("B0502", R.string.condition_B0502)
        put("B0901", R.string.condition_B0901)
        put("B0703", R.string.condition_B0703)
        put("B0801", R.string.condition_B0801)
        put("B0802", R.string.condition_B0802)
        put("C0103", R.string.condition_C0103)
        put("D0115", R.string.condition_D0115)
    })

    /**
     * Twenty-eight keys. It holds every PRIMARY_CONDITION_LABELS key except C0103, and it is the
     * only table with A0301, A0302, A0303, A0405 and A0408. It has A0101, A0103 and A0104 but not
     * A0102, which BROAD_CONDITION_LABELS and DETAILED_CONDITION_LABELS both include.
     */
    private val GENERAL_CONDITION_LABELS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("A0101", R.string.condition_A0101)
        put("A0103", R.string.condition_A0103)
        put("A0104", R.string.condition_A0104)
        put("A0201", R.string.condition_A0201)
        put("A0202", R.string.condition_A0202)
        put("A0203", R.string.condition_A0203)
        put("A0301", R.string.condition_A0301)
        put("A0302", R.string.condition_A0302)
        put("A0303", R.string.condition_A0303)
        put("A0401", R.string.condition_A0401)
        put("A0402", R.string.condition_A0402)
        put("A0405", R.string.condition_A0405)
        put("A0408", R.string.condition_A0408)
        put("A0501", R.string.condition_A0501)
        put("B0101", R.string.condition_B0101)
        put("B0104", R.string.condition_B0104)
        put("B0201", R.string.condition_B0201)
        put("B0202", R.string.condition_B0202)
        put("B0302", R.string.condition_B0302)
        put("B0401", R.string.condition_B0401)
        put("B0403", R.string.condition_B0403)
        put("B0501", R.string.condition_B0501)
        put("B0601", R.string.condition_B0601)
        put("B0602", R.string.condition_B0602)
        put("B0604", R.string.condition_B0604)
        put("B0605", R.string.condition_B0605)
        put("B0801", R.string.condition_B0801)
        put("B0901", R.string.condition_B0901)
    })

    /**
     * Eleven keys: A0101 to A0104, B0107 to B0111, C0104 and C0105. Every one of them is also a
     * key of DETAILED_CONDITION_LABELS except B0111, C0104 and C0105.
     */
    private val BROAD_CONDITION_LABELS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("A0101", R.string.condition_A0101)
        put("A0102", R.string.condition_A0102)
        put("A0103", R.string.condition_A0103)
        put("A0104", R.string.condition_A0104)
        put("B0107", R.string.condition_B0107)
        put("B0108", R.string.condition_B0108)
        put("B0109", R.string.condition_B0109)
        put("B0110", R.string.condition_B0110)
        put("B0111", R.string.condition_B0111)
        put("C0104", R.string.condition_C0104)
        put("C0105", R.string.condition_C0105)
    })

    /**
     * Thirty-four keys, the most of any condition table. It holds no key beginning with C or D,
     * and it lacks codes such as A0301, B0111 and B0401 that other tables hold.
     */
    private val DETAILED_CONDITION_LABELS: Map<String, Int> = Collections.unmodifiableMap(HashMap<String, Int>().apply {
        put("A0101", R.string.condition_A0101)
        put("A0102", R.string.condition_A0102)
        put("A0103", R.string.condition_A0103)
        put("A0104", R.string.condition_A0104)
        put("A0201", R.string.condition_A0201)
        put("A0202", R.string.condition_A0202)
        put("A0203", R.string.condition_A0203)
        put("A0206", R.string.condition_A0206)
        put("A0207", R.string.condition_A0207)
        put("B0107", R.string.condition_B0107)
        put("B0108", R.string.condition_B0108)
        put("B0109", R.string.condition_B0109)
        put("B0110", R.string.condition_B0110)
        put("B0201", R.string.condition_B0201)
        put("B0202", R.string.condition_B0202)
        put("B0301", R.string.condition_B0301)
        put("B0302", R.string.condition_B0302)
        put("B0304", R.string.condition_B0304)
        put("B0305", R.string.condition_B0305)
        put("B0306", R.string.condition_B0306)
        put("B0307", R.string.condition_B0307)
        put("B0313", R.string.condition_B0313)
        put("B0402", R.string.condition_B0402)
        put("B0404", R.string.condition_B0404)
        put("B0406", R.string.condition_B0406)
        put("B0501", R.string.condition_B0501)
        put("B0502", R.string.condition_B0502)
        put("B0601", R.string.condition_B0601)
        put("B0602", R.string.condition_B0602)
        put("B0605", R.string.condition_B0605)
        put("B0703", R.string.condition_B0703)
        put("B0801", R.string.condition_B0801)
        put("B0802", R.string.condition_B0802)
        put("B0901", R.string.condition_B0901)
    })

    /**
     * Not a new map but a second name for DETAILED_CONDITION_LABELS. Both fields refer to one
     * instance, so it has exactly those 34 keys and returns null for, for example, C0103 or D0115.
     * It must stay below DETAILED_CONDITION_LABELS, because initializers run top to bottom and the
     * field it reads has to be assigned first.
     */
    private val ALL_CONDITION_LABELS: Map<String, Int> = DETAILED_CONDITION_LABELS

    /**
     * Floor-plan labels keyed "1" to "14", with "14" covering 5K and above. The keys are strings,
     * so sorting them as text puts "10" right after "1" and before "2". To list plans in key
     * order, use entries.sortedBy { it.key.toInt() }, because HashMap iteration follows hashing,
     * not the order of the put calls.
     */
    private val FLOOR_PLAN_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "ワンルーム")
        put("2", "1K")
        put("3", "1DK")
        put("4", "1LDK")
        put("5", "2K")
        put("6", "2DK")
        put("7", "2LDK")
        put("8", "3K")
        put("9", "3DK")
        put("10", "3LDK")
        put("11", "4K")
        put("12", "4DK")
        put("13", "4LDK")
        put("14", "5K以上")
    })

    /**
     * Three model labels keyed "10", "11" and "51"; there are no keys between "11" and "51".
     */
    private val EQUIPMENT_MODELS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("10", "ES-Lite(いい生活)")
        put("11", "ES-V2(いい生活)")
        put("51", "ES-CV(クラシファイド)")
    })

    private val PROPERTY_TYPES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1", "マンション")
        put("2", "戸建")
        put("3", "アパート")
    })

    /**
     * Groups the FLOOR_PLAN_TYPES codes into coarser buckets: "1" gives "1"; "2" and "3" give "2";
     * "4" to "6" give "3"; "7" to "9" give "4"; and "10" to "14" give "5". For example,
     * FLOOR_PLAN_TYPES "7" (2LDK) lands in bucket "4". Code "0", which FLOOR_PLAN_TYPES lacks,
     * maps to an empty string here. A caller therefore gets "" for "0" but null for any code
     * outside "0" to "14".
     */
    private val ROOM_COUNT_CATEGORIES: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("0", "")
        put("1", "1"); put("2", "2"); put("3", "2")
        put("4", "3"); put("5", "3"); put("6", "3")
        put("7", "4"); put("8", "4"); put("9", "4")
        put("10", "5"); put("11", "5"); put("12", "5"); put("13", "5"); put("14", "5")
    })

    /**
     * Fixed tag texts held in a List rather than a Map. Unlike the tables above, they keep their
     * insertion order, so indexes 0 to 6 stay stable. Matching is by exact string, so a variant
     * spelling, or a full-width colon in place of the one in 更新料:なし, will not match.
     */
    private val FEATURE_TAGS: List<String> = Collections.unmodifiableList(ArrayList<String>().apply {
        add("2世帯住宅")
        add("シェアハウス")
        add("デザイナーズ")
        add("リノベーション")
        add("保証人不要")
        add("更新料:なし")
        add("海が見える")
    })

    /**
     * Line colors stored as "#RRGGBB" strings keyed by four-digit codes, in the form that
     * android.graphics.Color.parseColor accepts. The put calls are not in key order, and many
     * codes share "#A8A39D". Before adding an entry, search for its key, because put silently
     * replaces an earlier value for the same key and the later line wins. A code missing here
     * returns null, so a caller needs its own default color.
     */
    private val RAIL_LINE_COLORS: Map<String, String> = Collections.unmodifiableMap(HashMap<String, String>().apply {
        put("1051", "#ED1C23")
        put("1055", "#00A54F")
        put("1056", "#0072BC")
        put("1057", "#8CC63E")
        put("1061", "#0072BC")
        put("1063", "#A8A39D")
        put("1065", "#A8A39D")
        put("1067", "#8CC63E")
        put("1068", "#AA5EA6")
        put("1072", "#954A35")
        put("1076", "#F7931D")
        put("1077", "#EF59A1")
        put("2101", "#008000")
        put("2102", "#0000FF")
        put("2103", "#008000")
        put("2104", "#00B48D")
        put("2105", "#F79123")
        put("2106", "#00BFFF")
        put("2107", "#0F5474")
        put("2108", "#FFFF00")
        put("2110", "#007AC0")
        put("2112", "#008000")
        put("2113", "#008000")
        put("2115", "#77DD00")
        put("2116", "#00AAEE")
        put("2117", "#FF99CC")
        put("2118", "#6600CC")
        put("2119", "#FFA500")
        put("2120", "#9966FF")
        put("2121", "#3399FF")
        put("2122", "#CC00CC")
        put("2124", "#A52A2A")
        put("2126", "#FF0000")
        put("2127", "#FF0000")
        put("2128", "#9ACD32")
        put("2129", "#6600CC")
        put("2130", "#993900")
        put("2131", "#0000FF")
        put("2133", "#888888")
        put("2134", "#008000")
        put("2141", "#FF9900")
        put("2142", "#9370DB")
        put("2144", "#87CEEB")
        put("2145", "#008000")
        put("2146", "#0000FF")
        put("2148", "#87CEEB")
        put("2149", "#75C8FF")
        put("2150", "#FF99CC")
        put("2151", "#00AAEE")
        put("2152", "#9ACD32")
        put("2153", "#008000")
        put("2154", "#6600CC")
        put("2159", "#E21F26")
        put("2160", "#E21F26")
        put("2161", "#FFC500")
        put("2162", "#DC4534")
        put("2163", "#00B2E5")
        put("2164", "#C9252F")
        put("2166", "#4CBA6C")
        put("2167", "#CC6633")
        put("2168", "#00B5AD")
        put("2169", "#F15F2B")
        put("2171", "#F68B1E")
        put("2172", "#99CC00")
        put("2174", "#FFD600")
        put("2175", "#FFFF00")
        put("2176", "#FF4500")
        put("2177", "#9ACD32")
        put("2178", "#9ACD32")
        put("2179", "#000080")
        put("2180", "#2BA19C")
        put("2184", "#F15A22")
        put("2185", "#F15A22")
        put("2186", "#F15A22")
        put("2187", "#A8A39D")
        put("2188", "#008000")
        put("2189", "#FFA500")
        put("2190", "#9370DB")
        put("2196", "#00BAE8")
        put("2197", "#00B261")
        put("2198", "#008000")
        put("2199", "#FFD400")
        put("2401", "#F68B1E")
        put("4171", "#F68B1E")
        put("4181", "#783D3A")
        put("4182", "#FF6600")
        put("4183", "#FF6600")
        put("4184", "#1625B4")
        put("4408", "#FF000B")
        put("4418", "#FA6000")
        put("4422", "#FF5B07")
        put("4426", "#009933")
        put("4431", "#F80407")
        put("4432", "#FF4406")
        put("4433", "#FF6604")
        put("6050", "#A8A39D")
        put("6171", "#F68B1E")
        put("6190", "#9370DB")
        put("6191", "#0072BC")
        put("6411", "#0072BC")
        put("6412", "#A8A39D")
        put("6413", "#A8A39D")
        put("6415", "#A8A39D")
        put("6416", "#A8A39D")
        put("6418", "#A8A39D")
        put("6426", "#009933")
        put("6431", "#F80407")
        put("6602", "#00ACD1")
        put("6603", "#FF0000")
        put("6604", "#FF0000")
        put("6605", "#FFCC00")
        put("6611", "#009966")
        put("6612", "#3CB371")
        put("6613", "#A52A2A")
        put("6614", "#800080")
        put("6615", "#FFCC00")
        put("6616", "#FF69B4")
        put("6617", "#FFA500")
        put("6618", "#3333CC")
        put("6619", "#FF4500")
        put("6620", "#00CED1")
        put("6621", "#FF1493")
        put("6622", "#33C033")
        put("6623", "#A020F0")
        put("6624", "#008056")
        put("6626", "#FF6600")
        put("6627", "#990066")
        put("6628", "#666699")
        put("6629", "#CC0066")
        put("6631", "#9370DB")
        put("6632", "#FF8E1F")
        put("6634", "#000080")
        put("6636", "#A8A39D")
        put("6637", "#A8A39D")
        put("6639", "#A8A39D")
        put("6641", "#FF6107")
        put("6643", "#A52A2A")
        put("6644", "#B31C31")
        put("6645", "#9ACD32")
        put("6646", "#F79FBA")
        put("6647", "#FF6600")
        put("6648", "#0000FF")
        put("6649", "#FF00FF")
        put("6650", "#333399")
        put("6810", "#3333CC")
        put("8801", "#98A9D6")
        put("8802", "#FF9900")
        put("8803", "#339966")
        put("8804", "#99CC00")
        put("8805", "#993366")
        put("8806", "#008080")
        put("8807", "#00FFFF")
        put("8808", "#E25885")
        put("8810", "#E25885")
        put("9611", "#A8A39D")
        put("9901", "#A8A39D")
        put("9902", "#A8A39D")
        put("9903", "#A8A39D")
        put("9904", "#A8A39D")
        put("9905", "#A8A39D")
        put("9908", "#A8A39D")
        put("9911", "#A8A39D")
        put("9913", "#A8A39D")
        put("9914", "#A8A39D")
        put("9915", "#A8A39D")
        put("9917", "#A8A39D")
        put("9921", "#A8A39D")
        put("9922", "#A8A39D")
        put("9926", "#A8A39D")
        put("9927", "#A8A39D")
        put("9930", "#A8A39D")
        put("9931", "#A8A39D")
        put("9936", "#A8A39D")
        put("9940", "#A8A39D")
        put("9942", "#A8A39D")
        put("1011", "#2CB431")
        put("2002", "#009900")
        put("2003", "#009900")
        put("2004", "#F15A22")
        put("2005", "#FF1493")
        put("2006", "#009900")
        put("4001", "#0000FF")
        put("6001", "#0000FF")
        put("6006", "#009900")
        put("9031", "#FF0000")
        put("1082", "#008000")
        put("1083", "#F39800")
        put("1085", "#90D7EC")
        put("2217", "#009900")
        put("2218", "#90D7EC")
        put("2341", "#F7931D")
        put("2342", "#E60012")
        put("2343", "#E60012")
        put("2344", "#89A1AD")
        put("2345", "#00A7DB")
        put("2346", "#009933")
        put("2347", "#C5C544")
        put("2348", "#A757A8")
        put("2349", "#00ADA9")
        put("2350", "#BB6633")
        put("2351", "#E85298")
        put("2352", "#0079C2")
        put("2353", "#6CBB5A")
        put("2358", "#B6007A")
        put("2371", "#006BF0")
        put("2374", "#40CC40")
        put("4481", "#FFCC00")
        put("4482", "#9B74C1")
        put("4483", "#04ACDD")
        put("4484", "#FF0000")
        put("4486", "#FF66C4")
        put("4487", "#9B74C1")
        put("6591", "#66CC99")
        put("6592", "#FF6600")
        put("6698", "#339966")
        put("6699", "#FF6600")
        put("6701", "#FF0000")
        put("6702", "#800080")
        put("6703", "#0000FF")
        put("6704", "#008000")
        put("6705", "#FF00FF")
        put("6706", "#993300")
        put("6733", "#01AF98")
        put("6737", "#0388C0")
        put("9966", "#FFA500")
        put("9967", "#00BFFF")
        put("9968", "#228B22")
        put("1084", "#A8A39D")
        put("1093", "#A8A39D")
        put("1094", "#A8A39D")
        put("1095", "#A8A39D")
        put("2109", "#5B1411")
        put("2111", "#2E5619")
        put("2114", "#16902D")
        put("2132", "#A8A39D")
        put("2143", "#A8A39D")
        put("2147", "#A8A39D")
        put("2155", "#A8A39D")
        put("2156", "#A8A39D")
        put("2165", "#FEE314")
        put("2192", "#A8A39D")
        put("2193", "#A8A39D")
        put("2194", "#003399")
        put("2195", "#00FFFF")
        put("2201", "#FFA500")
        put("2202", "#FFA500")
        put("2203", "#FFA500")
        put("2209", "#FF0000")
        put("2210", "#0000FF")
        put("2211", "#A8A39D")
        put("2213", "#A8A39D")
        put("2219", "#2A5CAA")
        put("2221", "#A8A39D")
        put("2224", "#A8A39D")
        put("2225", "#A8A39D")
        put("2231", "#FE1500")
        put("2232", "#FE1500")
        put("2235", "#CC2223")
        put("2236", "#F79B00")
        put("2238", "#F00209")
        put("2239", "#F35F50")
        put("2240", "#2843BA")
        put("2241", "#265FAE")
        put("2242", "#9BE2D0")
        put("2243", "#0C65AA")
        put("2244", "#FFFF00")
        put("2245", "#567D52")
        put("2246", "#00020C")
        put("2250", "#FF6600")
        put("2251", "#3366FF")
        put("2252", "#3366FF")
        put("2253", "#A8A39D")
        put("2254", "#3366FF")
        put("2255", "#3366FF")
        put("2256", "#F05AA0")
        put("2257", "#3333FF")
        put("2259", "#30B474")
        put("2260", "#33CC33")
        put("2261", "#F08300")
        put("2262", "#F08300")
        put("2263", "#F08300")
        put("2264", "#F08300")
        put("2265", "#F08300")
        put("2266", "#F08300")
        put("2267", "#F08300")
        put("2268", "#F08300")
        put("2269", "#F08300")
        put("2270", "#F08300")
        put("2271", "#F08300")
        put("2275", "#006633")
        put("2281", "#F17900")
        put("2282", "#F17900")
        put("2283", "#9370DB")
        put("2284", "#00A6C0")
        put("2285", "#00BB00")
        put("2286", "#FFA500")
        put("2287", "#F17900")
        put("2288", "#00A6C0")
        put("2289", "#F17900")
        put("2290", "#FF69B4")
        put("2301", "#DD3377")
        put("2302", "#DD3377")
        put("2303", "#DD3377")
        put("2304", "#DD3377")
        put("2311", "#2266BB")
        put("2312", "#2266BB")
        put("2313", "#2266BB")
        put("2321", "#DA0442")
        put("2322", "#AE0378")
        put("2323", "#F18C43")
        put("2324", "#20A288")
        put("2325", "#EE86A7")
        put("2326", "#FCC70D")
        put("2327", "#009CD2")
        put("2328", "#0068B7")
        put("2331", "#00CCFF")
        put("2332", "#00CCFF")
        put("2333", "#00CCFF")
        put("2334", "#00CCFF")
        put("2335", "#00CCFF")
        put("2354", "#6CA783")
        put("2355", "#003686")
        put("2357", "#27404E")
        put("2359", "#FF69B4")
        put("2361", "#0C1E56")
        put("2362", "#0C1E56")
        put("2372", "#3087D6")
        put("2373", "#09357F")
        put("2381", "#09872B")
        put("2382", "#FF000D")
        put("2383", "#EF4A00")
        put("2384", "#EF4A00")
        put("2386", "#141CFF")
        put("2391", "#3492D3")
        put("2393", "#FE0100")
        put("2394", "#00B48D")
        put("2395", "#66CC00")
        put("2398", "#FF6633")
        put("2399", "#395DAA")
        put("2400", "#F6C6BE")
        put("4392", "#3492D3")
        put("4406", "#FF6600")
        put("4407", "#072F8C")
        put("4419", "#164ABC")
        put("4427", "#FF0000")
        put("4437", "#FF7A00")
        put("4438", "#504192")
        put("4441", "#FF3700")
        put("4442", "#DDDDDD")
        put("4443", "#FF0000")
        put("4444", "#FF0000")
        put("4445", "#FF0000")
        put("4446", "#F50412")
        put("4447", "#F50412")
        put("4450", "#00FFFF")
        put("4451", "#FF0000")
        put("4452", "#FF0000")
        put("4453", "#339999")
        put("4454", "#000066")
        put("4455", "#339999")
        put("4456", "#00FF00")
        put("4457", "#0033FF")
        put("4458", "#0033FF")
        put("4459", "#33FFFF")
        put("4460", "#33FFFF")
        put("4461", "#FF9933")
        put("4462", "#FF9933")
        put("4463", "#CC6633")
        put("4464", "#006633")
        put("4465", "#006633")
        put("4466", "#006633")
        put("4468", "#FFCCFF")
        put("4473", "#990099")
        put("4474", "#0033FF")
        put("4491", "#37A6FF")
        put("4494", "#FF5702")
        put("4496", "#FF0000")
        put("4536", "#FFD603")
        put("4537", "#FFD603")
        put("4538", "#29D656")
        put("4542", "#00B1BB")
        put("4543", "#1B3DB0")
        put("4547", "#1B3DB0")
        put("4549", "#1B3DB0")
        put("6420", "#A8A39D")
        put("6421", "#A8A39D")
        put("6423", "#A8A39D")
        put("6424", "#A8A39D")
        put("6501", "#A8A39D")
        put("6502", "#A8A39D")
        put("6503", "#A8A39D")
        put("6504", "#A8A39D")
        put("6505", "#A8A39D")
        put("6506", "#A8A39D")
        put("6507", "#A8A39D")
        put("6508", "#A8A39D")
        put("6511", "#A8A39D")
        put("6512", "#A8A39D")
        put("6521", "#A8A39D")
        put("6522", "#A8A39D")
        put("6523", "#A8A39D")
        put("6541", "#2E89D9")
        put("6551", "#C22047")
        put("6552", "#E7A61A")
        put("6553", "#E7A61A")
        put("6554", "#E7A61A")
        put("6555", "#008446")
        put("6556", "#008446")
        put("6557", "#008446")
        put("6558", "#008446")
        put("6559", "#008446")
        put("6560", "#E7A61A")
        put("6561", "#A8A39D")
        put("6562", "#E7A61A")
        put("6563", "#65C03A")
        put("6564", "#B1865B")
        put("6565", "#B1865B")
        put("6570", "#FF0000")
        put("6571", "#0070C0")
        put("6572", "#FF0000")
        put("6573", "#00B050")
        put("6581", "#CC0033")
        put("6582", "#6666CC")
        put("6586", "#007F00")
        put("6596", "#E95377")
        put("6625", "#A8A39D")
        put("6635", "#A8A39D")
        put("6642", "#00A779")
        put("6651", "#66CC33")
        put("6652", "#66CC33")
        put("6653", "#66CC33")
        put("6654", "#FFCC00")
        put("6655", "#009933")
        put("6656", "#66CC33")
        put("6657", "#01185D")
        put("6658", "#66CC33")
        put("6661", "#33CC00")
        put("6662", "#33CC00")
        put("6663", "#33CC00")
        put("6664", "#0000FF")
        put("6665", "#0000FF")
        put("6666", "#0000FF")
        put("6667", "#0000FF")
        put("6668", "#FF00CC")
        put("6669", "#FF00CC")
        put("6671", "#00AFFF")
        put("6672", "#00AFFF")
        put("6673", "#00AFFF")
        put("6676", "#FFDB55")
        put("6681", "#3366CC")
        put("6683", "#3366CC")
        put("6684", "#3366CC")
        put("6685", "#3366CC")
        put("6686", "#009900")
        put("6687", "#3366CC")
        put("6689", "#005B00")
        put("6690", "#FF5B01")
        put("6691", "#996699")
        put("6692", "#009900")
        put("6693", "#02871A")
        put("6707", "#00CCFF")
        put("6709", "#023893")
        put("6710", "#023893")
        put("6711", "#0D0B6E")
        put("6712", "#0099FF")
        put("6713", "#B2E2FA")
        put("6716", "#018B0E")
        put("6717", "#DC143C")
        put("6721", "#E70012")
        put("6722", "#168F2E")
        put("6723", "#1C449B")
        put("6724", "#168F2E")
        put("6726", "#E20013")
        put("6727", "#E20013")
        put("6731", "#00AFFF")
        put("6732", "#EA6DA5")
        put("6734", "#07502B")
        put("6735", "#9A3300")
        put("6736", "#07502B")
        put("6741", "#F30407")
        put("6745", "#A8A39D")
        put("6746", "#A8A39D")
        put("6748", "#A8A39D")
        put("6749", "#0000AD")
        put("6750", "#A8A39D")
        put("6751", "#A8A39D")
        put("6752", "#A8A39D")
        put("6753", "#A8A39D")
        put("6754", "#A8A39D")
        put("6755", "#A8A39D")
        put("6756", "#A8A39D")
        put("6757", "#A8A39D")
        put("6761", "#A8A39D")
        put("6762", "#A8A39D")
        put("6765", "#A8A39D")
        put("6774", "#A8A39D")
        put("6791", "#A9CD36")
        put("6792", "#3071B7")
        put("6793", "#E95504")
        put("8809", "#A8A39D")
        put("8821", "#FFD700")
        put("8822", "#009999")
        put("8823", "#FF3366")
        put("8824", "#A8A39D")
        put("8825", "#A8A39D")
        put("8826", "#A8A39D")
        put("8827", "#A8A39D")
        put("8828", "#A8A39D")
        put("8829", "#A8A39D")
        put("8830", "#A8A39D")
        put("8831", "#A8A39D")
        put("8832", "#A8A39D")
        put("8833", "#A8A39D")
        put("8834", "#A8A39D")
        put("9909", "#A8A39D")
        put("9916", "#A8A39D")
        put("9941", "#A8A39D")
        put("9951", "#A8A39D")
        put("9952", "#A8A39D")
        put("9953", "#A8A39D")
        put("9954", "#A8A39D")
        put("9961", "#A8A39D")
        put("9962", "#A8A39D")
        put("9963", "#A8A39D")
        put("9971", "#A8A39D")
        put("9976", "#A8A39D")
        put("9977", "#A8A39D")
        put("9978", "#A8A39D")
        put("9979", "#A8A39D")
        put("9981", "#A8A39D")
        put("9982", "#A8A39D")
        put("9983", "#A8A39D")
        put("9986", "#A8A39D")
        put("9987", "#A8A39D")
        put("9991", "#A8A39D")
        put("9992", "#A8A39D")
        put("9993", "#A8A39D")
        put("9997", "#E70F3F")
    })

    /**
     * Each getter returns the stored read-only wrapper itself, so repeated calls give the
     * identical object. A caller that needs to change a table must copy it first, for example with
     * toMutableMap(). Casting the result to MutableMap and calling put throws
     * UnsupportedOperationException.
     */
    fun getStructureTypes(): Map<String, String> = STRUCTURE_TYPES
    fun getFeatureCodes(): Map<String, String> = FEATURE_CODES
    fun getRoadSideCounts(): Map<String, String> = ROAD_SIDE_COUNTS
    fun getCompassDirections(): Map<String, String> = COMPASS_DIRECTIONS
    fun getRoadTypes(): Map<String, String> = ROAD_TYPES
    fun getBuildingStatuses(): Map<String, String> = BUILDING_STATUSES
    fun getLandUseTypes(): Map<String, String> = LAND_USE_TYPES
    fun getLandCategories(): Map<String, String> = LAND_CATEGORIES
    fun getSaleFormats(): Map<String, String> = SALE_FORMATS
    fun getBuildingUsages(): Map<String, String> = BUILDING_USAGES
    fun getBuildStatuses(): Map<String, String> = BUILD_STATUSES
    fun getOccupancyStatuses(): Map<String, String> = OCCUPANCY_STATUSES
    fun getWorkShifts(): Map<String, String> = WORK_SHIFTS
    fun getManagementTypes(): Map<String, String> = MANAGEMENT_TYPES
    fun getAvailabilityFlags(): Map<String, String> = AVAILABILITY_FLAGS
    fun getNeighborStatuses(): Map<String, String> = NEIGHBOR_STATUSES
    fun getPresenceFlags(): Map<String, String> = PRESENCE_FLAGS
    fun getOwnershipStatuses(): Map<String, String> = OWNERSHIP_STATUSES
    fun getImplementationStatuses(): Map<String, String> = IMPLEMENTATION_STATUSES
    fun getBorrowerTypes(): Map<String, String> = BORROWER_TYPES
    fun getReturnTypes(): Map<String, String> = RETURN_TYPES
    fun getCommunityFees(): Map<String, String> = COMMUNITY_FEES
    fun getRightTypes(): Map<String, String> = RIGHT_TYPES
    fun getTenantTypes(): Map<String, String> = TENANT_TYPES
    fun getWaterSupplyTypes(): Map<String, String> = WATER_SUPPLY_TYPES
    fun getSewageTypes(): Map<String, String> = SEWAGE_TYPES
    fun getGasSupplyTypes(): Map<String, String> = GAS_SUPPLY_TYPES
    fun getNoticeStatuses(): Map<String, String> = NOTICE_STATUSES
    fun getApplicationStatuses(): Map<String, String> = APPLICATION_STATUSES
    fun getDevelopmentNotes(): Map<String, String> = DEVELOPMENT_NOTES
    fun getBuildingPermitNotes(): Map<String, String> = BUILDING_PERMIT_NOTES
    fun getBathHeatingTypes(): Map<String, String> = BATH_HEATING_TYPES
    fun getUnitMultipliers(): Map<String, Int> = UNIT_MULTIPLIERS
    fun getRangeFilterFlags(): Map<String, Boolean> = RANGE_FILTER_FLAGS
    /**
     * The only getter keyed by Int rather than String, matching the Calendar constants the table
     * was filled with.
     */
    fun getWeekdayNames(): Map<Int, String> = WEEKDAY_NAMES
    fun getPrimaryConditionLabels(): Map<String, Int> = PRIMARY_CONDITION_LABELS
    fun getSecondaryConditionLabels(): Map<String, Int> = SECONDARY_CONDITION_LABELS
    fun getTertiaryConditionLabels(): Map<String, Int> = TERTIARY_CONDITION_LABELS
    fun getFacilityLabelIds(): Map<String, Int> = FACILITY_LABEL_IDS
    fun getExtendedConditionLabels(): Map<String, Int> = EXTENDED_CONDITION_LABELS
    fun getGeneralConditionLabels(): Map<String, Int> = GENERAL_CONDITION_LABELS
    fun getBroadConditionLabels(): Map<String, Int> = BROAD_CONDITION_LABELS
    fun getDetailedConditionLabels(): Map<String, Int> = DETAILED_CONDITION_LABELS
    /**
     * Returns the very instance that getDetailedConditionLabels returns, so the results of the two
     * calls are === to each other.
     */
    fun getAllConditionLabels(): Map<String, Int> = ALL_CONDITION_LABELS
    fun getFloorPlanTypes(): Map<String, String> = FLOOR_PLAN_TYPES
    fun getEquipmentModels(): Map<String, String> = EQUIPMENT_MODELS
    fun getPropertyTypes(): Map<String, String> = PROPERTY_TYPES
    /**
     * Shares keys "1" to "14" with getFloorPlanTypes(), so one floor-plan code can be looked up in
     * both.
     */
    fun getRoomCountCategories(): Map<String, String> = ROOM_COUNT_CATEGORIES
    fun getFeatureTags(): List<String> = FEATURE_TAGS
    /**
     * The largest table here. Lookup is by hash, so its size does not slow get.
     */
    fun getRailLineColors(): Map<String, String> = RAIL_LINE_COLORS
}
