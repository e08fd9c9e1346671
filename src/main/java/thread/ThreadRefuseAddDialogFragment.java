/*
 * Builds the dialog for adding one word: a text field, optionally prefilled from the arguments,
 * with an add button and a cancel button. On add, the raw text goes to the target fragment through
 * ThreadRefuseAddDialogClickListener. The caller must call setTargetFragment before show for the
 * text to reach anyone. The caller also does all trimming and checking.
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

public class ThreadRefuseAddDialogFragment extends DialogFragment {
	
	/*******	デバッグ用	*******/
	private boolean bolDebug = false;
	private String strClassName = ThreadRefuseAddDialogFragment.class.getSimpleName();
	
	// Bundleに渡す際のキー
	public static final String BUNDLE_WORD = "strWord";
	
	// 登録ボタンを押した際の入力内容をコールバックにより親Fragmentに引き渡す
	public interface ThreadRefuseAddDialogClickListener {
		/**
		 * Receives the field text exactly as typed, which may be empty or contain spaces; the
		 * receiver does all validation.
		 */
		public void onClickAddExecute(String strWord);
	}
	
	/**
	 * コンストラクタ
	 */
	public ThreadRefuseAddDialogFragment() {
		super();
		U.log(strClassName, "constructor()", bolDebug);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// レイアウトファイルを読み込む（ルートの指定はないのでnull）
		final View view = getActivity().getLayoutInflater().inflate(R.layout.thread_refuse_dialog_add, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("ＮＧヘッダー");
		builder.setView(view);
		
		// Used only for prefilling here; the add handler looks the field up again through the same
		// final view.
		final EditText edtAddWord = (EditText) view.findViewById(R.id.idThreadAddRefuseWordEditText);
		
		// 入力チェックエラー時のUI調整用としてBundleから単語を取り出し、EditTextへセット（配置）
		if (getArguments() != null) {
			// Arguments are null when the dialog is opened fresh by createAddDialog, which sets
			// none, so the field starts empty.
			String strWord = getArguments().getString(BUNDLE_WORD);
			if (strWord != null) edtAddWord.setText(strWord);
		}
		
		
		// ボタンタップ時のリスナを生成
		
		// 登録ボタンをタップするとコールバックで登録単語を返す
		builder.setPositiveButton("追加する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the text at click time, so edits made after the prefill are included.
				EditText edtAddWord = (EditText) view.findViewById(R.id.idThreadAddRefuseWordEditText);
				String strAddWord = edtAddWord.getText().toString();
				
				ThreadRefuseAddDialogClickListener callback;
				try {
					// A null target casts without error and the callback is skipped, so the input
					// is silently dropped. A target that lacks the interface makes the cast fail
					// and the click crash with the rethrown exception.
					callback = (ThreadRefuseAddDialogClickListener) getTargetFragment();
					if (callback != null) callback.onClickAddExecute(strAddWord);
				} catch (ClassCastException e) {
					throw new ClassCastException("Calling fragment must implement " + "interface");
				}
			}
		});
		// キャンセルボタンでダイアログを閉じる
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 処理なし
			}
		});
		// AlertDialog buttons dismiss the dialog after their handler runs, which is why cancel
		// needs no code.
		return builder.create();
	}

}
