/*
 * Asks the server to delete one response of a thread by POSTing a form to del.php on the thread's
 * own host, then hands a result string to the listener. setArgment must be called before execute.
 * post() derives the endpoint and board directory from the thread URL, and builds a posttime
 * cookie from shared preferences. The result stays empty when the reply contains the success text;
 * otherwise it carries an error text.
 */
package thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class ThreadDelAsyncTask extends AsyncTask<Void, Void, String> {

	private boolean bolDebug = false;
	private String strClassName = ThreadDelAsyncTask.class.getSimpleName();

	public interface ThreadDelAsyncTaskListener {
		void onDelTaskFinished(final String strMsg);
	}
	private ThreadDelAsyncTaskListener callback = null;
	private Context mContext;

	// 外部引数
	String strThreadUrl;
	/**
	 * Sent unchanged as the d and reason form fields.
	 */
	String strResponseNo;
	String strReasonNo;

	//-----------------------------------------------------------------------------------------
	// 引数セット
	//-----------------------------------------------------------------------------------------
	public void setArgment(
		ThreadDelAsyncTaskListener callback, 
		Context context,
		String strThreadUrl,
		String strResponseNo,
		String strReasonNo
	) {
		// callback must be non-null, because onPostExecute calls it without a check.
		this.callback = callback;
		this.mContext = context;

		this.strThreadUrl = strThreadUrl;
		this.strResponseNo = strResponseNo;
		this.strReasonNo = strReasonNo;
	}

	//-----------------------------------------------------------------------------------------
	// プレ処理
	//-----------------------------------------------------------------------------------------
	@Override
	protected void onPreExecute() {}

	//-----------------------------------------------------------------------------------------
	// バックグランド処理
	//-----------------------------------------------------------------------------------------
	@Override
	protected String doInBackground(Void... arg) {

		return post();

	}

	//-----------------------------------------------------------------------------------------
	// UI処理
	//-----------------------------------------------------------------------------------------
	@Override
	protected void onPostExecute(final String strMsg) {

		// Runs on the UI thread; an empty strMsg means the deletion was accepted.
		callback.onDelTaskFinished(strMsg);

	}

	//-----------------------------------------------------------------------------------------
	// POST 送信処理
	//-----------------------------------------------------------------------------------------
	private String post() {

		U.log(strClassName, "post()", bolDebug);
		String strMsg = "";

		// 削除URL ＆ 板ディレクトリを取得
		String strPostUrl = "";
		String strDir = "";

		String[] arrUrlParse = strThreadUrl.split("/");
		for (int i=0; i<=2; i++) {
			strPostUrl += arrUrlParse[i] + "/";
		}
		strPostUrl += "del.php?guid=on";
		strDir = arrUrlParse[3];

		// posttime 取得
		String strPostTime;
		SharedPreferences mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		strPostTime = mPreference.getString("commonPostTime", "");
		// With no saved post time, the cookie uses now minus 300000 ms (five minutes), e.g. a
		// clock of 1000000 gives "700000".
		if (strPostTime.length() == 0) strPostTime = String.valueOf(System.currentTimeMillis() - 300000L);

		// クライアント
		HttpClient mHttpClient = new DefaultHttpClient();

		// クライアントパラメータ設定
		HttpParams mHttpParams = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(mHttpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(mHttpParams, D.VAL.HTTP.CLIENT.COMMON.SOCKET_TIME_OUT);

		//---------------------------------------------------------------------------------
		// POST
		//---------------------------------------------------------------------------------
		HttpPost mHttpPost = new HttpPost(strPostUrl);

		// クッキー
		String cookie = "posttime=" + strPostTime;
		mHttpPost.setHeader("Cookie", cookie);

		// リファラ
		mHttpPost.setHeader("Referer", strThreadUrl);

		// パラメータ
		ArrayList<NameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair("reason", strReasonNo));		// 削除理由番号
		nvps.add(new BasicNameValuePair("mode", "post"));			// 処理モード
		nvps.add(new BasicNameValuePair("d", strResponseNo));			// レス番号
		nvps.add(new BasicNameValuePair("b", strDir));				// 板ディレクトリ
		nvps.add(new BasicNameValuePair("dlv", "0"));						// 謎

		// 実行
		try {

			// Encoding the form inside the try means an encoding failure lands in the generic
			// catch and becomes the message.
			mHttpPost.setEntity(new UrlEncodedFormEntity(nvps, "Shift_JIS"));
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);

			// ステータス
			int intStatus = mHttpResponse.getStatusLine().getStatusCode();
			// Any non-200 status becomes the message, e.g. "HTTP status 500 error".
			if (intStatus != HttpStatus.SC_OK) {
				strMsg = "HTTP status " + intStatus + " error";
			}

			// 正常
			else {

				// マッチ
				String strHtml = EntityUtils.toString(mHttpResponse.getEntity(), "Shift_JIS");
				// Success is recognised only by this text in the reply; anything else is treated
				// as an error page.
				if (strHtml.indexOf("登録しました") == -1) {
					Pattern mPattern = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
					// Newlines are stripped first so the (.*?) group can span what were separate
					// lines; inner <br> tags then become newlines in the message.
					Matcher mMatcher = mPattern.matcher(strHtml.replace("\n", ""));
					// When no red error block is found, strMsg stays empty and the fallback below
					// supplies a generic unidentified-error text.
					if (mMatcher.find()) {
						strMsg = mMatcher.group(1);
						strMsg = strMsg.replace("<br>", "\n");
					}

					// 特定できないエラー
					if (strMsg.length() == 0) strMsg = "特定できないエラー";
				}

			}

		}
		catch (ConnectTimeoutException e) {
			// These timeouts come from the D constants set above; connect and read timeouts get
			// separate messages.
			e.printStackTrace();
			strMsg = "接続タイムアウト";
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			strMsg = "通信タイムアウト";
		}
		catch (Exception e) {
			e.printStackTrace();
			// An exception without a message falls back to a generic communication-error text.
			if (e.getMessage() != null) {
				strMsg = e.getMessage();
			} else {
				strMsg = "通信エラー";
			}
		}

		return strMsg;

	}

}
