/*
 * Shows a yes/no dialog asking the user to confirm discarding a post. The positive button calls
 * onClickDiscardExecute on the hosting activity, which must implement PostDiscardClickListener;
 * the negative button only closes the dialog.
 */
package post;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * PostDiscardDialogFragment
 * 投稿破棄　確認ダイアログ
 */
public class PostDiscardDialogFragment extends DialogFragment {

	private boolean bolDebug = false;
	private String strClassName = PostDiscardDialogFragment.class.getSimpleName();

	/**
	 * Constractor
	 */
	public PostDiscardDialogFragment(){
		// A public no-argument constructor lets the framework re-create the fragment; it only
		// logs.
		U.log(strClassName, "constructor()", bolDebug);
	}

	/**
	 * onCreateDialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Dialogを生成する
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// タイトルを設定
		builder.setTitle(getString(R.string.post_discard_dialog_title));

		// メッセージを設定
		builder.setMessage(getString(R.string.post_discard_dialog_message));

		// ボタンを設定
		builder.setPositiveButton(getString(R.string.post_discard_dialog_positive_execute),
		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				try {
					// If the activity does not implement the interface, the cast fails, the stack
					// trace is printed and nothing is discarded.
					PostDiscardClickListener discardListener = (PostDiscardClickListener) getActivity();

					// アクティビティにデータを渡す
					discardListener.onClickDiscardExecute();

				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		});

		// ボタンを設定
		builder.setNegativeButton(getString(R.string.post_discard_dialog_negative_cancel),
		new DialogInterface.OnClickListener() {

			// AlertDialog closes itself when any button is pressed, so cancelling needs no code.
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

		// ダイアログ生成
		return builder.create();
	}
	
	/**
	 * Interface
	 */
	public interface PostDiscardClickListener {
		/**
		 * Called on the hosting activity once the user confirms the discard.
		 */
		public void onClickDiscardExecute();
	}
}
