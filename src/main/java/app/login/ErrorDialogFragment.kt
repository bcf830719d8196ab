package app.login

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference

/**
 * Popup that shows an error
 */
internal class ErrorDialogFragment : DialogFragment() {

    /**
     * Set only in onCreate from the arguments bundle; onCreateDialog reads it, so reading before onCreate runs throws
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
            fragmentManager: FragmentManager,
            tag: String,
            errorDialogConfig: ErrorDialogConfig
        ) {
            val errorDialogFragment = ErrorDialogFragment().apply {
                val bundle = Bundle()
                // The key must match the one onCreate reads back, or onCreate throws IllegalStateException.
                bundle.putParcelable(BUNDLE_KEY_ERROR_DIALOG_CONFIG, errorDialogConfig)
                arguments = bundle
            }
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(errorDialogFragment, tag).commitAllowingStateLoss()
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
        fun onCancel(errorDialogFragment: ErrorDialogFragment) {}
    }


    private fun handlePositiveClick(
        errorDialogFragment: ErrorDialogFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        // If the listener was collected, the callback is skipped but dismiss still runs.
        listener.get()?.onPositiveClick(errorDialogFragment)
        errorDialogFragment.dismiss()
    }

    private fun handleNegativeClick(
        errorDialogFragment: ErrorDialogFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        listener.get()?.onNegativeClick(errorDialogFragment)
        errorDialogFragment.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A null activity ends in IllegalStateException instead of a dialog.
        return activity?.let {
            AlertDialog.Builder(it).apply {
                setTitle(errorDialogConfig.title)
                setMessage(errorDialogConfig.message)
                setPositiveButton(errorDialogConfig.positiveButtonText) { dialog, which ->
                    handlePositiveClick(this@ErrorDialogFragment, dialog, which)
                }
                // The negative button is added only when its text is non-null.
                errorDialogConfig.negativeButtonText?.let { negativeText ->
                    setNegativeButton(negativeText) { dialog, which ->
                        handleNegativeClick(this@ErrorDialogFragment, dialog, which)
                    }
                }
            }.create()
        } ?: throw IllegalStateException("Activity can be null")
    }

    /**
     * Instantiate parent's listener
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails when the bundle or the entry is missing, so the fragment must be created through
        // show().
        errorDialogConfig =
            arguments?.getParcelable(BUNDLE_KEY_ERROR_DIALOG_CONFIG)
                ?: throw IllegalStateException("ErrorDialogConfig can not be null")
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Runs only on cancellation, not after a positive or negative click.
        listener.get()?.onCancel(this@ErrorDialogFragment)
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
