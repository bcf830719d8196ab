package app.search

/**
 * A notice that has been read, stored in the information table under its informationId.
 */
class FavoriteRequest {
    var informationId: String? = null
    var createDate: String? = null
    var displayFrom: String? = null
}
