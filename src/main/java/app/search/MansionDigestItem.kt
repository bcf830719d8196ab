package app.search

import com.google.gson.annotations.SerializedName

/** One entry of a new apartment's "MansionDigest" list, read with Gson. */
class MansionDigestItem {
    @SerializedName("Type")
    var type: String = ""

    @SerializedName("ImageUrl")
    var imageUrl: String = ""

    @SerializedName("Caption")
    var caption: String = ""
}
