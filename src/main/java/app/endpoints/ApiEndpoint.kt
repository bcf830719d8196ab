package app.endpoints

data class ApiEndpoint (val url: String, val appId: String = "") {

    fun buildUrl(): String = url

    /**
     * The same endpoint on another server: an http(s) URL keeps its path and query behind the
     * given base URL. Style ids and other non-http values stay as they are.
     */
    fun onServer(baseUrl: String): ApiEndpoint {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return this
        val pathStart = url.indexOf('/', url.indexOf("://") + 3)
        val path = if (pathStart < 0) "" else url.substring(pathStart)
        return copy(url = baseUrl + path)
    }

    /**
     * Prints as API(url=..., appId=...) instead of the generated ApiEndpoint(...) form.
     */
    override fun toString(): String {
        return "API(url=$url, appId=$appId)"
    }
}
