/*
 * Two line entries, each holding a private string code, "1" or "2".
 */
package app.endpoints

enum class LineNumber(private val lineNum: String) {
    LINE1("1"),
    LINE2("2")
}
