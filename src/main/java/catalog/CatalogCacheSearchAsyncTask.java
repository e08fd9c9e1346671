/*
 * Sends a keyword search for one server to a remote search API and turns its JSON reply into a
 * list of CatalogCacheThreadData. The server, keyword and user agent are sent as UTF-8 encoded
 * query parameters, and the saved user id goes in a cookie. connect fills arrThreadList and
 * strErrMsg on the worker thread. onPostExecute passes both to the listener; the message is empty
 * on success, and on an error the list may be partly filled. setArgument must run before
 * execute().
 */
package catalog;

import android.content.Context;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.D;
import utility.U;

/**
 * カタログキャッシュ検索用非同期タスク。
 */
public class CatalogCacheSearchAsyncTask extends AsyncTask<Void, Integer, Void> {

    private boolean bolDebug      = false;
    private String  strClassName = CatalogCacheSearchAsyncTask.class.getSimpleName();

    private String strErrMsg = ""; // エラーメッセージ
    private CatalogCacheSearchAsyncTaskListener mCallback  = null; // インターフェース
    private ArrayList<CatalogCacheThreadData> arrThreadList; // スレッドリスト
    private Context mContext; // コンテキスト
    private String  strServer;   // サーバ
    private String  strKeyword; // 検索ワード
    
	/**
	 * バックグランド処理の終了時に呼び出される。
	 */
	public interface CatalogCacheSearchAsyncTaskListener {
		/**
		 * カタログキャッシュ検索用非同期タスク終了時に呼ばれる
		 * @param arrThreadList スレッドリスト
		 * @param strErrMsg     エラーメッセージ
		 */
		void onCatalogCacheSearchAsyncTaskFinished(ArrayList<CatalogCacheThreadData> arrThreadList, String strErrMsg);
	}

	/**
	 * インターフェースと引数を指定。
	 * @param callback
	 * @param context
	 * @param strServer
	 * @param strKeyword
	 */
	public void setArgument(CatalogCacheSearchAsyncTaskListener callback, 
			Context context, String strServer, String strKeyword) {
	    /** コールバック設定 */ 
		mCallback  = callback;
	    /** コンテキスト取得 */
		mContext   = context;
	    /** サーバ */
		this.strServer  = strServer;
	    /** 検索ワード */
		this.strKeyword = strKeyword;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... params) {
		/** スレッドリスト */
	    arrThreadList = new ArrayList<CatalogCacheThreadData>();
		connect();
		return null;
	}
	
	private void connect() {
	    U.log(strClassName, "connect()", bolDebug); 

	    // If no id is saved, the cookie below is sent as an empty "id=;".
	    String strUserId = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("commonUserId", "");
		try {
			/** アクセスURL作成 */
			String strTargetUrl = "http://api-server.example/api/search/" +
			                      "?server=" + URLEncoder.encode(strServer,  "UTF-8") +
			                      "&keyword=" + URLEncoder.encode(strKeyword, "UTF-8") +
			                      "&device=" + URLEncoder.encode(U.getUserAgent(mContext), "UTF-8");

			/** HTTPアクセス */
			HttpGet httpGet = new HttpGet(strTargetUrl);
			httpGet.setHeader("Connection", "Keep-Alive");
			httpGet.addHeader("Cache-Control", "no-cache");
			/** idをヘッダー付与 */
		    httpGet.addHeader("Cookie", "id=" + strUserId + ";");

			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT); // 接続タイムアウト
			// The read timeout is a fixed 10000 ms, not the shared constant used for the connect
			// timeout.
			HttpConnectionParams.setSoTimeout(httpParams, 10000); // ソケットタイムアウト
			HttpResponse response = httpClient.execute(httpGet);
			int intStatus = response.getStatusLine().getStatusCode();
			switch (intStatus) {
				case 200:
					String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
					/** エラーメッセージをJSONパースで取得 */
					String strError = this.getErrorMessageByJsonParse(strResponse);
					// A reply with an "E" key counts as a server-side error, and no list is built
					// for it.
					if (strError.length() > 0) {
						this.strErrMsg = strError;
						break;
					}
					/** JSON形式以外はエラーとする */
					if (strResponse.indexOf("{\"") != 0) {
						this.strErrMsg = "不明なエラー";
					}
					/** スレッドリストをJSONパースで作成 */
					this.createThreadListByJsonParse(strResponse);
					break;
				// This gives the same message as the default branch.
				case 404:
					strErrMsg = "HTTP " + intStatus + " Error";
					break;
				default:
					strErrMsg = "HTTP " + intStatus + " Error";
					break;
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
		} catch (Exception e) {
			e.printStackTrace();
			strErrMsg = "通信エラー";
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		mCallback.onCatalogCacheSearchAsyncTaskFinished(arrThreadList, strErrMsg);
	}
	
	/**
	 * JSONパースでエラーメッセージを抽出。
	 * @param strResponse JSON文字列
	 * @return エラー文字列
	 */
	private String getErrorMessageByJsonParse(String strResponse) {
		String strErrMsg = "";
		JSONObject json;
		try {
			json = new JSONObject(strResponse);
			// A missing "E" key and a reply that is not a JSON object both leave "", which means
			// no error.
			strErrMsg = json.getString("E");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strErrMsg;
	}
	
	/**
	 * JSONパースでスレッドリストを作成。
	 * @param strJson
	 */
	private void createThreadListByJsonParse(String strJson) {
			
		JSONObject json;
		try {
			json = new JSONObject(strJson);
			JSONArray arrList = json.getJSONArray("l");
			// An empty "l" array is a search with no hits: the list stays empty and no message is
			// set.
			if (arrList.length() == 0) {
				return;
			}
			int intIndex = 0;
			int intLastIndex = arrList.length() - 1;
			while (intIndex <= intLastIndex) {
				JSONObject jsonData = arrList.getJSONObject(intIndex);
				/** スレッドデータ作成 */
				CatalogCacheThreadData data = new CatalogCacheThreadData();
				// Every key is required, because getString throws JSONException when a key is
				// missing, and that ends the loop.
				data.strCalender    = jsonData.getString("n");
				data.strDate        = jsonData.getString("i");
				data.strUrl         = jsonData.getString("u");
				data.strTitle       = jsonData.getString("t");
				data.intRes         = Integer.parseInt(jsonData.getString("C"));
				data.strThumbUrl    = jsonData.getString("c");
				data.intThumbWidth  = Integer.parseInt(jsonData.getString("e"));
				data.intThumbHeight = Integer.parseInt(jsonData.getString("f"));
				/** データ追加 */
				arrThreadList.add(data);
				intIndex++;
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Threads parsed before the failure remain in the list that goes to the listener.
			strErrMsg = "JSONパースエラー";
		}
	}

}
