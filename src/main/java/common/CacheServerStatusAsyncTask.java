/*
 * Decides whether to poll a status API for the cache server and stores the answer in the private
 * "preferences" SharedPreferences under networkCacheServer keys. doInBackground reads the last
 * check's hour slot and time, and calls getServerStatus when a check is due. getServerStatus
 * either hands a 200 body to updateServerStatus or records the failure itself. setArgument must be
 * called before execute so that a context exists. Nothing is reported to the UI; the stored values
 * are the only output.
 */
package common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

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

import utility.D;
import utility.U;

public class CacheServerStatusAsyncTask extends AsyncTask<Void, Integer, Void> {

	private boolean bolDebug = false;
	private String strClassName = CacheServerStatusAsyncTask.class.getSimpleName();
	
	/**
	 * Stays empty on success. Any non-empty value after the request makes getServerStatus store
	 * the server as unavailable with this text.
	 */
	String strErrMsg = "";
	
	private Context mContext;
	private String strUserId = "";
	SharedPreferences mPreference;
	
	/**
	 * Minutes are fixed to 00, so every time within one hour formats to the same slot string; for
	 * example, 10:05 and 10:55 both give 10:00.
	 */
	public final static String DateFormat = "yyyy/MM/dd HH:00";
	
	@Override protected void onPreExecute() {
	}
	
	/**
	 * メインスレッドで設定された値をこのスレッドのフィールドへ取込み
	 * @param context
	 */
	public void setArgument(Context context) {
		mContext = context;
	}
	
	@SuppressLint("SimpleDateFormat") @Override protected Void doInBackground(Void... aParams){
		String strServerCheckDate;
		String strServerCurrentDate;
		boolean bolCacheServerAvailable;
		
		mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		strUserId = mPreference.getString("commonUserId", "");
		
		// 最終チェックは前回と異なる時間帯ならチェックする
		strServerCheckDate = mPreference.getString("networkCacheServerCheckDate", "");
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat, Locale.JAPAN);
		strServerCurrentDate = dateFormat.format(Calendar.getInstance().getTime());
		
		// A new hour slot forces a check regardless of the last result, so an available server is
		// still rechecked about once an hour.
		if (! strServerCheckDate.equals(strServerCurrentDate)) {
			getServerStatus();
			
		} else {
			// 最終チェックが同じ時間帯だったらサーバー不通のときのみ15分に一回チェックする
			// 正常に繋がっている場合は毎回チェックしない
			bolCacheServerAvailable = mPreference.getBoolean("networkCacheServerAvailable", false);
			
			// サーバー不通で、最終チェック時間が１５分以上前ならチェックする
			long longCurrentTimeMsec = System.currentTimeMillis();
			// Defaulting to the current time makes a missing timestamp count as just checked, so
			// the 15-minute rule below does not fire for it.
			long longLastCheckTimeMsec = mPreference.getLong("networkCacheServerCheckTime", System.currentTimeMillis());
			
			// 15 * 60 * 1000 is 900000 ms. A failed check 16 minutes earlier gives 960000 > 900000
			// and retries; one 14 minutes earlier does not.
			if (! bolCacheServerAvailable && (longCurrentTimeMsec - longLastCheckTimeMsec > 15 * 60 * 1000)) {
				getServerStatus();
			}
		}
		
		return null;
	}
	
	
	/**
	 * バックグランド処理後の処理
	 * @param aResult
	 */
	@Override protected void onPostExecute(Void aResult) {
	}

	
	/**
	 * キャンセル処理
	 */
	@Override protected void onCancelled() {
	}
	
	
	/**
	 * サーバーのステータスを取得
	 */
	private void getServerStatus() {
		U.log(strClassName, "getServerStatus() http://app-status.example/api/status/", bolDebug);
		int intStatusCode;
		
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat, Locale.JAPAN);
		String strCheckDate = dateFormat.format(Calendar.getInstance().getTime());
		
		try {
			String strTargetUrl = "http://app-status.example/api/status/";
			// The user agent is URL-encoded so that spaces and slashes in it stay inside the
			// device parameter.
			strTargetUrl += "?device=" + URLEncoder.encode(U.getUserAgent(mContext), "UTF-8");
			
			HttpGet httpGet = new HttpGet(strTargetUrl);
			httpGet.setHeader("Connection",  "Keep-Alive");
			httpGet.addHeader("Cache-Control", "no-cache");
			// The stored user ID is sent as an id cookie. An empty ID still sends the header, with
			// an empty value.
			httpGet.addHeader("Cookie", "id=" + strUserId + ";");
			HttpClient httpClient = new DefaultHttpClient();
			
			// タイムアウト設定
			final  HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			
			HttpResponse response = httpClient.execute(httpGet);
			intStatusCode = response.getStatusLine().getStatusCode();
			switch (intStatusCode) {
			case HttpURLConnection.HTTP_OK:
				String strJsonData = EntityUtils.toString(response.getEntity(), "UTF-8");
				// A JSON error inside updateServerStatus sets strErrMsg, which the block below
				// then turns into an unavailable record.
				updateServerStatus(strJsonData, strCheckDate);
				break;
				
			default :
				strErrMsg = "HTTP " + intStatusCode + " Error";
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
			strErrMsg = "不明なエラー";
		}
		
		// The check date and time are written on failure too, so a failure counts as this hour's
		// check and starts the 15-minute retry wait.
		if (strErrMsg.length() > 0) {
			SharedPreferences.Editor editor = mPreference.edit();
			editor.putBoolean("networkCacheServerAvailable", false);
			editor.putString("networkCacheServerMessage", strErrMsg);
			editor.putString("networkCacheServerCheckDate", strCheckDate);
			editor.putLong("networkCacheServerCheckTime", System.currentTimeMillis());
			editor.commit();
		}
		
	}
	
	
	/**
	 * JSON をパースし、SharedPreferences を更新
	 * M : メッセージ
	 * A : ステータス　正常・異常
	 * C : サーバーのレス上限値
	 * @param strJsonText
	 * @param strCheckDate
	 */
	private void updateServerStatus(String strJsonText, String strCheckDate) {
		try {
			JSONObject objJson = new JSONObject(strJsonText);
			
			// A is read as a string and parsed, and only the value 1 means available. A
			// non-numeric A throws NumberFormatException, which getServerStatus catches as an
			// unknown error and stores as unavailable.
			int intAvailable = Integer.parseInt(objJson.getString("A"));
			boolean bolAvailable = (intAvailable == 1) ? true : false;
			String strMessage = objJson.getString("M");
			String strResThreshold = objJson.getString("C");
			
			U.log(strClassName, strJsonText, bolDebug);
			
			SharedPreferences.Editor editor = mPreference.edit();
			editor.putBoolean("networkCacheServerAvailable", bolAvailable);
			editor.putString("networkCacheServerMessage", strMessage);
			editor.putString("networkCacheServerCheckDate", strCheckDate);
			editor.putLong("networkCacheServerCheckTime", System.currentTimeMillis());
			editor.putString("networkCacheServerResThreshold", strResThreshold);
			editor.commit();
			
		} catch (JSONException e) {
			strErrMsg = "ステータス確認エラー";
		}

	}

}
