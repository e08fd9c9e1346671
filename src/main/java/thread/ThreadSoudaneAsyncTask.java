/*
 * Runs one background request against the board's sd.php endpoint for a single reply number and
 * reports the returned count to a listener on the UI thread. setArgument must be called before
 * execute, since it supplies the listener, Context, thread URL, reply number and list position.
 * postResult builds the URL and cookies and sends a GET; on any failure it leaves a message in
 * strErrMsg. onPostExecute then passes the outcome, message, count and the unchanged position back
 * through ThreadSoudaneAsyncTaskListener.
 */
package thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import utility.D;
import utility.U;

public class ThreadSoudaneAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	// 格納先
	private Context mContext;
	// デバッグ
	private boolean bolDebug = false;
	private String strClassName = ThreadSoudaneAsyncTask.class.getSimpleName();
	// リターンするもの
	String strErrMsg = "";
	int intCount = 0;
	// 引数
	int intNo;
	String strThreadUrl;
	/**
	 * Not used in the request; it is only handed back so the caller can tell which row the result
	 * belongs to.
	 */
	int intPosition = 0;

	public void setArgument(ThreadSoudaneAsyncTaskListener callback,
			Context context, String strThreadUrl, int intNo, int intPosition) {
		this.callback = callback;
		this.mContext = context;
		this.strThreadUrl = strThreadUrl;
		this.intNo = intNo;
		this.intPosition = intPosition;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return postResult();
	}

	@Override
	protected void onPostExecute(Boolean bolResult) {
		// スレッドに処理完了を通知
		callback.onSoudaneTaskFinished(bolResult, strErrMsg, intCount,
				intPosition);
	}

	private boolean postResult() {
		U.log(strClassName, "postResult()", bolDebug);
		String strPostUrl = "";
		// スレのURLから「サーバー/sd.php?板.レス番号」のURLを組み立てる
		String[] arrUrlParse = strThreadUrl.split("/");
		for (int i = 0; i < 3; i++) {
			strPostUrl = strPostUrl + arrUrlParse[i] + "/";
		}
		strPostUrl = strPostUrl + "sd.php?" + arrUrlParse[3] + "." + intNo;
		// プリヘレンスからposttime、deletekeyを取得
		SharedPreferences mPreference = mContext.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		String strPostTime = mPreference.getString("commonPostTime", "");
		if (strPostTime.length() == 0) {
			// ない場合、現在の5分前の時間を持たせる
			strPostTime = String.valueOf(System.currentTimeMillis() - 300000);
		}
		String strDeleteKey = mPreference.getString("commonPostDeleteKey", "");
		// クライアント
		HttpClient httpClient = new DefaultHttpClient();
		// httpパラメータを取得
		HttpParams httpParams = httpClient.getParams();
		// タイムアウトを設定する。
		HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT);// タイムアウトまでの時間
		HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.SOCKET_TIME_OUT);// データ取得のタイムアウト
		// GETにする
		HttpGet httpGet = new HttpGet(strPostUrl);
		// クッキー設定
		String cookie = "posttime=" + strPostTime + "; pwdc=" + strDeleteKey
				+ ";";
		// The stored post time and deletion key travel as cookies, with the thread page sent as
		// Referer.
		httpGet.setHeader("Cookie", cookie);
		// リクエスト用のヘッダを付加
		httpGet.setHeader("Referer", strThreadUrl);
		// レスポンスに備え用意
		HttpResponse res = null;
		try {
			// リクエスト送信
			res = httpClient.execute(httpGet);
			int intStatus = res.getStatusLine().getStatusCode();
			// ステータスがOKではない場合はエラーメッセージ
			if (intStatus != HttpStatus.SC_OK) {
				if (intStatus == 404) {
					strErrMsg = "非対応の板です";
				} else {
					strErrMsg = "HTTP status " + intStatus + " error";
				}
				return false;
			}
			// レスポンス本文(現在のそうだね数)を取得
			String strHtml = EntityUtils
					.toString(res.getEntity(), "Shift_JIS");
			Pattern thePattern = null;
			Matcher theMatcher = null;
			// 正規表現
			thePattern = Pattern.compile("^(\\d+)$");
			theMatcher = thePattern.matcher(strHtml);
			if (theMatcher.find()) {
				intCount = Integer.parseInt(theMatcher.group(1));
				// A count of 0 is reported as the thread having dropped rather than as success.
				if (intCount == 0) {
					strErrMsg = "スレッドが落ちています";
					return false;
				}
			} else {
				strErrMsg = "現在の値を取得できませんでした";
				return false;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
			return false;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			strErrMsg = e.getMessage() != null ? e.getMessage() : "通信エラー";
			return false;
		}
		return true;
	}

	/**
	 * 自分を呼び出したActivityにデータを返すためのインタフェース
	 */
	public interface ThreadSoudaneAsyncTaskListener {
		void onSoudaneTaskFinished(boolean bolResult, String strErrMsg,
				int intCount, int intPosition);
	}

	/**
	 * Set only by setArgument, which must therefore run before execute so onPostExecute has a
	 * listener to call.
	 */
	private ThreadSoudaneAsyncTaskListener callback = null;
}
