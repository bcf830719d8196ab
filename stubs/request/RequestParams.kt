// Stand-in for the video-player SDK's request parameters (absent from the tree): which video to ask
// the video-info API for, and the ids the SDK's logs carry.
package request

class RequestParams(
    val contentId: String,
    val domain: String = "",
    val serviceId: String = contentId,
    val rid: String = domain,
    val extraParams: Map<String, String> = emptyMap(),
    val isDefaultHost: Boolean = false
) {
    fun getVideoId(): String = contentId
}
