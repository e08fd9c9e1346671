/*
 * Same flow as the other clear dialogs, here for the ignore keywords. The positive button reaches
 * the target fragment through CatalogIgnoreClearDialogClickListener. A missing target makes the
 * tap do nothing beyond closing. A target that does not implement the interface cannot pass the
 * cast. The negative button only dismisses.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for clearing every catalog ignore (NG) keyword; the target fragment clears them.
 */
public class CatalogIgnoreClearDialogFragment extends DialogFragment {

	/**
	 * No arguments are taken, so any state the dialog needs must come from its target fragment.
	 */
	public CatalogIgnoreClearDialogFragment() {
	}

	/**
	 * クリア実行時に呼び出し元へ通知するインタフェース
	 */
	public interface CatalogIgnoreClearDialogClickListener {
		public void onClickClearExecute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("NGキーワードのクリア");
		builder.setMessage("登録されているNGキーワードをすべて削除します。よろしいですか？");
		builder.setPositiveButton("クリア", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CatalogIgnoreClearDialogClickListener callback = (CatalogIgnoreClearDialogClickListener) getTargetFragment();
				if (callback != null) callback.onClickClearExecute();
			}
		});
		// キャンセルは閉じるだけ
		builder.setNegativeButton("キャンセル", null);
		return builder.create();
	}
}
