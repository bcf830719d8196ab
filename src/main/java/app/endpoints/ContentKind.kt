/*
 * Maps each content kind to a path string, and COMMENT uses the plural "comments".
 */
package app.endpoints

enum class ContentKind(val path: String) {
    SCORE("score"),
    COMMENT("comments")
}
