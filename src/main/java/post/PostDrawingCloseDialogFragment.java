/*
 * Confirms closing the drawing screen without saving. The dialog only relays the choice to the
 * hosting PostDrawingActivity through onClickCloseExecute; the negative button just closes it.
 */
package post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.PostDrawingActivity;

/**
 * PostDrawingCloseDialogFragment
 * お絵かき終了　確認ダイアログ
 */
public class PostDrawingCloseDialogFragment extends DialogFragment {

	public PostDrawingCloseDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("お絵かきの終了");
		builder.setMessage("描いた絵を保存せずに閉じます。よろしいですか？");
		// The activity is fetched at click time, not stored, so a recreated host still receives
		// the call.
		builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((PostDrawingActivity) getActivity()).onClickCloseExecute();
			}
		});
		// キャンセルは閉じるだけ
		builder.setNegativeButton("キャンセル", null);
		return builder.create();
	}
}
