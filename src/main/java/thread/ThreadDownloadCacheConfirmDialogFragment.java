/*
 * Asks the user to confirm downloading the cached copy of all posts in a thread. The thread URL
 * and post count arrive in the arguments, and the count is prefixed to a resource string to form
 * the message. The execute button passes the URL to the hosting activity through
 * ThreadDownloadCacheConfirmClickListener, and cancel only closes the dialog.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.zallatro.futabaviewer.R;

import utility.U;

/* ==================================================
 * スレッド画面 全レスキャッシュDL確認ダイアログフラグメント
 * ================================================== */
public class ThreadDownloadCacheConfirmDialogFragment extends DialogFragment {
	// 変数
	private boolean bolDebug = false;
	private String strClassName = ThreadDownloadCacheConfirmDialogFragment.class.getSimpleName();

	// 固定値
	public static final String BUNDLE_THREAD_URL = "strThreadUrl";
	public static final String BUNDLE_RES_COUNT = "intResCount";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// ダイアログ作成
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both values must be put under BUNDLE_THREAD_URL and BUNDLE_RES_COUNT, and a missing
		// count reads as 0. With a count of 120, the message reads "120" followed by the resource
		// text.
		Bundle args = getArguments();
		// スレッドURLをセット
		String strThreadUrl = args.getString(BUNDLE_THREAD_URL);
		// レス数をセット
		int intResCount = args.getInt(BUNDLE_RES_COUNT);
		
		// 処理開始
		U.log(strClassName, "onCreateDialog()", bolDebug);
		
		// ビルダー初期化
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// タイトル
		builder.setTitle(getString(R.string.thread_dialog_download_cache_title));
		// メッセージ
		builder.setMessage(intResCount  + getString(R.string.thread_dialog_download_cache_message));
		// OKボタン
		builder.setPositiveButton(getString(R.string.thread_dialog_download_cache_execute), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unlike the other dialogs here, this listener is the hosting activity, not a
				// target fragment. The activity must implement the interface, or the cast fails
				// when execute is pressed.
				try {
					// イベント実行アクティビティを取得
					ThreadDownloadCacheConfirmClickListener callback = ((ThreadDownloadCacheConfirmClickListener) getActivity());
					// コールバックのメソッドを呼び出す
					if (callback != null) {
						// スレッド画面 全レスDL確認ダイアログ ＞ 実行 クリックイベント
						callback.onClickThreadDownloadCacheConfirmExecute(strThreadUrl);
					}
				} catch (ClassCastException e) {
					// Rethrown with a fixed message so a host that does not implement the
					// interface fails visibly.
					throw new ClassCastException(
							"Calling fragment must implement interface");
				}
			}
		});
		// キャンセルボタン
		builder.setNegativeButton(getString(R.string.board_dialog_delete_negative_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		// アラートダイアログ作成
		return builder.create();
	}

	/* ==================================================
	 * インターフェース
	 * ================================================== */
	public interface ThreadDownloadCacheConfirmClickListener {
		public void onClickThreadDownloadCacheConfirmExecute(String strThreadUrl);
	}
}
