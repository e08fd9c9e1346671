/*
 * Marks tracked threads inactive in the database when their URL now answers 404. doInBackground
 * loads the drawer's thread list, skips threads already inactive or updated within the last 30
 * minutes, probes the rest with isExist, and turns off the active flag for each one that is gone.
 * onPostExecute then tells the listener whether any thread was switched off. setArgument has to be
 * called before execute, since the context and callback are only set there.
 */
package background;

import android.content.Context;
import android.os.AsyncTask;

import database.DatabaseQuery;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import thread.ThreadData;

import utility.D;
import utility.U;

public class BackgroundThreadExistCheckAsyncTask extends AsyncTask<Void, Integer, Void> {
	
	private boolean bolDebug = false;
	private String strClassName = BackgroundThreadExistCheckAsyncTask.class.getSimpleName();
	
	// リスナ
	public interface BackgroundThreadExistCheckAsyncTaskListener {
		public void onBackgroundThreadExistCheckAsyncTaskFinish(boolean bolRefresh);
	}
	private BackgroundThreadExistCheckAsyncTaskListener mCallback; 
	
	// コンテキスト
	private Context mContext;
	
	// フラグ
	boolean bolRefresh = false; // スレリストを更新する

	/**
	 * 引数の設定
	 * @param callback
	 * @param context
	 */
	public void setArgument(
			BackgroundThreadExistCheckAsyncTaskListener callback,	
			Context context) {
		mCallback = callback;
		mContext = context;	
	}
	
	/***
	 * 初期化
	 */
	@Override
	protected void onPreExecute() {
	}

	/**
	 * 非同期で処理する
	 * 30分以上動きがないスレッドの生存を確認する
	 */
	@Override
	protected Void doInBackground(Void... unused) {
		U.log(strClassName, "doInBackground()", bolDebug);
		
		// 最新のスレ情報リストを取得
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		ArrayList<ThreadData> arrThreadDataList = dbQuery.getThreadTabListForDrawer();
		// Epoch seconds, cast to int so it can be compared with intUpdate; e.g. a thread updated
		// 1000 s ago is skipped, because 1000 < 1800 (30 minutes).
		int intCurrentTime = (int) (System.currentTimeMillis() / 1000);
		for(ThreadData threadData : arrThreadDataList) {
			// アクティブなスレで
			if (threadData.intActive == 0) continue;
			
			// 最終更新時間が一定時間以上経っていて
			if (intCurrentTime - threadData.intUpdate < 60*30) {
				continue;
			}
			
			// スレッドが存在するか確認し
			if (isExist(threadData.strUrl)) {
				continue;
			}
			
			// 存在しなければ
			bolRefresh = true;
				
			// アクティブを無効に更新する
			dbQuery.updateThreadTabActiveOffByUrl(threadData.strUrl);			
		}
		dbQuery.close();
		
		return(null);
	}

	/**
	 * 非同期処理後の処理
	 */
	@Override
	protected void onPostExecute(Void unused) {
		// The callback is optional; with none set, the refresh result is dropped.
		if (mCallback != null) {
			mCallback.onBackgroundThreadExistCheckAsyncTaskFinish(bolRefresh);
		}
	}
	
	@Override
	protected void onCancelled() {
	}

	/**
	 * URLのスレッドが生存しているかチェックする
	 * 存在していればtrue, していなければfalseを返す
	 */
	private boolean isExist(String strUrl) {
		// 生存フラグ
		boolean bolExist = true;

		// Any exception, such as a malformed URL, timeout or no network, leaves bolExist true, so
		// only an explicit 404 ever marks a thread as gone.
		try {
			// This setting is static and applies to every HttpURLConnection opened afterwards in
			// the process; with redirects off, a 3xx reply is returned as is and counts as
			// existing.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con =  (HttpURLConnection) new URL(strUrl).openConnection();
			con.setConnectTimeout(D.VAL.HTTP.URL_CON.CONNECTION_TIME_OUT);  // 3秒で接続タイムアウト
			con.setReadTimeout(D.VAL.HTTP.URL_CON.READ_TIME_OUT);  // 5秒でデータ取得タイムアウト
			con.setRequestMethod("GET");
			if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){ // 404の時にfalseを返す
				bolExist = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bolExist;
	}
}
