// Stand-in for the platform SDK's configuration (sdk.config.AppConfig, not served by any registry):
// the options of the SDK's "not available in this area" dialog (AvailableAreaDialogFragment).
package sdk.config

import android.os.Parcel
import android.os.Parcelable

class AppConfig(val options: AppConfigOptions) {

    /**
     * Null title or message means the dialog's own text; keepOpen keeps the dialog up after its
     * button; without a valid url the dialog has no button.
     */
    class AppConfigOptions(
        val title: String?,
        val message: String?,
        val keepOpen: Boolean,
        val url: String? = null
    ) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(title)
            dest.writeString(message)
            dest.writeInt(if (keepOpen) 1 else 0)
            dest.writeString(url)
        }

        companion object CREATOR : Parcelable.Creator<AppConfigOptions> {
            override fun createFromParcel(source: Parcel): AppConfigOptions =
                AppConfigOptions(source.readString(), source.readString(), source.readInt() == 1, source.readString())

            override fun newArray(size: Int): Array<AppConfigOptions?> = arrayOfNulls(size)
        }
    }
}
