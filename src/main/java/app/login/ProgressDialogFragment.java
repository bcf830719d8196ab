/*
 * A DialogFragment that shows a ProgressDialogView, reading its text from the "Message" argument
 * and its cancelability from "Cancelable", which defaults to false.
 */
package app.login;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Cached, so repeated requests return the same dialog until onDestroyView clears it.
     */
    private ProgressDialogView dialogView = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, so callers must call setArguments
        // before the dialog is created.
        setCancelable(requireArguments().getBoolean("Cancelable",false));
        if (dialogView != null) {
            return dialogView;
        }
        dialogView = new ProgressDialogView(requireActivity());
        dialogView.setMessage(requireArguments().getString("Message"));
        return dialogView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogView = null;
    }

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    /**
     * Returns the cached view, so the result is null before onCreateDialog and after
     * onDestroyView.
     */
    @Override
    public Dialog getDialog() { return dialogView; }
}
