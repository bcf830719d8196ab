/*
 * Row layouts with integer codes 0 to 5, running from three title sizes to annotation.
 */
package app.endpoints

enum class RowType(val code: Int) {
    TITLE_L(0),
    TITLE_M(1),
    TITLE_S(2),
    ITEM_1(3),
    ITEM_2(4),
    ANNOTATION(5);

    companion object {
    }
}
