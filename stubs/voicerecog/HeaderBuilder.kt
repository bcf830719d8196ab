// Stand-in for the speech SDK's request header builder (absent from the tree).
package voicerecog

import device.BuildTypeProvider

class HeaderBuilder private constructor() {
    fun buildHeaders(userDevice: BuildTypeProvider): Map<String, String> =
        mapOf("User-Agent" to userDevice.userAgent)

    companion object {
        val instance = HeaderBuilder()
    }
}
