/*
 * Enum with two values, one for zooming in and one for zooming out.
 */
package inquiry

enum class ZoomDirection {
    ZOOM_IN,
    ZOOM_OUT
}
