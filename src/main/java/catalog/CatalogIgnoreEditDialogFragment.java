/*
 * Builds the edit dialog for one ignore-list word and reports the user's choice to the fragment
 * set as its target. The caller must supply arguments with the row key under BUNDLE_KEY and the
 * current word under BUNDLE_WORD, and must call setTargetFragment before show. Execute sends the
 * key and the edited text, delete sends only the key, and cancel notifies the target with no data.
 * Each button runs getCallback when clicked, and if no target is set the click is ignored. The
 * text is passed on unchanged; any trimming, length limit or duplicate check is the listener's
 * job.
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

public class CatalogIgnoreEditDialogFragment extends DialogFragment {

	public static final String BUNDLE_KEY = "strKey";
	public static final String BUNDLE_WORD = "strWord";

	private boolean bolDebug = false;

	private String strClassName = CatalogIgnoreEditDialogFragment.class
			.getSimpleName();

	private CatalogIgnoreEditDialogClickListener callback;

	public interface CatalogIgnoreEditDialogClickListener {

		public void onClickEditExecute(String strKey, String strWord);

		public void onClickDeleteExecute(String strKey);

		public void onClickEditCancel();
	}

	/** コンストラクタ **/
	public CatalogIgnoreEditDialogFragment() {
		U.log(strClassName, "constructor", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.catalog_ignore_dialog_edit, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.catalog_ignore_dialog_edit_title));
		builder.setView(view);

		final EditText edtEditWard = (EditText) view.findViewById(R.id.idCatalogEditIgnoreWordEditText);

		// Arguments are read without a null check, so this dialog needs a Bundle before it is
		// shown. The key is final so all three buttons refer to the same row.
		final String strKey = getArguments().getString(BUNDLE_KEY);
		String strWord = getArguments().getString(BUNDLE_WORD);
		if (strWord != null) {
			edtEditWard.setText(strWord);
		}

		builder.setPositiveButton(getString(R.string.catalog_ignore_dialog_edit_positive_execute),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The field is read again from the inflated view at click time, so the
						// typed text is sent, not the prefilled word.
						EditText edtEditWord = (EditText) view
								.findViewById(R.id.idCatalogEditIgnoreWordEditText);
						String strEditWord = edtEditWord.getText().toString();
						// Execute goes to the listener only when a target fragment exists.
						// Otherwise the edit is dropped.
						if (getCallback()) {
							callback.onClickEditExecute(strKey, strEditWord);
						}
					}
				});

		builder.setNeutralButton(
				getString(R.string.catalog_ignore_dialog_edit_neutral_delete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Delete sends only the key, so the listener decides which row to remove
						// without seeing the word.
						if (getCallback()) {
							callback.onClickDeleteExecute(strKey);
						}
					}
				});

		builder.setNegativeButton(
				getString(R.string.catalog_ignore_dialog_edit_negative_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Cancel still tells the target even though no data changes, so the
						// listener can react to the dismissal.
						if (getCallback()) {
							callback.onClickEditCancel();
						}
					}
				});

		return builder.create();
	}

	/** CatalogIgnoreFragmentからの呼び出し用定義 **/
	public boolean getCallback() {

		try {
			// The target is looked up again on each click. A null target gives false instead of an
			// exception.
			callback = (CatalogIgnoreEditDialogClickListener) getTargetFragment();

			if (callback != null) {
				return true;
			} else {
				return false;
			}

		} catch (ClassCastException e) {
			// The ClassCastException is rethrown with a message so that a target missing
			// CatalogIgnoreEditDialogClickListener fails with a clear cause.
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

}
