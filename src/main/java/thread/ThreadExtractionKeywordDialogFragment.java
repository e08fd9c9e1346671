/*
 * Asks for a search keyword in a text field. When the search button is pressed, it hides the soft
 * keyboard and passes the text to the target fragment through the listener. Cancel only closes the
 * dialog.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class ThreadExtractionKeywordDialogFragment extends DialogFragment {
	
	/** デバッグ用 */
	private boolean bolDebug=false;
	private String strClassName = ThreadExtractionKeywordDialogFragment.class.getSimpleName();


	public ThreadExtractionKeywordDialogFragment () {
		U.log(strClassName, "construct", bolDebug);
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
		// The view is final so the button handler can find the EditText inside it after the dialog
		// is shown.
		final View view = inflater.inflate(R.layout.thread_extraction_keyword, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("キーワード");
		builder.setView(view);

		builder.setPositiveButton(
			"検索する",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText edtKeyword = (EditText) view.findViewById(R.id.idThreadExtractionKeywordEditText);
					// The text is passed exactly as typed; it is not trimmed, and an empty string
					// is sent as well.
					final String strKeyword = edtKeyword.getText().toString();

					// ソフトキーボードを消す
		            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            // The keyboard is hidden using the field's window token, so it does not stay
		            // open after the dialog closes.
		            imm.hideSoftInputFromWindow(edtKeyword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					try {
						// A null target skips the callback; a target without the listener
						// interface throws ClassCastException.
						ThreadExtractionKeywordDialogClickListener callback = (ThreadExtractionKeywordDialogClickListener) getTargetFragment();
						if (callback!=null) {
							callback.onClickExtractionKeyword(strKeyword);
						}
					} catch (ClassCastException e) {
						throw new ClassCastException("Calling fragment must implement interface");
					}
				}
			}
		);
		// The empty handler still gives the dialog a cancel button that just dismisses it.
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
    public interface ThreadExtractionKeywordDialogClickListener {
        public void onClickExtractionKeyword(String strKeyword);
    }

}
