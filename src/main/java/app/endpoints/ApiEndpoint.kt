package app.endpoints

data class ApiEndpoint (val url: String, val appId: String = "") {
    /**
     * Prints as API(url=..., appId=...) instead of the generated ApiEndpoint(...) form.
     */
    override fun toString(): String {
        return "API(url=$url, appId=$appId)"
    }
}
