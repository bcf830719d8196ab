/*
 * Callback that opens a web search for the given address plus a fixed suffix, through a VIEW
 * intent handled by whatever app accepts it.
 */
package inquiry

import android.content.Intent
import android.net.Uri
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.TopActivity

internal class SearchAddressAction(private val activity: TopActivity) : (String) -> Unit {
    override fun invoke(address: String) {
        // An empty address shows a fixed toast and opens nothing.
        if (address.length == 0) {
            SearchViewHelper.showToast(
                activity,
                "住所情報を取得できませんでした。",
                0
            )
            return
        }
        // Uri.encode escapes the address and suffix, so spaces and non-ASCII text stay within a
        // single query value.
        val url = "https://search.weltalin.co.jp/search?p=" + Uri.encode(address + " ニュース")
        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
        activity.startActivity(intent)
    }
}
