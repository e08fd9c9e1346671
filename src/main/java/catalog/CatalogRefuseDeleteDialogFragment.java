/*
 * Shows a confirmation dialog for deleting one hidden-URL entry, whose key is passed in the
 * arguments under BUNDLE_ITEM_KEY. On the positive button, the target fragment is treated as the
 * listener and receives the key.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class CatalogRefuseDeleteDialogFragment extends DialogFragment {

	/** デバッグフラグ */
	private boolean bolDebug = false;

	/** クラス名 */
	private String strClassName = CatalogRefuseDeleteDialogFragment.class.getSimpleName();

	/** バンドルキー */
	public static final String BUNDLE_ITEM_KEY = "strKey";

	public CatalogRefuseDeleteDialogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	/**
	 * 削除実行時に呼び出し元へ通知するインタフェース
	 */
	public interface CatalogRefuseDeleteDialogClickListener {
		public void onClickDeleteExecute(String strKey);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The caller must supply arguments containing this key.
		final String strKey = getArguments().getString(BUNDLE_ITEM_KEY);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.catalog_refuse_dialog_delete_title));
		builder.setMessage(getString(R.string.catalog_refuse_dialog_delete_message));

		builder.setPositiveButton(
				getString(R.string.catalog_refuse_dialog_delete_positive_execute),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The target is set by the caller; with no target, nothing happens. A
							// target that does not implement the listener raises a
							// ClassCastException with a clearer message.
							CatalogRefuseDeleteDialogClickListener callback = (CatalogRefuseDeleteDialogClickListener) getTargetFragment();
							if (callback != null) {
								callback.onClickDeleteExecute(strKey);
							}
						}
						catch (ClassCastException e) {
							throw new ClassCastException("Calling fragment must implement interface");
						}
					}
				}
		);
		// Cancel does nothing but close the dialog.
		builder.setNegativeButton(
				getString(R.string.catalog_refuse_dialog_delete_negative_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}
		);

		return builder.create();
	}
}
