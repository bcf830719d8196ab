/*
 * Each mode keeps its code string private, so only the constant itself is visible outside.
 */
package app.endpoints

/**
 * 画面表示のモードを表す
 */
enum class DisplayMode(private val mode: String) {

    MODE1("1"),

    MODE2("2");
}
