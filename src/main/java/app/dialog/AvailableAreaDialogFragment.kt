/*
 * Shows a blocking notice built from an AppConfigOptions stored in the fragment arguments. Title
 * and message fall back to string resources when they are null. newInstance puts the config into
 * the arguments, and onCreateDialog reads it back and builds the alert. The show listener then
 * wires the positive button to onOkClicked. That handler opens the link through openUrl, which
 * tries a fixed list of browser packages before letting the system choose, and then dismisses the
 * dialog unless the config sets keepOpen.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import jp.co.weltalin.android.realestate.R
import sdk.config.AppConfig.AppConfigOptions

class AvailableAreaDialogFragment : DialogFragment() {

    companion object {
        /**
         * Stores the config under CONFIG, the only key onCreateDialog reads; a fragment created
         * without these arguments shows the error dialog instead.
         */
        internal fun newInstance(config: AppConfigOptions): AvailableAreaDialogFragment {
            return AvailableAreaDialogFragment().apply {
                arguments = bundleOf(
                    CONFIG to config
                )
            }
        }

        /**
         * The package list order sets priority: if Chrome is absent but Firefox is installed, the
         * Chrome attempt returns false and the Firefox attempt starts the activity.
         */
        fun openUrl(activity: Activity, url: String?) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Prefer a known browser, otherwise let the system pick any handler.
            if (launchFromPackages(activity, intent, listOf(
                    ChromePackage, FirefoxPackage,
                    EdgePackage, SamsungPackage,
                    StandardAndroidPackage
            ))) return
            // Passing null clears the package that the last failed attempt left on the shared
            // intent, so this launch is not pinned to the stock browser package.
            tryStartActivity(activity, intent, null)
        }

        fun launchFromPackages(activity: Activity, intent: Intent, packages: List<String>): Boolean {
            // any stops at the first true, so no later package is tried once an activity starts;
            // an empty list returns false.
            return packages.any { tryStartActivity(activity, intent, it) }
        }

        /**
         * Each call changes the package of the intent it is given. Only ActivityNotFoundException
         * becomes false; any other exception from startActivity reaches the caller.
         */
        private fun tryStartActivity(activity: Activity, intent: Intent, packageName: String?) = try {
            if (packageName.isNullOrEmpty()) {
                intent.setPackage(null)
            } else {
                intent.setPackage(packageName)
            }
            activity.startActivity(intent)
            true
        } catch (ex: ActivityNotFoundException) {
            false
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val config = arguments?.getParcelable<AppConfigOptions>(CONFIG)
        // Returns before cancelability is switched off, so the error dialog has no buttons and
        // keeps the fragment's default cancel behaviour.
        if (config == null) {
            return createErrorDialog()
        }
        val title = config.title ?: getString(R.string.yrequiredcondition_available_area_dialog_title)
        val message = config.message ?: getString(R.string.yrequiredcondition_available_area_dialog_message)

        // Both the fragment and the dialog below are made non-cancelable, so back presses and
        // outside touches do not close it.
        isCancelable = false
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
        val url = config.url
        // Without a valid URL no positive button is added; getButton then returns null in
        // onDialogShown and no click handler is set.
        if (URLUtil.isValidUrl(url)) {
            // A null listener here, with the real one attached after the dialog is shown, stops
            // AlertDialog from dismissing itself on every click, which keepOpen relies on.
            builder.setPositiveButton(
                getString(R.string.yrequiredcondition_available_area_dialog_button),
                null
            )
        }
        val alertDialog = builder.create()
        alertDialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setOnShowListener { dialog1 -> onDialogShown(alertDialog, this@AvailableAreaDialogFragment, config, dialog1) }
        }

        return alertDialog
    }

    private fun createErrorDialog(): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(getString(R.string.yrequiredcondition_error_dialog_title))
            .setMessage(getString(R.string.yrequiredcondition_error_dialog_message))
            .create()
    }

    private fun onDialogShown(alertDialog: AlertDialog, dialogFragment: AvailableAreaDialogFragment, config: AppConfigOptions, dialog: DialogInterface) {
        // Dialog buttons exist only after the dialog is shown, which is why this runs from the
        // show listener.
        alertDialog.getButton(Dialog.BUTTON_POSITIVE)?.setOnClickListener {
            onOkClicked(dialogFragment, config, alertDialog, it)
        }
    }

    /**
     * Still dismisses when keepOpen is false, even if the fragment has no activity and the URL was
     * never opened.
     */
    private fun onOkClicked(dialogFragment: AvailableAreaDialogFragment, config: AppConfigOptions, alertDialog: AlertDialog, v: View?) {
        val hostActivity = dialogFragment.activity
        if (hostActivity != null) {
            openUrl(hostActivity, config.url)
        }
        if (!config.keepOpen) {
            alertDialog.dismiss()
        }
    }
}

/**
 * Arguments key shared by newInstance and onCreateDialog.
 */
private const val CONFIG = "yrequiredcondition_available_area"

/**
 * Browser packages tried by openUrl; their priority comes from the list order there, not from the
 * order declared here.
 */
private const val StandardAndroidPackage = "com.android.browser"
private const val SamsungPackage = "com.sec.android.app.sbrowser"
private const val EdgePackage = "com.microsoft.emmx"
private const val FirefoxPackage = "org.mozilla.firefox"
private const val ChromePackage = "com.android.chrome"
