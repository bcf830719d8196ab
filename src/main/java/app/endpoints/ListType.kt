/*
 * List kinds with a public string code and a private Japanese name.
 */
package app.endpoints

enum class ListType(val code: String, private val listName: String) {
    ESTATE_LIST("1", "物件一覧"),
    RECENT_LIST("2", "最近見た物件一覧"),
    FAVORITE_LIST("3", "お気に入り一覧"),
    ESTATE_LIST_PICKUP("4", "ピックアップ物件"),
    ESTATE_LIST_OP("5", "オプション商品")
}
