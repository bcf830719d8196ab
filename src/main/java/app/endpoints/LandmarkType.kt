package app.endpoints

/**
 * Kinds of nearby landmarks shown on the map (LandmarkExpandableAdapter): the label and the genre
 * code prefix sent as gc to the place search, which a place's genre code starts with.
 */
enum class LandmarkType(val displayName: String, val customKey: String) {
    DRUGSTORE("ドラッグストア", "0203"),
    SHOPPING_MALL("ショッピングモール", "0202"),
    SUPERMARKET("スーパー", "0205002"),
    FOOD_STORE("コンビニ", "0205001"),
    PARKING_LOT("駐車場", "0801"),
    BICYCLE_PARKING_SPACE("駐輪場", "0802"),
    HOS_UNI("大学病院", "0402"),
    HOS_GEN("総合病院", "0401"),
    HOS_PET("動物病院", "0403"),
    INTERNAL_MEDICINE("内科", "0404"),
    PEDIATRICS("小児科", "0405"),
    PEDIATRIC_SURGERY("小児外科", "0406"),
    PEDIATRIC_DENTISTRY("小児歯科", "0407"),
    BANK("銀行", "0501"),
    YUCHO("ゆうちょ銀行・郵便局", "0502"),
    CREDIT_UNION("信用金庫", "0503"),
    WORKERS_CREDIT_UNION("労働金庫", "0504"),
    HOIKUEN("保育園", "0601"),
    YOUTIEN("幼稚園", "0602"),
    SCHOOL_CHILDCARE_CENTER("学童保育", "0603"),
    NURSERY("託児所", "0604"),
    CHILDRENS_HALL("児童館", "0605"),
    CLEANING("クリーニング", "0901"),
    COINLAUNDRY("コインランドリー", "0902"),
    RENTALVIDEO("レンタルビデオ", "0903"),
    SPORTSCLUB("スポーツクラブ", "0904"),
    HOTSPOT("公衆無線LAN", "0905"),
    INTERNET_CAFE("インターネットカフェ", "0906"),
    REFUGE("避難所", "0907"),
    KARAOKE("カラオケ", "1001"),
    NORMAL_CAFE("カフェ", "1002"),
    BEER("居酒屋", "1003"),
    RAMEN("ラーメン", "1004"),
    CURRY("カレー", "1005"),
    ROAST("焼肉", "1006"),
}
