/*
 * Shows a dialog for saving a thread as HTML, with a message and two progress bars from 0 to 100,
 * and tells the target fragment when Cancel is pressed. The views exist only after onCreateDialog,
 * so setPercent, setProgressSub and setMessage do nothing if called earlier; callers update the
 * dialog through those setters while it is shown.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class ThreadSaveHtmlDialogFragment extends DialogFragment {

	private boolean	bolDebug			= false;
	private String	strClassName		= ThreadSaveHtmlDialogFragment.class.getSimpleName();

	private TextView mTextView;
	private ProgressBar	mProgressBar;
	private ProgressBar	mProgressBarSub;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		U.log(strClassName, "onCreateDialog()", bolDebug);

		// ダイアログを作成
		View layout = getActivity().getLayoutInflater().inflate(R.layout.thread_dialog_save_html, null);

		// メッセージ
		mTextView = (TextView)layout.findViewById(R.id.idThreadSaveProgressDialogMessage);
		mTextView.setText(getString(R.string.thread_dialog_save_message_please_wait));

		// パーセントゲージ
		mProgressBar = (ProgressBar)layout.findViewById(R.id.idThreadSaveProgressDialogPercent);
		// Both bars have a maximum of 100, so setPercent and setProgressSub expect a percentage.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		// パーセントゲージどぅばー
		mProgressBarSub = (ProgressBar)layout.findViewById(R.id.idThreadSaveProgressDialogPercentSub);
		mProgressBarSub.setMax(100);
		mProgressBarSub.setProgress(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.thread_dialog_save_title));
		builder.setView(layout);
		// Back-press cancel and outside-touch cancel are both off, so the Cancel button is the
		// only way the user can close the dialog.
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
			// キャンセルボタンを押した場合
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The target fragment set by the caller receives the cancel. With no target,
					// nothing is notified. A target that does not implement the listener makes
					// this throw.
					ThreadSaveHtmlDialogListener callback = (ThreadSaveHtmlDialogListener)getTargetFragment();
					if (callback != null) {
						callback.onThreadSaveHtmlDialogClickCancel();
					}
				} catch (ClassCastException e) {
					throw new ClassCastException("Calling fragment must implement interface");
				}
			}
		});

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false); // タッチで終了しない

		return dialog;
	}

	/** パーセントゲージ実行 */
	public void setPercent(int intPercent) {
		// This is null until onCreateDialog has run, so earlier calls are dropped, not stored.
		if (mProgressBar != null){
			mProgressBar.setProgress(intPercent);
		}
	}

	/** パーセントゲージどぅばー実行 */
	public void setProgressSub(int intPercent) {
		if (mProgressBarSub != null){
			mProgressBarSub.setProgress(intPercent);
		}
	}

	/** メッセージ差し替え */
	public void setMessage(String strMessage) {
		if (mTextView != null){
			mTextView.setText(strMessage);
		}
	}

	/** 呼出し元Fragmentに通知 */
	public interface ThreadSaveHtmlDialogListener {
		/** キャンセル */
		void onThreadSaveHtmlDialogClickCancel();
	}
}
