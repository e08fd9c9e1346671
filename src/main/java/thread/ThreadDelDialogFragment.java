/*
 * Builds the confirmation dialog for a deletion request on one post. The post number arrives in
 * the arguments under BUNDLE_NO and is shown in the title. The send button hands that number, with
 * the fixed type code "110", to the target fragment through ThreadDelDialogClickListener. The
 * cancel button only closes the dialog.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import utility.U;

/* ==================================================
 * スレッド画面 削除依頼ボタン 削除依頼ダイアログフラグメント
 * ================================================== */
public class ThreadDelDialogFragment extends DialogFragment {
	// 変数
	private boolean bolDebug = false;
	private String strClassName = ThreadDelDialogFragment.class
			.getSimpleName();

	// 固定値
	public static final String BUNDLE_NO = "intNo";

	// コンストラクタ
	public ThreadDelDialogFragment() {
		U.log(strClassName, "constructor()", bolDebug);
	}

	// ダイアログのクリック引数
	String strHeaderText;
	/**
	 * Set in onCreateDialog and read later by the send button's listener, so it holds the number
	 * of the post the dialog was opened for.
	 */
	private String strResponseNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// ダイアログ作成
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Bundle.getInt yields 0 when BUNDLE_NO was never put, so a missing number shows up as
		// "No.0" instead of failing.
		Bundle args = getArguments();
		// ボタンのNo取得
		int intNo = args.getInt(BUNDLE_NO);
		strResponseNo = String.valueOf(intNo);
		if (strResponseNo.length() == 0) {
			U.toast(" Noが見つかりませんでした ", getActivity());
			dismiss();
		}
		// ビルダー初期化
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// ダイアログタイトルを設定
		builder.setTitle("削除依頼 No." + strResponseNo);
		// OKボタン
		builder.setPositiveButton("送信する", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The target fragment is cast at click time, so a target that does not implement
				// the listener fails only when send is pressed. If no target is set, nothing is
				// sent.
				try {
					// ターゲットフラグメント取得、イベント実行フラグメントを取得
					ThreadDelDialogClickListener callback = ((ThreadDelDialogClickListener) getTargetFragment());
					// コールバックのメソッドを呼び出す
					if (callback != null) {
						// スレッド画面 削除依頼ボタン 削除依頼ダイアログ ＞ 送信ボタン クリックイベント
						callback.onClickDelDialog(strResponseNo, "110");
					}
				} catch (ClassCastException e) {
					// Rethrown with a fixed message instead of being swallowed, so a wrongly wired
					// caller fails visibly.
					throw new ClassCastException(
							"Calling fragment must implement interface");
				}
			}
		});
		// キャンセルボタン
		builder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// アラートダイアログ作成
		return builder.create();
	}

	/* ==================================================
	 * インターフェース
	 * ================================================== */
	public interface ThreadDelDialogClickListener {
		// スレッド画面 削除依頼ボタン 削除依頼ダイアログ ＞ 送信ボタン クリックイベント
		public void onClickDelDialog(String strResponseNo, String strDeleteType);
	}
}
