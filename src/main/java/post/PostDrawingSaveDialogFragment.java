/*
 * Confirms saving the drawing and attaching it to the post. The positive button calls
 * onClickSaveExecute on the hosting PostDrawingActivity, and the negative button only closes the
 * dialog.
 */
package post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.PostDrawingActivity;

/**
 * PostDrawingSaveDialogFragment
 * お絵かき保存　確認ダイアログ
 */
public class PostDrawingSaveDialogFragment extends DialogFragment {

	/**
	 * The empty public constructor lets the framework recreate this dialog; nothing is passed in,
	 * since the host activity does the work.
	 */
	public PostDrawingSaveDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("保存して添付");
		builder.setMessage("描いた絵を保存して投稿に添付します。よろしいですか？");
		builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((PostDrawingActivity) getActivity()).onClickSaveExecute();
			}
		});
		// キャンセルは閉じるだけ
		builder.setNegativeButton("キャンセル", null);
		return builder.create();
	}
}
