/*
 * Distinguishes a tap on the contact button from one on the balloon view.
 */
package app.endpoints

enum class MapTapTarget {
    CONTACT_BUTTON,
    BALLOON_VIEW,
}
