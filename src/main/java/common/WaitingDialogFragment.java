package common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Indeterminate "please wait" dialog shown while a background task runs. It is dismissed from
 * task callbacks, which may arrive after the host has saved its state, so dismissing never throws.
 */
public class WaitingDialogFragment extends DialogFragment {

	public WaitingDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage("しばらくお待ちください…");
		return dialog;
	}

	@Override
	public void dismiss() {
		// Skipped when the fragment is no longer attached. Allowing state loss avoids the
		// exception a plain dismiss throws after the host saved its state.
		if (getFragmentManager() != null) dismissAllowingStateLoss();
	}
}
