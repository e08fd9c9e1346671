/*
 * Shows a dialog whose text field is prefilled from the "boardUpdateUrl" preference. The execute
 * button saves what was typed back to that preference and then notifies the target fragment
 * through BoardFragmentUpdateDialogClickListener. Whoever opens the dialog should set a target
 * fragment that implements that interface; a target that does not implement it makes the click
 * throw ClassCastException.
 */
package board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.zallatro.futabaviewer.R;

import utility.U;

public class BoardUpdateDialogFragment extends DialogFragment {
	private boolean bolDebug = false;
	private String strClassName = BoardUpdateDialogFragment.class.getSimpleName();

	private SharedPreferences mPreference;

	/**
	 * 呼び出し側にPositiveボタンが押下されたことを伝えるためのクラス。
	 */
	public interface BoardFragmentUpdateDialogClickListener {
		/** 実行（OKボタン）が押された */
		void onClickUpdateExecute();
	}
	
	public BoardUpdateDialogFragment() {
		U.log(strClassName, "construct()", bolDebug);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		/** ウィンドウ表示 */
		View view = getActivity().getLayoutInflater().inflate(R.layout.board_dialog_update, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		/** タイトル設定 */
		builder.setTitle(getString(R.string.board_dialog_update_title));
		/** カスタムビュー設定 */
		builder.setView(view);
		/** 更新URL表示 */
		final EditText edtUpdateUrl = (EditText)view.findViewById(R.id.idBoardUpdateUrlEditText);
		mPreference = getActivity().getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		String strUpdateUrl = mPreference.getString("boardUpdateUrl", "");
		edtUpdateUrl.setText(strUpdateUrl);
		
		/** 実行ボタン */
		builder.setPositiveButton(getString(R.string.board_dialog_update_positive_execute), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/** ユーザの入力値取得 */
				String strInputData = edtUpdateUrl.getText().toString();
				// Two fixed keywords are swapped for the top-page URL resource before saving. Any
				// other input, including empty text, is saved exactly as typed.
				if (strInputData.equals("debug")
				 || strInputData.equals("E&E")) {
					strInputData = getActivity().getString(R.string.board_dialog_update_url_top);
				}
				SharedPreferences.Editor editor = mPreference.edit();
				editor.putString("boardUpdateUrl", strInputData);
				// commit writes synchronously, so the listener called next already reads the new
				// value.
				editor.commit();

				try {
					BoardFragmentUpdateDialogClickListener callback =
						(BoardFragmentUpdateDialogClickListener)getTargetFragment();
					// Without a target fragment, the value is still saved but no one is notified.
					if (callback != null) {
						callback.onClickUpdateExecute();
					}
				} catch (ClassCastException e) {
					// The exception is rethrown with a clearer message, so it still escapes the
					// click handler.
					throw new ClassCastException("Calling fragment must implement interface");
				}
			}
		});

		/** キャンセルボタン */
		builder.setNegativeButton(getString(R.string.board_dialog_update_negative_cancel), new DialogInterface.OnClickListener() {
			// The handler is empty; an AlertDialog button dismisses the dialog by itself, so
			// cancel closes it without saving anything.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/** 画面を閉じる */
			}
		});

		/** 生成 */
		return builder.create();

	}
	

}
