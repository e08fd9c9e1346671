/*
 * Sends a user deletion request for one post to the board's futaba.php and turns the reply into a
 * message. setArgument stores the listener, context, thread URL, post number, delete key and
 * image-only flag. doInBackground posts a Shift_JIS form, and onPostExecute hands the message to
 * the listener. An empty message means the reply looked like a success page. Otherwise it holds an
 * HTTP status, a timeout, an exception text or error text cut out of the reply.
 */
package thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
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

/* ==================================================
 * スレッド画面 ダイアログメニュー 「レス削除」 本文取得AsyncTask
 * ================================================== */
public class ThreadEraseAsyncTask extends AsyncTask<Void, Integer, String> {
	// 変数
	private boolean bolDebug = false;
	private String strClassName = ThreadEraseAsyncTask.class.getSimpleName();
	private Context mContext;																								// コンテキスト
	String strThreadUrl;																									// スレッドURL
	String strResponseNo;																									// 消したいレス番号
	String strDeleteKey;																									// 削除キー
	boolean bolOnlyImage;																									// 画像のみ削除

	// コンストラクタ
	public ThreadEraseAsyncTask() {
	}

	// リスナーインターフェース
	private ThreadEraseAsyncTaskListener callback = null;

	// 引数セット
	public void setArgument(ThreadEraseAsyncTaskListener callback, Context context, String strThreadUrl, String strResponseNo, String strDeleteKey, boolean bolOnlyImage) {
		// リスナーセット
		this.callback = callback;
		// 引数セット
		mContext = context;
		this.strThreadUrl = strThreadUrl;
		this.strResponseNo = strResponseNo;
		this.strDeleteKey = strDeleteKey;
		this.bolOnlyImage = bolOnlyImage;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(Void... params) {
		// ロジック
		return postErase();
	}

	@Override
	protected void onPostExecute(String strMsg) {
		callback.onEraseTaskFinished(strMsg);
	}

	// レスを消す
	private String postErase() {
		// スレッドURL分解
		String[] arrUrlParse = strThreadUrl.split("/");
		// スレッドURL再生成
		String strPostUrl = "";
		for (int i = 0; i < 4; i++) {
			strPostUrl +=  arrUrlParse[i] + "/";
		}
		strPostUrl += "futaba.php?guid=on";
		
		// posttime（コード）
		String strPostTime = "";
		// 共用設定の読み込み
		SharedPreferences mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// 共用設定からposttimeをセット
		strPostTime = mPreference.getString("commonPostTime", "");
		// posttimeがなければ今から-5分
		if (strPostTime.length() == 0) {
			// With no stored posttime, the current time in milliseconds minus 300000 (five minutes
			// earlier) is sent instead.
			strPostTime = String.valueOf(System.currentTimeMillis() - 300000);
		}
		
		String strMsg = "";
		// 接続タイムアウト3秒、通信タイムアウト5秒
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.COMMON.SOCKET_TIME_OUT);
		HttpPost httpPost = new HttpPost(strPostUrl);
		// Cookie
		String cookie = "posttime=" + strPostTime + "; pwdc=" + strDeleteKey + ";";
		// The delete key goes in the pwdc cookie, and again as the pwd form field below.
		httpPost.setHeader("Cookie", cookie); 

		// POSTデータ
		// 削除したい投稿番号
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The post number itself is the field name, with "delete" as its value, e.g. 123=delete.
		params.add(new BasicNameValuePair(strResponseNo, "delete"));
		// mode（usrdel固定）
		params.add(new BasicNameValuePair("mode", "usrdel"));
		// 画像のみ削除
		if (bolOnlyImage) {
			// Sent only for image-only deletion; otherwise the field is left out entirely.
			params.add(new BasicNameValuePair("onlyimgdel", "on"));
		}
		// 削除キー
		params.add(new BasicNameValuePair("pwd", strDeleteKey));

		try {
			// The form is encoded in Shift_JIS, and the reply is decoded in the same charset
			// below.
			HttpEntity entity = new UrlEncodedFormEntity(params, "Shift_JIS");				// 送信文字セットはShift_JIS
			httpPost.setEntity(entity);

			// 送信(リクエスト)
			HttpResponse res = httpClient.execute(httpPost);
			// ステータスコード取得
			int intStatus = res.getStatusLine().getStatusCode();
			U.log(strClassName, "intStatus = " + intStatus, bolDebug);
			if (intStatus != 200) {
				strMsg = "HTTP status " + intStatus + " error";
			} else {
				String strHtml = EntityUtils.toString(res.getEntity(), "Shift_JIS");
				U.log(strClassName, "strHtml = " + strHtml, bolDebug);
				// A reply containing "refresh" counts as success and leaves strMsg empty.
				if (strHtml.indexOf("refresh") == -1) {
					// 削除規制中
					if (strHtml.indexOf("削除規制中") != - 1) {
						// Newlines are removed first so the non-greedy pattern can match across
						// the whole body. Each <br> then becomes a line break for display.
						Matcher matcher = Pattern.compile("<body>(.*?)</body>").matcher(strHtml.replace("\n", ""));
						if (matcher.find()) {
							strMsg = matcher.group(1);
							strMsg = strMsg.replace("<br>", "\n");
						}
						// Falls back to a fixed text when nothing could be extracted from the
						// body.
						if (strMsg.length() == 0) {
							strMsg = "削除規制中です";
						}
					}
					// その他エラー文章
					else {
						// Other errors are taken from the red bold heading up to the first double
						// <br>.
						Matcher matcher = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>").matcher(strHtml.replace("\n", ""));
						if (matcher.find()) {
							strMsg = matcher.group(1);
							strMsg = strMsg.replace("<br>", "\n");
						}
						if (strMsg.length() == 0) {
							strMsg = "特定できないエラー文章";
						}
					}
				}
			}
		} 
		catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strMsg = "接続タイムアウト";
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			strMsg = "通信タイムアウト";
		}
		catch (Exception e) {
			e.printStackTrace();
			// The exception's own message is preferred, and the generic text is used only when it
			// has none.
			if (e.getMessage() != null) {
				strMsg = e.getMessage();
			} else {
				strMsg = "通信エラー";
			}
		}
		
		// 戻り値を返す
		return strMsg;
	}

	/* ==================================================
	 * インターフェース
	 * ================================================== */
	public interface ThreadEraseAsyncTaskListener {
		// スレッド画面 ダイアログメニュー 「レス削除」 本文取得AsyncTask ＞ レス削除が完了
		public void onEraseTaskFinished(String strMsg);
	}
}
