/*
 * Asks the user to confirm a deletion request for one thread, with the title and URL taken from
 * the arguments. Confirming calls CatalogActivity.onClickDelDialog, which the hosting activity
 * must provide; cancelling only closes the dialog.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.CatalogActivity;

import utility.U;

public class CatalogDelDialogFragment extends DialogFragment {
	public final static String BUNDLE_URL = "strUrl";
	public final static String BUNDLE_TITLE = "strTitle";

	private String strThreadUrl;

	private boolean bolDebug = false;
	private String strClassName = CatalogDelDialogFragment.class.getSimpleName();

	public CatalogDelDialogFragment(){
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// このフラグメントを呼び出したアクティビティの引数を取得
		final String strTitle = getArguments().getString(BUNDLE_TITLE);
		// Kept in a field so the positive-button listener can read it when clicked.
		strThreadUrl = getArguments().getString(BUNDLE_URL);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("削除依頼 " + strTitle);
		builder.setPositiveButton("送信する", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					CatalogActivity activity = (CatalogActivity) getActivity();
					// The reason code is fixed, so every request from this dialog sends the same
					// value "110".
					activity.onClickDelDialog(strThreadUrl, "110");
				} catch (ClassCastException e) {
					throw new ClassCastException("ClassCastException : Activity does not have onClickDelDialog().");
				}
			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}

}
