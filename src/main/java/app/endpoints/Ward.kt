/*
 * Maps each old ward name and code to the ward it became; several old wards share one new name and
 * code, and TENRYU keeps its name but gets a new code.
 */
package app.endpoints

enum class Ward(val oldName: String, val oldCode: String, val newName: String, val newCode: String) {
    NAKA("中区", "22131", "中央区", "22138"),
    HIGASHI("東区", "22132", "中央区", "22138"),
    NISHI("西区", "22133", "中央区", "22138"),
    MINAMI("南区", "22134", "中央区", "22138"),
    HAMAKITA("浜北区", "22136", "浜名区", "22139"),
    KITA("北区", "22135", "浜名区", "22139"),
    TENRYU("天竜区", "22137", "天竜区", "22140");

    companion object {
    }
}
