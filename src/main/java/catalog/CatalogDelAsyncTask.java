/*
 * Sends a deletion request for one thread as a form POST on a background thread and reports the
 * outcome to a listener on the UI thread. setArgument must be called before execute().
 * doInBackground calls post(), and its return value reaches onDelTaskFinished. The message is an
 * empty string when the response contains the success text. Otherwise it holds an HTTP status, a
 * message cut from the page, a timeout label or an exception message.
 */
package catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import utility.D;
import utility.U;

public class CatalogDelAsyncTask extends AsyncTask<Void, Void, String> {
	private CatalogDelAsyncTaskListener callback;
	private Context context;
	private String strThreadUrl;
	private String strReasonNo;

	public interface CatalogDelAsyncTaskListener {
		public void onDelTaskFinished(String strMsg);
	}

	private boolean bolDebug = false;
	private String strClassName = CatalogDelAsyncTask.class.getSimpleName();

	/** AsyncTaskに渡す引数 **/
	public void setArgument(CatalogDelAsyncTaskListener callback,
			Context context, String strThreadUrl, String strReasonNo) {
		this.callback = callback;
		this.context = context;
		this.strThreadUrl = strThreadUrl;
		this.strReasonNo = strReasonNo;
	}

	/** 事前処理 **/
	@Override
	protected void onPreExecute() {

	}

	/** メインの非同期処理, 前後はUIスレッドで動く、このメソッドのみワーカースレッドで動く **/
	@Override
	protected String doInBackground(Void... n) {
		return this.post();
	}

	/** 非同期処理が実行された後(UIスレッド) **/
	@Override
	protected void onPostExecute(String strMsg) {
		callback.onDelTaskFinished(strMsg);
	}

	private String post(){
		U.log(strClassName, "post()", bolDebug);

		String strMsg = "";

		String strPostUrl = "";
		String[] arrUrlParse = strThreadUrl.split("/");
		for(int i = 0;i <= 2;i++){
			strPostUrl += arrUrlParse[i] + "/";
		}
		strPostUrl += "del.php?guid=on";

		String strThreadNo = String.valueOf(U.getThreadNo(strThreadUrl));
		String strDir = arrUrlParse[3];

		// key-value 設定
		SharedPreferences mPreference = context
				.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// The posttime cookie comes from the stored preference. When none is stored, a value
		// 300000 ms before the current time is sent instead.
		String strPostTime = mPreference.getString("commonPostTime", "");
		if(strPostTime.length() == 0)
			strPostTime = String.valueOf(System.currentTimeMillis() - 300000L);

		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.SOCKET_TIME_OUT);
		HttpPost httpPost = new HttpPost(strPostUrl);

		// リクエストヘッダーを書き換える
		String cookie = "posttime=" + strPostTime;
		httpPost.setHeader("Cookie", cookie);
		httpPost.setHeader("Referer", strThreadUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// 投稿パラメータを登録
		params.add(new BasicNameValuePair("reason", strReasonNo));
		params.add(new BasicNameValuePair("mode", "post"));
		params.add(new BasicNameValuePair("d", strThreadNo));
		params.add(new BasicNameValuePair("b", strDir));
		params.add(new BasicNameValuePair("dlv", "0"));

		HttpResponse res = null;
		String strHtml = "";

		try {
			// The form is encoded and the reply decoded as Shift_JIS, so non-ASCII text in both
			// directions uses that charset.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "Shift_JIS"));
			res = httpClient.execute(httpPost);

			int intStatus = res.getStatusLine().getStatusCode();
			// Any status other than 200 returns at once with the code in the message, without
			// reading the body.
			if(intStatus != 200){
				strMsg = "HTTP status " + intStatus + " error";
				return strMsg;
			}

			strHtml = EntityUtils.toString(res.getEntity(), "Shift_JIS");

			// A page without the success text counts as a failure. Newlines are removed first
			// because . does not match them, which lets the pattern take everything from the
			// red-font tag up to the first double <br> even across lines. Inner <br> tags then
			// become newlines.
			if(strHtml.indexOf("登録しました") == -1){

				Pattern pattern = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
				Matcher matcher = pattern.matcher(strHtml.replace("\n", ""));
				if (matcher.find()){
					strMsg = matcher.group(1);
					strMsg = strMsg.replace("<br>", "\n");
				}
				// A failure page that the pattern does not match still yields a non-empty message,
				// so the listener can tell it apart from success.
				if(strMsg.length() == 0)
					strMsg = "特定できないエラー";
			}

		} catch(ConnectTimeoutException e){
			e.printStackTrace();
			strMsg = "接続タイムアウト";
		} catch(SocketTimeoutException e){
			e.printStackTrace();
			strMsg = "通信タイムアウト";
		} catch(Exception e){
			e.printStackTrace();
			if(e.getMessage() != null) strMsg = e.getMessage();
			else strMsg = "通信エラー";
		}

		return strMsg;
	}
}
