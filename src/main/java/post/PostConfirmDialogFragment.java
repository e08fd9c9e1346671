/*
 * Shows a yes/no dialog asking the user to confirm a post. The positive button calls
 * onClickConfirmExecute on the hosting activity, which must implement PostConfirmClickListener;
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
 * PostConfirmDialogFragment
 * 投稿　確認ダイアログ
 */
public class PostConfirmDialogFragment extends DialogFragment {

	private boolean bolDebug = false;
	private String strClassName = PostConfirmDialogFragment.class.getSimpleName();

	/**
	 * コンストラクタ
	 */
	public PostConfirmDialogFragment(){
		// A public no-argument constructor lets the framework re-create the fragment; it only
		// logs.
		U.log(strClassName, "construtor()", bolDebug);
	}

	/**
	 * onCreateDialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Dialogを生成する
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// タイトルを設定
		builder.setTitle(getString(R.string.post_confirm_dialog_title));

		// メッセージを設定
		builder.setMessage(getString(R.string.post_confirm_dialog_message));

		// ボタンを設定
		builder.setPositiveButton(getString(R.string.post_confirm_dialog_positive_execute), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				try {
					// If the activity does not implement the interface, the cast fails, the stack
					// trace is printed and nothing is posted.
					PostConfirmClickListener confirmListener = (PostConfirmClickListener) getActivity();

					// アクティビティにデータを渡す
					confirmListener.onClickConfirmExecute();

				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		});

		// ボタンを設定
		builder.setNegativeButton(getString(R.string.post_confirm_dialog_negative_cancel), new DialogInterface.OnClickListener() {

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
	public interface PostConfirmClickListener {
		/**
		 * Called on the hosting activity once the user confirms.
		 */
		public void onClickConfirmExecute();
	}
}
