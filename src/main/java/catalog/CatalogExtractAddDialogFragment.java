/*
 * Shows an input dialog for adding an extraction word, optionally prefilled from the arguments,
 * and reports the typed word or a cancel to the target fragment. Both buttons resolve the listener
 * through getCallback() at click time. Nothing is reported unless a target fragment is set and
 * implements CatalogExtractAddDialogClickListener.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class CatalogExtractAddDialogFragment extends DialogFragment {
	public final static String BUNDLE_WORD = "strWord";

	private CatalogExtractAddDialogClickListener callback;

	private boolean bolDebug = false;
	private String strClassName = CatalogExtractAddDialogFragment.class.getSimpleName();

	public CatalogExtractAddDialogFragment(){
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = getActivity().getLayoutInflater();
        final View view = factory.inflate(R.layout.catalog_extract_dialog_add, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.catalog_extract_dialog_add_title));
        builder.setView(view);

        final EditText edtAddWord = (EditText)view.findViewById(R.id.idCatalogAddExtractWordEditText);
        // The arguments and the word are both optional; without them the field starts empty.
        if(getArguments() != null){
        	String strWord = getArguments().getString(BUNDLE_WORD);
        	if(strWord != null) edtAddWord.setText(strWord);
        }

        builder.setPositiveButton(getString(R.string.catalog_extract_dialog_add_positive_execute), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final EditText edtAddWord = (EditText)view.findViewById(R.id.idCatalogAddExtractWordEditText);
		        // The text is passed as typed, without trimming, so an empty or blank word still
		        // reaches onClickAddExecute.
		        final String strAddWord = edtAddWord.getText().toString();

		        if(getCallback()){
					callback.onClickAddExecute(strAddWord);
				}
			}
		});
        builder.setNegativeButton(getString(R.string.catalog_extract_dialog_add_negative_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(getCallback()){
					callback.onClickAddCancel();
				}
			}
		});

        return builder.create();
	}

	/**
	 * Re-reads the target fragment into callback on every call and returns whether one is set. A
	 * target of the wrong type raises ClassCastException instead of returning false.
	 */
	public boolean getCallback(){
		try {
			callback = (CatalogExtractAddDialogClickListener) getTargetFragment();
			return callback != null;
		} catch (ClassCastException ce) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	public interface CatalogExtractAddDialogClickListener{
		public void onClickAddExecute(String strAddWord);
		public void onClickAddCancel();
	}

}
