/*
 * Checks in the background whether a thread URL still answers on its own server. Only when it does
 * not, and U.isNijiura accepts the URL, it asks a cache server whether it holds a copy and how
 * many replies that copy has. The caller must call setArgument and setThreadData before execute,
 * because doInBackground reads mThreadData and mContext. Results are kept in fields written on the
 * worker thread and passed, with any error text, to the listener in a single call from
 * onPostExecute on the UI thread. A cancelled task never calls the listener, since onCancelled is
 * empty and AsyncTask skips onPostExecute after cancellation.
 */
package thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import utility.D;
import utility.U;

/**
 * スレがふたば鯖・キャッシュ鯖に存在するかを問い合わせるAsyncTask
 *
 */
public class ThreadExistCheckerAsyncTask extends AsyncTask<Void,Integer,Void> {
	
	/** デバッグ用 */
	private boolean bolDebug = false;
	private String strClassName = ThreadExistCheckerAsyncTask.class.getSimpleName();

	private Context mContext;
	/**
	 * Only checkFutabaServer writes failure text here, so a cache-server failure never changes it.
	 */
	private String strErrMsg;				// エラーメッセージ文字列
	private ThreadData mThreadData;			// UIスレッドから渡されるスレッドデータ
	private boolean bolExistFutabaServer = false;
	private boolean bolExistCacheServer = false;
	/**
	 * -1 means no count; it is replaced only when the cache server answers with a positive number.
	 */
	private int intCacheResCount = -1;
	private ThreadExistCheckerAsyncTaskListener mCallback;

	/**
	 * Must be called before execute: onPostExecute calls mCallback without a null check, and
	 * checkCacheServer reads preferences through mContext.
	 */
	public void setArgument(ThreadExistCheckerAsyncTaskListener callback, Context context) {
		mCallback = callback;
		mContext = context;
	}

	public void setThreadData(ThreadData threadData) {
		mThreadData = threadData;
	}

	/**
	 * AsyncTask検証前処理
	 */
	@Override
	protected void onPreExecute(){
		// An empty string tells the listener that no failure text was recorded.
		strErrMsg = "";
	}

	/**
	 * AsyncTask検証中処理
	 */
	@Override
	protected Void doInBackground(Void...arg) {
		bolExistFutabaServer = checkFutabaServer();
		// When the direct request succeeds or the URL is not accepted, bolExistCacheServer stays
		// false and intCacheResCount stays -1.
		if (bolExistFutabaServer == false && U.isNijiura(mThreadData.strUrl)) {
			bolExistCacheServer = checkCacheServer();
		}
		return null;
	}

	/**
	 * AsyncTask検証後処理
	 */
	@Override
	protected void onPostExecute(Void arg) {
		// The same ThreadData instance is handed back so the listener knows which thread the
		// result belongs to.
		mCallback.onThreadExistCheckerTaskFinished(
			bolExistFutabaServer,
			bolExistCacheServer,
			intCacheResCount,
			strErrMsg,
			mThreadData);
	}

	/**
	 * AsyncTaskキャンセル時の処理
	 */
	@Override
	protected void onCancelled(){
		
	}


	/**
	 * スレがふたば鯖に存在するか否かを取得
	 */
	private boolean checkFutabaServer() {
		U.log(strClassName, "checkFutabaServer()", bolDebug);

		try {
			URL mURL = new URL(mThreadData.strUrl);
			HttpURLConnection con = (HttpURLConnection)mURL.openConnection();
			con.setConnectTimeout(D.VAL.HTTP.URL_CON.CONNECTION_TIME_OUT);	//接続タイムアウトを設定
			con.setReadTimeout(D.VAL.HTTP.URL_CON.READ_TIME_OUT);		//受信タイムアウトを設定
			con.setRequestMethod("GET");

			// Only 200 counts as present; for example, a 404 returns false with strErrMsg set to
			// "Http 404 Error".
			int intHttpStatus = con.getResponseCode();
			if( intHttpStatus == HttpURLConnection.HTTP_OK ) {
				return true;
			} else {
				strErrMsg = "Http "+intHttpStatus+" Error";
			}

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
		} catch (Exception e) {
			e.printStackTrace();
			// Other failures, such as a malformed URL or an unknown host, land here; the exception
			// message is appended on a new line when there is one.
			strErrMsg = "通信エラー" + (e.getMessage()!=null ? "\n" + e.getMessage() : "");
		}
		return false;
	}

	/**
	 * スレがキャッシュ鯖に存在するか否かを取得
	 */
	private boolean checkCacheServer() {
		U.log(strClassName, "checkCacheServer()", bolDebug);

		try {
			// The stored user id is sent as a cookie; when none is stored, the header becomes
			// "id=;".
			SharedPreferences prefs = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			String strUserId = prefs.getString("commonUserId", "");

			String strTargetUrl = "http://cacheserver.example/api/exist/";
			// Both query values are URL-encoded as UTF-8, so characters such as ? and & in the
			// thread URL cannot split the query string.
			strTargetUrl += "?url="    + URLEncoder.encode(mThreadData.strUrl, "UTF-8");
			strTargetUrl += "&device=" + URLEncoder.encode(U.getUserAgent(mContext), "UTF-8");

			HttpGet httpGet = new HttpGet(strTargetUrl);
			httpGet.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
			httpGet.addHeader("Cache-Control", "no-cache");
			httpGet.addHeader("Cookie", "id="+strUserId+";");

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams mHttpParams = httpClient.getParams();
			// A 3-second connect timeout and a 10-second read timeout, set here and independent of
			// the D.VAL values used for the direct request.
			HttpConnectionParams.setConnectionTimeout(mHttpParams, 3000);
			HttpConnectionParams.setSoTimeout(mHttpParams, 10000);

			HttpResponse response = httpClient.execute(httpGet);
			int intStatusCode = response.getStatusLine().getStatusCode();
			if (intStatusCode==HttpStatus.SC_OK) {
				String strHtml = EntityUtils.toString(response.getEntity(), "UTF-8");
				// The body must be a bare decimal count; "abc", or "12" followed by a newline,
				// throws NumberFormatException, which is caught below and returns false.
				int intResCount = Integer.valueOf(strHtml);
				// A count of 0 or less returns false and leaves intCacheResCount at -1.
				if (intResCount>0) {
					intCacheResCount = intResCount;
					return true;
				}
			}

		} catch (ConnectTimeoutException e) {
			// 接続タイムアウト
			e.printStackTrace();

		} catch (SocketTimeoutException e) {
			// 通信タイムアウト
			e.printStackTrace();
			
		} catch (Exception e) {
			// 通信エラーをログとして出力
			e.printStackTrace();
		}
		// Failures here are only printed; strErrMsg keeps whatever the direct request left in it.
		return false;
	}


	/**
	 * isCacheServer can be true only when isFutabaServer is false, because the cache check runs
	 * only after a failed direct request.
	 */
	public interface ThreadExistCheckerAsyncTaskListener {
		public void onThreadExistCheckerTaskFinished(boolean isFutabaServer, boolean isCacheServer, int intCacheResCount, String strErrMsg, ThreadData threadData);
	}

}
