/*
 * Five listing actions with no attached code or label.
 */
package app.endpoints

enum class ListingAction {

    LIKE,

    NEAR,

    CONTRACT,

    SEE,

    NEW,
}
