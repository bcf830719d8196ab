package app.listing

/**
 * Receives the query of a deep link: the parameters, a parse error, the parameters once names are
 * filled in, or the codes whose names could not be found.
 */
interface DeepLinkListener {
    fun onQueryParams(uriQueryParams: HashMap<String, String>)

    fun onParseError(errParams: Map<String, String>?)

    fun onResolved(uriQueryParams: HashMap<String, String>) {}

    fun onMissingNames(missingNames: Map<String, String>?) {}
}
