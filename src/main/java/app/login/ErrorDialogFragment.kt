package app.login

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.d_2
import java.lang.ref.WeakReference

/**
 * Popup that shows an error
 */
internal class ErrorDialogFragment : d_2() {

    /**
     * Set only in l1 from the arguments bundle; U2 reads it, so reading before l1 runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var errorDialogConfig: ErrorDialogConfig
    /**
     * Held weakly so the dialog does not keep the context alive; callers use get()?. because the
     * referent may be gone.
     */
    private lateinit var listener: WeakReference<ErrorDialogListener>

    companion object {
        private const val BUNDLE_KEY_ERROR_DIALOG_CONFIG = "ERROR_DIALOG_CONFIG_KEY"

        /**
         * Inject error message and dialog button's id
         * @param fragmentManager fragment manager instance
         * @param tag [String] -  Used for fragment's tag
         * @param errorDialogConfig [ErrorDialogConfig] - Error message and it's information
         */
        fun show(
            fragmentManager: androidx.fragment.app.m_2,
            tag: String,
            errorDialogConfig: ErrorDialogConfig
        ) {
            val errorDialogFragment = ErrorDialogFragment().apply {
                val bundle = Bundle()
                // The key must match the one l1 reads back, or l1 throws IllegalStateException.
                bundle.putParcelable(BUNDLE_KEY_ERROR_DIALOG_CONFIG, errorDialogConfig)
                v2(bundle)
            }
            val fragmentTransaction = fragmentManager.n()
            fragmentTransaction.d(errorDialogFragment, tag).i()
        }
    }

    interface ErrorDialogListener {

        /**
         * Empty default bodies let implementers override only the callbacks they need.
         */
        fun onPositiveClick(errorDialogFragment: ErrorDialogFragment) {}

        fun onNegativeClick(errorDialogFragment: ErrorDialogFragment) {}

        /**
         * called when this dialog is cancelled without click positive or negative button.
         * (back button,touch else, navigate to,other app or activity)
         *
         * @param errorDialogFragment
         */
        fun onCancel2(errorDialogFragment: ErrorDialogFragment) {}
    }


    private fun handlePositiveClick(
        errorDialogFragment: ErrorDialogFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // If the listener was collected, the callback is skipped but Q2 still runs.
        listener.get()?.onPositiveClick(errorDialogFragment)
        errorDialogFragment.Q2()
    }

    private fun handleNegativeClick(
        errorDialogFragment: ErrorDialogFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        listener.get()?.onNegativeClick(errorDialogFragment)
        errorDialogFragment.Q2()
    }

    override fun U2(savedInstanceState: Bundle?): Dialog {
        // A null b0() ends in IllegalStateException instead of a dialog.
        return b0()?.let {
            androidx.appcompat.app.c_2.a_2(it).apply {
                n(errorDialogConfig.title)
                g(errorDialogConfig.message)
                l(errorDialogConfig.positiveButtonText) { dialog, which ->
                    handlePositiveClick(this@ErrorDialogFragment, dialog, which)
                }
                // The negative button is added only when its text is non-null.
                errorDialogConfig.negativeButtonText?.let { negativeText ->
                    h(negativeText) { dialog, which ->
                        handleNegativeClick(this@ErrorDialogFragment, dialog, which)
                    }
                }
            }.a()
        } ?: throw IllegalStateException("Activity can be null")
    }

    /**
     * Instantiate parent's listener
     */
    override fun i1(context: Context) {
        super.i1(context)
        // A context that is not an ErrorDialogListener throws ClassCastException here; the
        // fallback no-op listener keeps listener initialized, so later get() calls never hit an
        // uninitialized property.
        runCatching { listener = WeakReference(context as ErrorDialogListener) }.onFailure {
            listener = WeakReference(object : ErrorDialogListener{})
        }
    }

    /**
     * Restore error dialog config info
     */
    override fun l1(savedInstanceState: Bundle?) {
        super.l1(savedInstanceState)
        // Fails when the bundle or the entry is missing, so the fragment must be created through
        // show().
        errorDialogConfig =
            g0()?.getParcelable(BUNDLE_KEY_ERROR_DIALOG_CONFIG)
                ?: throw IllegalStateException("ErrorDialogConfig can not be null")
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Runs only on cancellation, not after a positive or negative click.
        listener.get()?.onCancel2(this@ErrorDialogFragment)
    }

    /**
     * wrapped error message info that will be injected as fragment parameter
     * @property requestCode [Int] - dialog button's id
     * @property message [String] - error message
     * @property title [String] - error title
     * @property positiveButtonText [String] - text for positive button
     * @property negativeButtonText [String] - text for negative button
     */
    class ErrorDialogConfig(
        val requestCode: Int,
        val message: String,
        val title: String? = null,
        val positiveButtonText: String = "OK",
        val negativeButtonText: String? = null
    ) : Parcelable {

        override fun describeContents(): Int = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ErrorDialogConfig) return false

            if (requestCode != other.requestCode) return false
            if (message != other.message) return false
            if (title != other.title) return false
            if (positiveButtonText != other.positiveButtonText) return false
            if (negativeButtonText != other.negativeButtonText) return false

            return true
        }

        /**
         * Uses the same fields as equals, so equal configs always hash equally; null fields
         * contribute 0.
         */
        override fun hashCode(): Int {
            var result = requestCode.hashCode()
            result = 31 * result + message.hashCode()
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + positiveButtonText.hashCode()
            result = 31 * result + (negativeButtonText?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ErrorDialogConfig(requestCode=$requestCode, message=$message, title=$title, positiveButtonText=$positiveButtonText, negativeButtonText=$negativeButtonText)"
        }

        /**
         * Write order must match the read order in createFromParcel: requestCode, message, title,
         * positiveButtonText, negativeButtonText.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.run {
                writeInt(requestCode)
                writeString(message)
                writeString(title)
                writeString(positiveButtonText)
                writeString(negativeButtonText)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ErrorDialogConfig> =
                object : Parcelable.Creator<ErrorDialogConfig> {
                    // The !! are safe for parcels from writeToParcel, since message and
                    // positiveButtonText are non-null; a parcel with null there throws
                    // NullPointerException.
                    override fun createFromParcel(parcel: Parcel): ErrorDialogConfig =
                        ErrorDialogConfig(
                            parcel.readInt(), parcel.readString()!!,
                            parcel.readString(), parcel.readString()!!,
                            parcel.readString()
                        )

                    // Creator contract: a null-filled array of the requested size.
                    override fun newArray(size: Int): Array<ErrorDialogConfig?> =
                        arrayOfNulls(size)
                }
        }
    }
}
