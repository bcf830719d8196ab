/*
 * Lists four sort orders, and SortTab references every one of them except OLDEST.
 */
package app.endpoints

enum class SortType {LATEST, OLDEST, SCORE, SCORE_ASC}
