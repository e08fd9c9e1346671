/*
 * Builds the dialog for editing one stored word, prefilled from the key and word in its arguments,
 * with update, delete and cancel buttons. Update sends the key plus the edited text, and delete
 * sends only the key. Both resolve the receiver through getCallback, which stores the target
 * fragment in a field just before use. getArguments() is not null-checked, so the caller must set
 * arguments before the dialog is created.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class ThreadRefuseEditDialogFragment extends DialogFragment {
	
	/**
	 * Written only by getCallback, so each button handler calls getCallback first instead of
	 * relying on an earlier value.
	 */
	private ThreadRefuseEditDialogClickListener callback;
	
	/*******	デバッグ用	*******/
	private boolean bolDebug = false;
	private String strClassName = ThreadRefuseEditDialogFragment.class.getSimpleName();
	
	// Bundleに渡す際のキー
	public static final String BUNDLE_KEY = "strKey";
	public static final String BUNDLE_WORD = "strWord";
	
	// 更新・削除ボタンを押した際の入力内容をコールバックにより親Fragmentに引き渡す
	public interface ThreadRefuseEditDialogClickListener {
		/**
		 * Only the key is sent, so any edit the user made in the text field is ignored on delete.
		 */
		public void onClickDeleteExecute(String strKey);
		/**
		 * strWord is the raw field text; the receiver strips spaces, cuts it to length and checks
		 * it.
		 */
		public void onClickEditExecute(String strKey, String strWord);
	}

	/**
	 * コンストラクタ
	 */
	public ThreadRefuseEditDialogFragment() {
		super();
		U.log(strClassName, "constructor", bolDebug);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Bundleからデータキーを取得
		final String strKey = getArguments().getString(BUNDLE_KEY);
		// Bundleから単語文字列を取得
		final String strWord = getArguments().getString(BUNDLE_WORD);
		
		// レイアウトファイルを読み込む（ルートの指定はないのでnull）
		final View view = getActivity().getLayoutInflater().inflate(R.layout.thread_refuse_dialog_edit, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("ＮＧヘッダー");
		builder.setView(view);
		
		// Bundleから取り出した単語をEditTextへセット（配置）
		EditText edtEditWard = (EditText) view.findViewById(R.id.idThreadEditRefuseWordEditText);
		
		// A missing word in the arguments leaves the field empty, while the key is still used by
		// both buttons.
		if (strWord != null) edtEditWard.setText(strWord);
		
		
		// ボタンタップ時のリスナを生成
		
		builder.setPositiveButton("更新する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText edtEditWord = (EditText) view.findViewById(R.id.idThreadEditRefuseWordEditText);
				// Reads the field at click time, so it reflects the user's edits rather than the
				// original word.
				String strEditWord = edtEditWord.getText().toString();
				// Skips the callback silently when no target fragment was set, discarding the
				// edit.
				if (getCallback()) callback.onClickEditExecute(strKey, strEditWord);
			}
		});
		builder.setNeutralButton("削除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes by key without any confirmation step.
				if (getCallback()) callback.onClickDeleteExecute(strKey);
			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 処理なし
			}
		});
		
		return builder.create();
	}
	
	/**
	 * 呼び出し元のFragmentをコールバックとして取得し、未設定ならfalseを返す
	 * （インターフェースを実装していなければ例外を投げる）
	 */
	public boolean getCallback() {
		try {
			// Casting a null target succeeds, so a missing target yields false rather than an
			// exception.
			callback = (ThreadRefuseEditDialogClickListener) getTargetFragment();
			if (callback != null) {
				return true;
			} else {
				return false;
			}
		} catch (ClassCastException e) {
			// Rethrown when the target fragment does not implement the listener, which crashes the
			// button click.
			throw new ClassCastException("Calling fragment must implement " + "interface");
		}
	}

}
