/*
 * Confirms deleting every thread NG word and hands the deletion to the target fragment through
 * ThreadNgKeywordClearDialogClickListener. The caller must set that target, and it must implement
 * the interface, before showing the dialog. A missing target makes the tap only close it.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for clearing every thread NG keyword; the target fragment clears them.
 */
public class ThreadNgKeywordClearDialogFragment extends DialogFragment {

	public ThreadNgKeywordClearDialogFragment() {
	}

	/**
	 * クリア実行時に呼び出し元へ通知するインタフェース
	 */
	public interface ThreadNgKeywordClearDialogClickListener {
		public void onClickClearExecute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("NGワードのクリア");
		builder.setMessage("登録されているNGワードをすべて削除します。よろしいですか？");
		builder.setPositiveButton("クリア", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resolved at click time, so the call goes to whichever fragment is the target
				// when the user answers.
				ThreadNgKeywordClearDialogClickListener callback = (ThreadNgKeywordClearDialogClickListener) getTargetFragment();
				if (callback != null) callback.onClickClearExecute();
			}
		});
		// キャンセルは閉じるだけ
		builder.setNegativeButton("キャンセル", null);
		return builder.create();
	}
}
