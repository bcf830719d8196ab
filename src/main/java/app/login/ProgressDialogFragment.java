package app.login;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Cached, so repeated requests return the same dialog until q1 clears it.
     */
    private ProgressDialogView dialogView = null;

    @Override
    public Dialog U2(Bundle savedInstanceState) {
        Z2(g0().getBoolean("Cancelable",false));
        if (dialogView != null) {
            return dialogView;
        }
        dialogView = new ProgressDialogView(b0());
        // Text comes from the "Message" argument. ProgressDialogView holds it until its views
        // exist.
        dialogView.setMessage(g0().getString("Message"));
        return dialogView;
    }

    @Override
    public void q1() {
        super.q1();
        dialogView = null;
    }

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog S2() { return dialogView; }
}
