/*
 * Deletes leftover drawing and compressed temporary images from the app's private files directory
 * on a background thread, then notifies the listener on the main thread. setArgument must supply
 * both the listener and a context before execute, because delete and onPostExecute use them
 * without null checks.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import utility.U;

public class AttachFileCleanAsyncTask extends AsyncTask<Void, Integer, String> {
	
	private boolean bolDebug = false;
	private String strClassName = AttachFileCleanAsyncTask.class.getSimpleName();
	
	private AttachFileCleanAsyncTaskListener mCallback;
	private Context mContext;
	/**
	 * コールバック用
	 */
	public interface AttachFileCleanAsyncTaskListener {
		void onFinishAttachFileCleanAsyncTask();
	}
	
	
	/**
	 * メインスレッドで設定された値をこのスレッドのフィールドへ取込み
	 * @param callback
	 * @param context
	 */
	public void setArgument(AttachFileCleanAsyncTaskListener callback, Context context) {
		mCallback = callback;
		mContext = context;
	}
	
	/**
	 * バックグラウンド処理前の処理
	 */
	@Override protected void onPreExecute() {
		U.log(strClassName, "onPreExecute()", bolDebug);
	}

	/**
	 * キャンセル処理
	 */
	@Override protected void onCancelled() {
	}
	
	@Override protected String doInBackground(Void... params) {
		// 不要なファイル群を削除
		delete();
		
		return "";
	}
	
	@Override protected void onPostExecute(String strResultMsg) {
		mCallback.onFinishAttachFileCleanAsyncTask();
	}
	
	
	/**
	 * 描画・圧縮画像の一時ファイルを削除
	 */
	private void delete() {
		File[] fileDirList = mContext.getFilesDir().listFiles();
		// Only plain files at the top level are examined; subdirectories are neither entered nor
		// removed. A name matches if it contains either marker anywhere, so both drawing_1.png and
		// old_compressed_x.jpg are deleted.
		for (File file: fileDirList) {
			
			if (file.isFile()) {
				if (file.getName().indexOf("drawing_") != -1
					|| file.getName().indexOf("compressed_") != -1 ) {
					file.delete();
				}
			}

		}
	}
}
