/*
 * Holds a single media kind, image, with its string form.
 */
package app.endpoints

enum class MediaKind (val kind: String) {
    IMAGE("Image"),
    ;
}
