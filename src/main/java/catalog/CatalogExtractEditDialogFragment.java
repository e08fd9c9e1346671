/*
 * Builds the edit dialog for one extract word and sends the user's choice back to the fragment set
 * as its target. The caller must set arguments holding the row key under BUNDLE_KEY and the
 * current word under BUNDLE_WORD, and must call setTargetFragment before show;
 * CatalogExtractFragment does both. The dialog has three buttons: execute sends the key and edited
 * text, delete sends only the key, and cancel sends nothing. Each button looks up the target
 * through getCallback when it is clicked.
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

public class CatalogExtractEditDialogFragment extends DialogFragment {

	public static final String BUNDLE_KEY = "strKey";
	public static final String BUNDLE_WORD = "strWord";

	private boolean bolDebug = false;

	private String strClassName = CatalogExtractEditDialogFragment.class
			.getSimpleName();

	private CatalogExtractEditDialogClickListener callback;

	public interface CatalogExtractEditDialogClickListener {

		public void onClickEditExecute(String strKey, String strWord);

		public void onClickDeleteExecute(String strKey);

		public void onClickEditCancel();
	}

	/** コンストラクタ **/
	public CatalogExtractEditDialogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.catalog_extract_dialog_edit, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.catalog_extract_dialog_edit_title));
		builder.setView(view);

		final EditText edtEditWard = (EditText) view
				.findViewById(R.id.idCatalogEditExtractWordEditText);

		// Arguments are read without a null check, so they must be set before the dialog is shown.
		// The key is captured as final so every button reports the same row.
		final String strKey = getArguments().getString(BUNDLE_KEY);
		String strWord = getArguments().getString(BUNDLE_WORD);
		if (strWord != null) {
			edtEditWard.setText(strWord);
		}

		builder.setPositiveButton(
				getString(R.string.catalog_extract_dialog_edit_positive_execute),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The text is read from the inflated view at click time, so it holds
						// whatever the user typed. Trimming and length checks happen in the
						// listener, not here.
						EditText edtEditWord = (EditText) view
								.findViewById(R.id.idCatalogEditExtractWordEditText);
						String strEditWord = edtEditWord.getText().toString();
						// If no target fragment is set, getCallback returns false and the click is
						// dropped without notice.
						if (getCallback()) {
							callback.onClickEditExecute(strKey, strEditWord);
						}
					}
				});

		builder.setNeutralButton(
				getString(R.string.catalog_extract_dialog_edit_neutral_delete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (getCallback()) {
							callback.onClickDeleteExecute(strKey);
						}
					}
				});

		builder.setNegativeButton(
				getString(R.string.catalog_extract_dialog_edit_negative_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (getCallback()) {
							callback.onClickEditCancel();
						}
					}
				});

		return builder.create();
	}

	/** CatalogExtractFragmentからの呼び出し用定義 **/
	public boolean getCallback() {

		try {
			// The target is cast on every call instead of once at attach time. A null target gives
			// a null callback and a false result.
			callback = (CatalogExtractEditDialogClickListener) getTargetFragment();

			if (callback != null) {
				return true;
			} else {
				return false;
			}

		} catch (ClassCastException e) {
			// Rethrown with a message so that a target fragment which does not implement the
			// listener fails clearly.
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

}
