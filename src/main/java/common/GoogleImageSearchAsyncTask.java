/*
 * Looks up an image URL through Google's search-by-image endpoint and opens the results page with
 * an ACTION_VIEW intent. After setArgument supplies the activity and image URL, doInBackground
 * calls getSearchResultUrl. That method sends one GET with redirects disabled and takes the result
 * URL from the redirect's Location header. onPostExecute then either starts the viewer or toasts
 * strErrMsg.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import utility.D;
import utility.U;

/**
 * 画像URLでGoogle画像検索を行う
 */
public class GoogleImageSearchAsyncTask extends AsyncTask<Void, Integer, String> {
	
	private boolean bolDebug = false;
	private String strClassName = GoogleImageSearchAsyncTask.class.getSimpleName();
	
	private Activity mActivity;
	/**
	 * Set by the non-redirect and exception paths of getSearchResultUrl, and shown by
	 * onPostExecute when no URL came back.
	 */
	private String strErrMsg = "";
	private String strImageUrl;
	
	@Override protected void onPreExecute() {
		U.log(strClassName, "onPreExecute()", bolDebug);
	}

	/**
	 * メインスレッドで設定された値をこのスレッドのフィールドへ取込み
	 * @param activity
	 * @param strImageUrl
	 */
	public void setArgument(Activity activity, String strImageUrl) {
		mActivity = activity;
		this.strImageUrl = strImageUrl;
	}
	
	/**
	 * バックグラウンド処理
	 */
	@Override protected String doInBackground(Void... params) {
		U.log(strClassName, "doInBackground()", bolDebug);
		
		return getSearchResultUrl(strImageUrl);
	}
	
	/**
	 * キャンセル処理
	 */
	@Override protected void onCancelled() {
		U.log(strClassName, "onCancelled()", bolDebug);
	}
	
	/**
	 * バックグランド処理後の処理
	 * @param strSearchResultUrl
	 */
	@Override protected void onPostExecute(String strSearchResultUrl) {
		if (strSearchResultUrl.length() > 0) {
			Uri uri = Uri.parse(strSearchResultUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(intent);
		} else {
			U.toast(strErrMsg, mActivity);
		}
	}

	
	private String getSearchResultUrl(String strImageUrl) {
		String strSearchResultUrl = "";
		
		try {
			HttpParams params = new BasicHttpParams();
			// With automatic redirects off, the client returns the 301 or 302 itself. Its Location
			// header is the only place the result URL appears.
			params.setParameter("http.protocol.handle-redirects", false);
			// The image URL is encoded, so characters like & in it stay inside the image_url
			// parameter.
			HttpGet httpGet = new HttpGet("https://www.google.co.jp/searchbyimage?hl=ja&safe=off&site=search&image_url=" + Uri.encode(strImageUrl));
			httpGet.setParams(params);
			httpGet.setHeader("Connection",  "Keep-Alive");
			HttpClient httpClient = new DefaultHttpClient();
			
			// タイムアウト設定
			final  HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT);
			HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.SOCKET_TIME_OUT);
			
			HttpResponse response = httpClient.execute(httpGet);
			
			// リダイレクト先が検索結果のURL
			int intStatus = response.getStatusLine().getStatusCode();
			// Only 301 and 302 count as success, and the first header named exactly Location
			// supplies the URL. A 200 or any other code becomes an HTTP status error message.
			if (intStatus == 301 || intStatus == 302) {
				Header arrHeaders[] = response.getAllHeaders();
				for (Header header : arrHeaders) {
					if (header.getName().equals("Location")) {
						strSearchResultUrl = header.getValue();
						break;
					}
				}
				
			} else {
				strErrMsg = "HTTP status " + intStatus + " error";
			}
			
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
			
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
			
		} catch (Exception e) {
			e.printStackTrace();
			strErrMsg = (e.getMessage() != null) ? e.getMessage() : "通信エラー";
		}
		
		
		return strSearchResultUrl;
	}
}
