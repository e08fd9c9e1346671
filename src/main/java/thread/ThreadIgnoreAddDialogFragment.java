/*
 * Dialog for entering an NG word. The text field can be pre-filled from the BUNDLE_WORD argument.
 * When the add button is pressed, the field's current text is passed to the target fragment
 * through the listener. Cancel only closes the dialog.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

/**
 * NGワード登録用のダイアログ
 * 
 */
public class ThreadIgnoreAddDialogFragment extends DialogFragment {
	
	/** デバッグ用 */
	private boolean bolDebug=false;
	private String strClassName = ThreadIgnoreAddDialogFragment.class.getSimpleName();

	/**
	 * Optional; when it is absent, the field starts empty.
	 */
	public static final String BUNDLE_WORD = "strWord";		// Activity側からFragment側へ渡すID
	

	public ThreadIgnoreAddDialogFragment () {
		U.log(strClassName, "constructor()", bolDebug);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/* 
	 * Fragmentクラス内でDialog (AlertDialog)を生成
	 * @param savedInstanceState savedInstanceState
	 * @return Dialogオブジェクト
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.thread_ignore_dialog_add, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("ＮＧワード");
		builder.setView(view);

		EditText edtAddWord = (EditText) view.findViewById(R.id.idThreadAddIgnoreWordEditText);
		// getArguments can be null when the fragment is shown without arguments, so this check
		// guards the pre-fill.
		if (getArguments()!=null) {
			String strWord = getArguments().getString(BUNDLE_WORD);
			if (strWord!=null) {
				edtAddWord.setText(strWord);
			}
		}

		builder.setPositiveButton(
			"追加する",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Looked up again from the inflated view because the outer local is not final;
					// this reads the text at click time, including the user's edits.
					EditText edtAddWord = (EditText) view.findViewById(R.id.idThreadAddIgnoreWordEditText);
					// An empty field is sent as an empty string; no check is made here.
					final String strAddWord = edtAddWord.getText().toString();

					try {
						// A null target skips the callback; a target without the listener
						// interface throws ClassCastException.
						ThreadIgnoreAddDialogClickListener callback = (ThreadIgnoreAddDialogClickListener) getTargetFragment();
						if (callback!=null) {
							callback.onClickAddExecute(strAddWord);
						}
					} catch (ClassCastException e) {
						throw new ClassCastException("Calling fragment must implement interface");
					}
				}
			}
		);
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// キャンセル
			}
		});

		AlertDialog dialog = builder.create();
		return dialog;
	}

	// 呼び出し元のFragmentへコールバックを返すためのListener定義
	public interface ThreadIgnoreAddDialogClickListener {
		public void onClickAddExecute(String strAddWord);
	}

}
