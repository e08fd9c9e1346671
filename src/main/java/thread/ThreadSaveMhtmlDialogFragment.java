/*
 * Runs the second stage of an MHTML save inside a dialog. The generated HTML is loaded into an
 * embedded WebView and archived with saveWebArchive to a temporary file in the app's files
 * directory. That file is then copied into the user's chosen document tree, and the temporary file
 * is deleted. save() runs setupDir, setupWebView and loadWebView in that order. The shared
 * bolStatus flag makes each later step skip after a failure, and strMessage holds the result text.
 * The rest of the work continues asynchronously from onPageFinished. Early failures and the
 * finished archive both end in finish(), which passes strMessage to the target fragment.
 */
package thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import utility.U;

public class ThreadSaveMhtmlDialogFragment extends DialogFragment {

	private ProgressBar	mProgressBarPercent;
	private TextView 	mTextViewMessage;
	private WebView  	mWebView;

	private ThreadTabActivity mActivity;

	private boolean	bolDebug			= false;
	private String	strClassName		= ThreadSaveMhtmlDialogFragment.class.getSimpleName();
	/**
	 * Set by Cancel. Only onPageFinished reads it, to skip archiving a page that finishes loading
	 * after the cancel.
	 */
	private boolean bolRequestCancel	= false; // キャンセルフラグ
	/**
	 * Once this is false, the remaining steps do nothing and strMessage holds the reason.
	 */
	private boolean	bolStatus	 	 	= true;  // ステータス falseの場合は処理中止

	private Uri		uriSaveDir;									// 保存先ディレクトリ
	private String	strMessage 			= "";					// メッセージ
	private String	strHtml		 		= "";					// html
	private String	strSaveFileName 	= "";					// ファイル名
	private String 	strSaveFilePath		= ""; 					// 一時保存用のファイルパス

	private ThreadData		mThreadData;						// スレッドデータ

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		U.log(strClassName, "onCreateDialog()", bolDebug);

		// ダイアログを作成
		if (mActivity == null) {
			// Falls back to the hosting activity when setActivity was not called. The cast needs a
			// ThreadTabActivity host.
			mActivity = (ThreadTabActivity) getActivity();
		}
		View layout = mActivity.getLayoutInflater().inflate(R.layout.thread_dialog_save_mhtml, null);

		// メッセージ
		mTextViewMessage = (TextView)layout.findViewById(R.id.idThreadSaveMhtmlMessage);
		mTextViewMessage.setText(getString(R.string.thread_dialog_save_message_please_wait));

		// パーセントゲージ
		mProgressBarPercent = (ProgressBar)layout.findViewById(R.id.idThreadSaveMhtmlPercent);
		mProgressBarPercent.setMax(100);
		mProgressBarPercent.setProgress(0);

		// ウェブビュー
		mWebView = (WebView) layout.findViewById(R.id.idThreadSaveMhtmlBrowser);

		// ダイアログ
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.thread_dialog_save_title));
		builder.setView(layout);
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
			// キャンセルボタンを押した場合
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// キャンセルフラグを立てる
				bolRequestCancel = true;
				try {
					// The flag is set before the target fragment is notified, so a page that
					// finishes loading afterwards is not archived.
					ThreadSaveMhtmlDialogListener callback = (ThreadSaveMhtmlDialogListener)getTargetFragment();
					if (callback != null) {
						callback.onThreadSaveMhtmlDialogClickCancel();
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

	/** 呼出しもとActivityのインスタンスを取得 */
	public void setActivity(ThreadTabActivity activity) {
		mActivity = activity;
	}

	/** スレッドデータを設定 */
	public void setThreadData(ThreadData threadData) {
		mThreadData = threadData;
	}

	/** Htmlをセット */
	public void setHtml(String html) {
		// save() reads this, mThreadData and mActivity, and it uses mWebView from onCreateDialog.
		// So the setters and the dialog's creation must all come before save().
		strHtml = html;
	}

	/** 処理実行 */
	public void save() {
		// ディレクトリセットアップ
		setupDir();

		// ウェブビューセットアップ
		setupWebView();

		// ロード
		loadWebView();

		// ステータス異常の場合、完了
		if (!bolStatus) {
			// Only failures found synchronously end here. On success, finish is reached later
			// through onPageFinished and file().
			finish();
		}
	}

	/** ディレクトリセットアップ */
	private void setupDir() {
		// 保存ディレクトリ
		uriSaveDir = Uri.parse(mActivity.getSharedPreferences("preferences", 0).getString("commonDownLoadDirUri", ""));
		// The tree URI stored under "commonDownLoadDirUri" must be readable and writable;
		// otherwise the save fails with a directory message before any WebView work. The temp path
		// keeps only the name part of the U.getStrictFileName result, so the file lands directly
		// in the app's files directory.
		DocumentFile fileDownloadDir =  DocumentFile.fromTreeUri(mActivity, uriSaveDir);
		if (fileDownloadDir.canRead() && fileDownloadDir.canWrite()) {

			// ファイル名セット（板名_タイトル_スレ番号_日時.mht）
			strSaveFileName = mThreadData.strBoardName + "_" + U.trimString(mThreadData.strTitle, 4) + "_" + mThreadData.intNo + "_" + U.getCurrentDate("yyyyMMdd_HHmmss") + ".mht";

			// セーブ用ファイルパス
			strSaveFilePath = new File(mActivity.getFilesDir(), new File(U.getStrictFileName(strSaveFileName)).getName()).getAbsolutePath();
		}
		else {
			bolStatus = false;
			strMessage = mActivity.getString(R.string.thread_dialog_save_caution_dir_is_unavailable);
		}
	}

	/** ウェブビューセットアップ */
	private void setupWebView() {
		// Both clients are installed only when the directory check passed. Load progress fills the
		// upper half of the bar: for example, WebView progress 40 gives 40 / 2 + 50 = 70.
		if (bolStatus) {
			// ウェブビュークライアント
			mWebView.setWebViewClient(new WebViewClient() {
				/** リンクをタップしたときに標準ブラウザを起動させない */
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
					// Returning true stops any link tap from navigating away from the page being
					// archived.
					return true;
				}

				/** ページロード完了時 */
				@Override
				public void onPageFinished(WebView view, String strUrl) {
					// ファイル作成
					if(strUrl.indexOf("data") != -1 && bolRequestCancel == false){
						// The page from loadData has a data: URL, which matches "data". With
						// autoname false, saveWebArchive writes to strSaveFilePath exactly, and
						// its callback then starts the copy.
						mWebView.saveWebArchive(strSaveFilePath, false, new ValueCallback<String>() {
						    @Override
						    public void onReceiveValue(String strValue) {
						    	file();
						    }
						});
					}
				}
			});

			// ウェブクロームクライアント
			mWebView.setWebChromeClient(new WebChromeClient() {
				/** HTML読み込み中のプログレスを取得 */
				@Override
				public void onProgressChanged(WebView view, int intProgress) {
					// プログレスバー
					mProgressBarPercent.setProgress(intProgress / 2 + 50);
				}
			});
		}
	}

	/** ロード */
	private void loadWebView() {
		if (bolStatus) {
			// Htmlが空なら失敗
			if (strHtml.length() == 0) {
				// An empty page cannot be archived, so the save fails here and does not wait for
				// onPageFinished.
				bolStatus = false;
				strMessage = mActivity.getString(R.string.thread_dialog_save_caution_webview_failure);
			}
			else {
				// The HTML is passed base64-encoded with no line wrapping so its non-ASCII text
				// reaches the WebView intact. getBytes uses the platform default charset, which is
				// UTF-8 on Android.
				mWebView.loadData(Base64.encodeToString(strHtml.getBytes(), Base64.NO_WRAP), "text/html; charset=utf-8", "base64"); // → onPageFinishedへ進む
			}
		}
	}

	/** ファイル操作 */
	private void file() {
		// ファイルをセーブ先にコピー
		copy();

		// 一時ファイルを削除
		delete();

		// 完了
		finish();
	}

	/** ファイルをセーブ先にコピー */
	private void copy() {
		if (bolStatus) {
			DocumentFile fileDownloadDir =  DocumentFile.fromTreeUri(mActivity, uriSaveDir);
			try {
				// The file is created in the tree under the name from U.getStrictFileName, and the
				// temp archive is streamed into it 1 KB at a time. Any exception marks the save as
				// failed and uses the exception's own message.
				DocumentFile fileSave = fileDownloadDir.createFile(U.getMimeType(strSaveFileName), U.getStrictFileName(strSaveFileName));
				OutputStream outputStream = mActivity.getContentResolver().openOutputStream(fileSave.getUri());
				InputStream inputStream = new FileInputStream(strSaveFilePath);
				int intRead = 0;
				byte[] bytes = new byte[1024];
				while ((intRead = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, intRead);
				}
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				bolStatus = false;
				strMessage = e.getMessage();
			} catch (Exception e) {
				bolStatus = false;
				strMessage = e.getMessage();
			}
			if (bolStatus) {
				// The success text is set only when the copy completed; delete() may still replace
				// it.
				strMessage = mActivity.getString(R.string.thread_dialog_save_complete);
			}
		}
	}

	/** 一時ファイルを削除 */
	private void delete() {
		if (bolStatus) {
			File file = new File(strSaveFilePath);
			// If the temp file still exists but cannot be deleted, the success text is swapped for
			// a warning, while bolStatus stays true.
			if (file.canRead() && !file.delete()) {
				strMessage = mActivity.getString(R.string.thread_dialog_save_caution_temp_delete_failure);
			}
		}
	}

	/** 完了 */
	private void finish() {
		try {
			// The target fragment must implement the listener. With no target, the result is
			// dropped.
			ThreadSaveMhtmlDialogListener callback = (ThreadSaveMhtmlDialogListener)getTargetFragment();
			if (callback != null) {
				callback.onThreadSaveMhtmlDialogFinish(strMessage);
			}
		} catch (ClassCastException e) {
			throw new ClassCastException("Calling fragment must implement interface");
		}
	}

	/** プログレスをセット */
	public void setProgress(int intPercent) {
		// This is null before onCreateDialog, so earlier calls are ignored.
		if (mProgressBarPercent != null){
			mProgressBarPercent.setProgress(intPercent);
		}
	}

	/** メッセージをセット */
	public void setMessage(String strMessage) {
		if (mTextViewMessage != null){
			mTextViewMessage.setText(strMessage);
		}
	}

	/** 呼出し元Fragmentに通知 */
	public interface ThreadSaveMhtmlDialogListener {
		/** キャンセル */
		void onThreadSaveMhtmlDialogClickCancel();

		/** 完了 */
		void onThreadSaveMhtmlDialogFinish(String strMessage);
	}
}
