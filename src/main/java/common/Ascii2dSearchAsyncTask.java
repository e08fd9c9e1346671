/*
 * Submits an image URL to ascii2d.net's URI search form and opens the resulting color-search page
 * through an ACTION_VIEW intent. Call setArgument before execute. doInBackground then runs
 * getSearchResultUrl off the main thread. onPostExecute runs back on the main thread and either
 * launches the intent or shows strErrMsg as a toast. The returned URL and strErrMsg are the only
 * data handed from the worker thread to the main thread.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import utility.D;
import utility.U;

public class Ascii2dSearchAsyncTask extends AsyncTask<Void, Integer, String> {
	
	private boolean bolDebug = false;
	private String strClassName = Ascii2dSearchAsyncTask.class.getSimpleName();
	
	/**
	 * Set only in the catch block of getSearchResultUrl, and read by onPostExecute when the
	 * returned URL is empty.
	 */
	private String strErrMsg = "";
	
	private Activity mActivity;
	private String strImageUrl;
	
	@Override
	protected void onPreExecute() {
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
	}
	
	/**
	 * バックグランド処理後の処理
	 * @param strSearchResultUrl
	 */
	@Override protected void onPostExecute(String strSearchResultUrl) {
		// An empty string means no 32-character ID was found, whether the request failed or the
		// page simply lacked one.
		if (strSearchResultUrl.length() == 0) {
			U.toast(strErrMsg, mActivity);
			
		} else {
			Uri uri = Uri.parse(strSearchResultUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(intent);
		}
	}
	
	
	private String getSearchResultUrl(String strImageUrl) {
		int intOsOpened   = 0;
		OutputStream osOut = null;
		BufferedReader reader = null;
		HttpsURLConnection urlCon = null;
		String strHtml = "";
		
		try {
			URL url = new URL("https://ascii2d.net/search/uri");
			urlCon = (HttpsURLConnection)url.openConnection();
			// Redirects are not followed, so a 302 reply's own body is read rather than the page
			// it points to. The switch below scans both 200 and 302 bodies.
			urlCon.setInstanceFollowRedirects(false);
			urlCon.setReadTimeout(D.VAL.HTTP.URL_CON.READ_TIME_OUT);     // 読込み時間 5秒
			urlCon.setConnectTimeout(D.VAL.HTTP.URL_CON.CONNECTION_TIME_OUT); // 接続タイムアウト 3秒
			urlCon.setRequestMethod("POST");
			urlCon.setDoInput(true);
			urlCon.setDoOutput(true);
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlCon.setUseCaches(false);
			urlCon.connect();
			
			// パラメータ
			String strQuery = new String(
				"utf8=" + URLEncoder.encode("&#x2713;", "UTF-8") +
				"&uri=" + URLEncoder.encode(strImageUrl, "UTF-8")
			);
			// The form body must be written and the writer closed before getResponseCode, which
			// completes the request and waits for the reply.
			PrintWriter printWriter = new PrintWriter(urlCon.getOutputStream());
			printWriter.print(strQuery);
			printWriter.close();
			
			// Any status other than 200 or 302 leaves strHtml empty, so the pattern below finds
			// nothing and an empty URL is returned.
			int intStatusCode = urlCon.getResponseCode();
			switch (intStatusCode) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_MOVED_TEMP:
				InputStream is = null;
				if (intStatusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					is = urlCon.getInputStream();
				} else {
					is = urlCon.getInputStream();
				}
				
				if (is != null) {
					reader = new BufferedReader(new InputStreamReader(is));
					strHtml = new String();
					String str = "";
					// readLine drops line breaks, so lines are joined with no separator. The ID is
					// still found as long as it sits within one line.
					while ((str = reader.readLine()) != null) {
						strHtml += str;
					}
					is.close();
				}
				break;
				
			default :
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			strErrMsg = (e.getMessage() != null) ? e.getMessage() : "エラー";
			
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (intOsOpened != 0) {
					osOut.close();
				}
				if (urlCon != null) {
					urlCon.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String strSearchResultUrl = "";
		
		// 応答中の32桁の検索IDから結果URLを組み立てる
		Matcher matcher = Pattern.compile("([0-9a-z]{32})").matcher(strHtml);
		if (matcher.find()) {
			strSearchResultUrl = "https://ascii2d.net/search/color/" + matcher.group(1);
		}
		
		return strSearchResultUrl;
	}
	
}
