/*
 * Maps one digest image record from the JSON keys named in @SerializedName; each property starts
 * as an empty string.
 */
package app.search

import com.google.gson.annotations.SerializedName

data class MansionDigestEntity(
    @SerializedName("MansionDigestImageCaption")var caption: String = "",
    @SerializedName("MansionDigestImageUrl")var imageUrl: String = "",
    @SerializedName("MansionDigestImageDiv")var mansionDigestImageDiv: String = "",
)
