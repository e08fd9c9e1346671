/*
 * Edits or deletes one stored NG word, identified by a key passed in the arguments along with the
 * current word. Update sends the key and the edited text; delete sends only the key. Both buttons
 * first call getCallback, which resolves the target fragment into the callback field just before
 * it is used.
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
 * NGワード編集用ダイアログ
 * 
 */
public class ThreadIgnoreEditDialogFragment extends DialogFragment {
	
	/** デバッグ用 */
	private boolean bolDebug=false;
	private String strClassName = ThreadIgnoreEditDialogFragment.class.getSimpleName();

	/**
	 * The key is never shown to the user; it is passed back unchanged so the caller knows which
	 * entry to change.
	 */
	public static final String BUNDLE_KEY = "strKey";			// Activity側からFragment側へ渡すID
	public static final String BUNDLE_WORD = "strWord";			// Activity側からFragment側へ渡すID

	/**
	 * Reassigned by getCallback on each button press, so it always reflects the current target
	 * fragment.
	 */
	private ThreadIgnoreEditDialogClickListener callback;
	

	public ThreadIgnoreEditDialogFragment () {
		U.log(strClassName, "constructor", bolDebug);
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
		// getArguments must be non-null here; a missing key comes back as null and is passed on as
		// null.
		final String strKey = getArguments().getString(BUNDLE_KEY);
		final String strWord = getArguments().getString(BUNDLE_WORD);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.thread_ignore_dialog_edit, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("ＮＧワード");
		builder.setView(view);

		EditText edtEditWard = (EditText) view.findViewById(R.id.idThreadEditIgnoreWordEditText);
		if (strWord!=null) {
			edtEditWard.setText(strWord);
		}

		builder.setPositiveButton(
			"更新する",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText edtEditWord = (EditText) view.findViewById(R.id.idThreadEditIgnoreWordEditText);
					final String strEditWord = edtEditWord.getText().toString();
					// getCallback must run first because it fills callback; it returns false when
					// no target is set, and the press then does nothing.
					if (getCallback()) {
						callback.onClickEditExecute(strKey, strEditWord);
					}
				}
			}
		);
		builder.setNeutralButton("削除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getCallback()) {
					// Deletes immediately on press, without asking for confirmation.
					callback.onClickDeleteExecute(strKey);
				}
			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// キャンセル
			}
		});

		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Returns true only when a target fragment is set; a target that does not implement the
	 * listener throws ClassCastException with a plainer message.
	 */
	public boolean getCallback() {
		try {
			callback = (ThreadIgnoreEditDialogClickListener) getTargetFragment();
			return (callback!=null);
		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}
	

	// 呼び出し元のFragmentへコールバックを返すためのListener定義
	public interface ThreadIgnoreEditDialogClickListener {
		public void onClickEditExecute(String strKey, String strEditWord);
		public void onClickDeleteExecute(String strKey);
	}

}
