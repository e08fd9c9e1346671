/*
 * Fetches a thread's cached body as JSON from a cache server in the background and stores it in
 * the local database. setArgument must be called before execute, because every step reads the
 * listener, context and thread URL it stores. doInBackground reads the user ID from preferences,
 * then runs three stages in turn: board check, HTTP fetch and database save. Each stage runs only
 * if the one before succeeded, and the first failure leaves its reason in strErrMsg. A
 * non-cancelable spinner is shown meanwhile, and onPostExecute closes it and reports bolResult and
 * strErrMsg to the listener.
 */
package thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import database.DatabaseQuery;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import utility.U;

/* ==================================================
 * スレッド画面 キャッシュダウンロードIN 本文取得AsyncTask
 * ================================================== */
public class ThreadDownloadCacheAsyncTask extends AsyncTask<Void, Integer, Void> {
	// 変数
	private boolean bolDebug = false;
	private String strClassName = ThreadDownloadCacheAsyncTask.class.getSimpleName();
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private String strThreadUrl = "";			// スレッドURL
	/**
	 * Stays 0 unless the stored thread row has a positive count. It is sent to the server as the
	 * res parameter.
	 */
	private int intCurrentResCount;				// 現在のレス数
	private String strUserId = "";
	/**
	 * Becomes true only when fetch and save both succeed. The locals with the same name in the
	 * check and fetch methods shadow it and never change it.
	 */
	private boolean bolResult = false;
	private String strErrMsg = "";
	/**
	 * Holds the raw response body, which both JSON parsers and saveCache read.
	 */
	private String strHtml = "";

	// コンストラクタ
	public ThreadDownloadCacheAsyncTask() {
	}

	// リスナーインターフェース
	private DownloadCacheAsyncTaskListener mCallback = null;

	// 引数セット
	public void setArgument(DownloadCacheAsyncTaskListener callback, Context context, String strUrl) {
		// リスナーセット
		mCallback = callback;
		mContext = context;
		strThreadUrl = strUrl;
	}

	@Override
	protected void onPreExecute() {
		// プログレスダイアログ表示
		showProgressDialog();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// ロジック
		U.log(strClassName, "doInBackground()", bolDebug);
		// 前設定
		setupConfig();
		// 本文取得
		getCache();

		// Results travel through fields, not the return value, and onPostExecute reads them on the
		// UI thread.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		U.log(strClassName, "onPostExecute()", bolDebug);
		
		// プログレスダイアログ非表示
		hideProgressDialog();

		/* コールバック ******************************
		 * キャッシュダウンロードタスクが完了
		 * キャッシュダウンロードの実行結果 (boolean bolResult)
		 * エラーメッセージ (String strErrMsg)
		 * **************************************** */
		mCallback.onThreadDownloadCacheTaskFinished(bolResult, strErrMsg);
	}

	private void showProgressDialog() {
		// プログレスダイアログ作成
		mProgressDialog = new ProgressDialog(mContext);
		// ダイアログタイトル設定
        mProgressDialog.setTitle("しばらくお持ち下さい");
        // プログレスダイアログメッセージ初期値設定
        mProgressDialog.setMessage("キャッシュを検索中");
        // プログレス種別設定
        mProgressDialog.setIndeterminate(true);
        // プログレスダイアログスタイル設定
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The later style call wins, so the dialog shows as an indeterminate spinner.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // タッチ時のキャンセル不可
        mProgressDialog.setCanceledOnTouchOutside(false);
        // キャンセル不可
        mProgressDialog.setCancelable(false);
        // ダイアログ表示
		mProgressDialog.show();
	}

	/**
	 * Needs showProgressDialog to have run first, which onPreExecute guarantees.
	 */
	private void hideProgressDialog() {
		// ダイアログ閉じる
		mProgressDialog.dismiss();
	}

	// 前設定
	private void setupConfig() {
		// 共用設定の読み込み
		SharedPreferences mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// 共用設定からユーザーIDをセット
		strUserId = mPreference.getString("commonUserId", "");
	}

	// キャッシュを取得
	private void getCache() {
		// キャッシュの取得
		U.log(strClassName, "getCache()", bolDebug);
		// キャッシュ提供可否判定
		if (checkCacheServerPermission()) {
			// キャッシュサーバから本文JSONを取得
			if (getCacheByCacheServer()) {
				// キャッシュをDB保存
				if (saveCache()) {
					// 実行結果をOKに
					bolResult = true;
				}
			}
		}
	}

	// キャッシュ提供可否判定
	// 対応板でなければエラーメッセージをstrErrMsgに格納
	private boolean checkCacheServerPermission() {
		// Local result, separate from the field bolResult.
		boolean bolResult = true;						// 戻り値用

		// URLのにじうらチェック
		if (!U.isNijiura(strThreadUrl)) {
			// 非対応の板です
			strErrMsg = "非対応の板です";
			bolResult = false;
		}

		if (bolResult) {
			// スレッドURLからTabDataを取得
			DatabaseQuery dbQuery = new DatabaseQuery(mContext);
			ThreadData threadData = dbQuery.getThreadTabByUrl(strThreadUrl);
			dbQuery.close();
			// A thread with no stored posts leaves intCurrentResCount at 0, so the request carries
			// res=0.
			if (threadData.intRes > 0) {
				// 取得した現在レス数をセット
				intCurrentResCount = threadData.intRes;
			}
		}

		// 戻り値を返す
		return bolResult;
	}

	// キャッシュサーバから本文JSONを取得
	// 成功の場合	本文JSONはstrHtmlに格納
	// 例外発生時	エラーメッセージをstrErrMsgに格納
	private boolean getCacheByCacheServer() {
		boolean bolResult = false;						// 戻り値用
		try {
			String strTargetUrl = "http://cache-server.example/api/cache/";
			// The thread URL is percent-encoded as UTF-8, so ':' becomes %3A and '/' becomes %2F.
			// For a thread with 35 stored posts, "&res=35" follows.
			strTargetUrl += "?url=" + URLEncoder.encode(strThreadUrl, "UTF-8");
			strTargetUrl += "&res=" + intCurrentResCount;
			strTargetUrl += "&device=" + URLEncoder.encode(U.getUserAgent(mContext), "UTF-8");
			HttpGet httpGet = new HttpGet(strTargetUrl);
			// HttpGetヘッダの作成(1行目)
			httpGet.setHeader("Connection", "Keep-Alive");
			// HttpGetヘッダの作成(2行目)
			httpGet.addHeader("Cache-Control", "no-cache");
			// HttpGetヘッダの作成(3行目)
			httpGet.addHeader("Cookie", "id=" + strUserId + ";");
			// HttpClientを作成
			HttpClient httpClient = new DefaultHttpClient();
			// タイムアウト設定 接続タイムアウト3秒、通信タイムアウト10秒
			final HttpParams httpParams = httpClient.getParams();
			// Allows 3000 ms to connect and 10000 ms per read. Exceeding them surfaces as
			// ConnectTimeoutException or SocketTimeoutException below.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			// 送信(リクエスト)
			HttpResponse response = httpClient.execute(httpGet);
			// ステータスコード取得
			int intStatus = response.getStatusLine().getStatusCode();
			switch (intStatus) {
			case 200:
				// ステータスOK
				// レスポンスの取得
				strHtml = EntityUtils.toString(response.getEntity(), "UTF-8");
				// レスポンスのパース(エラー内容の取得)
				String strError = getErrorMessageByJsonParse();
				// A JSON body with a non-empty "E" value is treated as a server-side error, and
				// its text becomes the message even with status 200.
				if (strError.length() > 0) {
					// エラー内容を保持
					strErrMsg = strError;
				} else {
					// JSONが返ってきた場合
					if (strHtml.indexOf("{\"") == 0) {
						// 戻り値をOKにする
						bolResult = true;
					}
					// JSON以外の応答
					else {
						// A body that has no "E" and does not start with {" counts as a failure.
						strErrMsg = "不明なエラー";
					}
				}
				break;
			// A 404 gets the same message as every other non-200 status, e.g. "HTTP 404 Error".
			case 404:
				strErrMsg = "HTTP " + intStatus + " Error";
				break;
			default:
				strErrMsg = "HTTP " + intStatus + " Error";
				break;
			}
		} 
		catch (ConnectTimeoutException e) {
			// The two timeout catches come before the general one so each keeps its own message.
			// Any other failure, such as encoding or I/O, becomes "通信エラー".
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
		}
		catch (Exception e) {
			e.printStackTrace();
			strErrMsg = "通信エラー";
		}

		// 戻り値を返す
		return bolResult;
	}

	// エラーメッセージを取得
	private String getErrorMessageByJsonParse() {
		// エラーのコード
		String strErrMsg = "";
		// Returns "" both when the body is not JSON and when it has no "E" key, since getString
		// throws JSONException for a missing key. The caller treats "" as no error.
		try {
			// jsonのパース
			JSONObject jsonObj = new JSONObject(strHtml);
			// 【E】エラー種別の取得
			strErrMsg = jsonObj.getString("E");
		} catch (JSONException e) {
			// JSONパース例外
			e.printStackTrace();
		}
		// 戻り値を返す
		return strErrMsg;
	}

	// レス数を取得
	private int getResCountByJsonParse() {
		// 戻り値用
		int intResCount = -1;
		// A result of -1 means no count was found, because parsing failed or the "C" key is
		// absent.
		try {
			// jsonのパース
			JSONObject jsonObj = new JSONObject(strHtml);
			// 【C】レスカウントの取得
			intResCount = Integer.valueOf(jsonObj.getString("C"));
		} catch (JSONException e) {
			// JSONパース例外
			e.printStackTrace();
		}
		// 戻り値を返す
		return intResCount;
	}

	// キャッシュをDB保存
	private boolean saveCache() {
		// データを用意
		// 【C】レス数の取得
		int intResCount = getResCountByJsonParse();
		// The stored post count is updated only when the body carried a count of 0 or more. The
		// cache row below is inserted in either case.
		if (intResCount > -1) {
			// THREAD_TABのレス数を最新にする
			DatabaseQuery dbQuery = new DatabaseQuery(mContext);
			dbQuery.updateThreadTabResByThreadUrl(strThreadUrl, intResCount);
			dbQuery.close();
		}
		// THREAD_CACHE_TABにJSONのテキストを保存
		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		// The timestamp is Unix time in whole seconds, e.g. 12,345,678 ms becomes 12,345.
		dbQuery.insertThreadCache(
				U.getThreadNo(strThreadUrl), 											// スレッド番号
				strThreadUrl, 															// スレッドURL
				(int) (System.currentTimeMillis() / 1000), 								// タイムスタンプ=現在日時
				strHtml);																// 本文HTML
		dbQuery.close();
		
		// 必ずTrueを返す（エラーを拾えない）
		return true;
	}

	/* ==================================================
	 * インターフェース
	 * ================================================== */
	public interface DownloadCacheAsyncTaskListener {
		// キャッシュダウンロードタスクが完了
		public void onThreadDownloadCacheTaskFinished(boolean bolResult, String strErrMsg);
	}
}
