/*
 * Asks before the drawing is cleared. The positive button calls onClickClearExecute on the hosting
 * activity, which must be a PostDrawingActivity for the cast to succeed. The negative button only
 * closes.
 */
package post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.PostDrawingActivity;

/**
 * PostDrawingClearDialogFragment
 * お絵かきクリア　確認ダイアログ
 */
public class PostDrawingClearDialogFragment extends DialogFragment {

	public PostDrawingClearDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getActivity serves both as the builder's context and as the callback receiver, so the
		// answer goes to whichever activity hosts the dialog when it is tapped.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("クリア");
		builder.setMessage("描いた絵をすべて消します。よろしいですか？");
		builder.setPositiveButton("クリア", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((PostDrawingActivity) getActivity()).onClickClearExecute();
			}
		});
		// キャンセルは閉じるだけ
		builder.setNegativeButton("キャンセル", null);
		return builder.create();
	}
}
