/*
 * Confirms restoring every hidden thread and then hands the work to the target fragment through
 * CatalogRefuseClearDialogClickListener. The caller must set that target, and it must implement
 * the interface, before showing the dialog. With no target, choosing clear only closes the dialog.
 */
package catalog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for clearing every hidden thread; the target fragment clears them.
 */
public class CatalogRefuseClearDialogFragment extends DialogFragment {

	public CatalogRefuseClearDialogFragment() {
	}

	/**
	 * クリア実行時に呼び出し元へ通知するインタフェース
	 */
	public interface CatalogRefuseClearDialogClickListener {
		public void onClickClearExecute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("非表示スレッドのクリア");
		builder.setMessage("非表示にしたスレッドをすべて元に戻します。よろしいですか？");
		builder.setPositiveButton("クリア", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Looked up at click time rather than at creation, so the dialog reaches whichever
				// fragment is set as target when the user answers.
				CatalogRefuseClearDialogClickListener callback = (CatalogRefuseClearDialogClickListener) getTargetFragment();
				if (callback != null) callback.onClickClearExecute();
			}
		});
		// キャンセルは閉じるだけ
		builder.setNegativeButton("キャンセル", null);
		return builder.create();
	}
}
