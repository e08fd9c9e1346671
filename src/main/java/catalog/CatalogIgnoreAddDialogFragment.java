/*
 * Builds the add dialog for the ignore word list and reports either the typed text or a cancel to
 * the fragment set as its target. Arguments are optional here: if present, BUNDLE_WORD prefills
 * the text field, which lets a caller reopen the dialog showing an input that was rejected. Both
 * buttons look up the listener through getCallback when clicked, so setTargetFragment must be
 * called before show or the click does nothing. The text is passed on unchanged; no trimming or
 * length checks happen in this class.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class CatalogIgnoreAddDialogFragment extends DialogFragment {

	public static final String BUNDLE_WORD = "strWord";

	private boolean bolDebug = false;

	private String strClassName = CatalogIgnoreAddDialogFragment.class
			.getSimpleName();

	private CatalogIgnoreAddDialogClickListener callback;

	public interface CatalogIgnoreAddDialogClickListener {

		public void onClickAddExecute(String strWord);

		public void onClickAddCancel();
	}

	/** コンストラクタ **/
	public CatalogIgnoreAddDialogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.catalog_ignore_dialog_add, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.catalog_ignore_dialog_add_title));
		builder.setView(view);

		final EditText edtAddWord = (EditText) view.findViewById(R.id.idCatalogAddIgnoreWordEditText);
		
		// Unlike the edit dialogs, missing arguments are allowed. A first open with no Bundle just
		// shows an empty field.
		if(getArguments() != null) {
			String strWord = getArguments().getString(BUNDLE_WORD);
			if (strWord != null) {
				edtAddWord.setText(strWord);
			}
		}

		builder.setPositiveButton(
				getString(R.string.catalog_ignore_dialog_add_positive_execute),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The field is found again in the inflated view and read at click time, so
						// the callback gets the final typed text, which may be empty.
						EditText edtAddWord = (EditText) view
								.findViewById(R.id.idCatalogAddIgnoreWordEditText);
						String strAddWord = edtAddWord.getText().toString();
						// A false result means no target fragment is set, and the entered word is
						// discarded.
						if (getCallback()) {
							callback.onClickAddExecute(strAddWord);
						}
					}
				});

		builder.setNegativeButton(
				getString(R.string.catalog_ignore_dialog_add_negative_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (getCallback()) {
							callback.onClickAddCancel();
						}
					}
				});

		return builder.create();
	}

	/** CatalogIgnoreFragmentからの呼び出し用定義 **/
	public boolean getCallback() {

		try {
			// The target is cast on every click. A null target returns false instead of throwing.
			callback = (CatalogIgnoreAddDialogClickListener) getTargetFragment();

			if (callback != null) {
				return true;
			} else {
				return false;
			}

		} catch (ClassCastException e) {
			// The ClassCastException is rethrown with a message naming the required interface, so
			// a wrongly set target fails at the first click.
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

}
