/*
 * Submits a text-only reply to a thread as a URL-encoded form POST on a background thread, then
 * reports the outcome through PostResponseAsyncTaskListener. The caller must call setArgument
 * before execute; doInBackground then loads the "preferences" store and runs post(). post() builds
 * the form from PostData and the three cookies held by CookieManager, and sends it in Shift_JIS.
 * It reads the reply page: if neither marker phrase appears, it extracts an error message;
 * otherwise it saves the post-time value and writes a post log row. Whatever text ends up in
 * strErrMsg is passed to onTaskFinished or onTaskCancelled.
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import common.CookieManager;

import database.DatabaseQuery;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import utility.D;
import utility.U;

/**
 テキストのレス非同期クラス
**/
public class PostResponseAsyncTask extends AsyncTask<Void, Integer, Void> {



	/**
	 * Stays null until setArgument runs, so both callback methods depend on that call having been
	 * made.
	 */
	private PostResponseAsyncTaskListener	mCallback	= null;
	private Context		mContext;
	private PostData	mPostData;

	private boolean		bolDebug			= false;
	private String		strClassName		= PostResponseAsyncTask.class.getSimpleName();
	/**
	 * Error text for the listener; post() leaves it empty on the success path and on a marker-free
	 * page where neither extraction yields text.
	 */
	private String		strErrMsg			= "";

	// プリファレンス
	SharedPreferences	mPreference;


	/**
	 * コンストラクタに使用し、コールバック先のオブジェクト、呼び出し先のコンテキスト、ポスト設定情報のオブジェクトをインジェクションします。
	 * 本Asyncオブジェクトは引数より処理に必要な情報を受け取ります。
	 * @param callback
	 * @param context
	 * @param postData
	**/
	public void setArgument(PostResponseAsyncTaskListener callback, Context context, PostData postData) {
		// These three fields are read in doInBackground and post(), so this must run before
		// execute().
		mCallback	= callback;
		mContext	= context;
		mPostData	= postData;
		return;
	}



	/**
	 * 実行前処理。何もしません。
	**/
	@Override
	protected void onPreExecute() {

	}



	/**
	 * 非同期処理本体です。メソッド引数には非同期処理に必要なオブジェクトを引数として渡します。
	 * @param Void[]	無名オブジェクト配列
	**/
	@Override
	protected Void doInBackground(Void... params) {

		// プリファレンス読込
		mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// タスク実行
		this.post();

		return null;
	}



	/**
	 * コールバック先（呼び出し元）のメソッドを呼び出して終了します。
	 * @param Void		無名オブジェクト
	**/
	@Override
	protected void onPostExecute(Void arg) {
		// コールバック呼び出し
		mCallback.onTaskFinished(strErrMsg);
		return;
	}



	/**
	 * コールバック先（呼び出し元）のメソッドを呼び出して終了します。
	 * @param Void		無名オブジェクト
	**/
	@Override
	protected void onCancelled() {
		// コールバック呼び出し
		mCallback.onTaskCancelled(strErrMsg);
		return;
	}



	// 以下、自作メソッド

	/**
	 * テキストのレスポスト
	 * @return void
	**/
	private void post() {
		U.log(strClassName, "post()", bolDebug);

		// POST先URLの取得
		String strPostUrl = "";
		String[] arrUrlParse = mPostData.strThreadUrl.split("/");
		for (int i = 0; i < 4; i++) {
			strPostUrl = strPostUrl+arrUrlParse[i]+"/";
		}
		strPostUrl = strPostUrl+"futaba.php";


		// 通信クライアント
		HttpClient httpClient = new DefaultHttpClient();

		// 通信タイムアウト設定
		HttpParams httpParams = httpClient.getParams();
		// Both limits come from shared constants; if either is exceeded, the timeout exceptions
		// caught at the end of post() are raised.
		HttpConnectionParams.setConnectionTimeout(httpParams,D.VAL.HTTP.CLIENT.POST.CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams,D.VAL.HTTP.CLIENT.POST.SOCKET_TIME_OUT);

		// ユーザエージェント設定
	    String strUserAgent = System.getProperty("http.agent");
	    // The system agent is set as a client parameter, and an explicit User-Agent header from D
	    // is also added to the request below.
	    httpClient.getParams().setParameter( "http.useragent", strUserAgent );

		// リクエスト設定
		HttpPost httpPost = new HttpPost(strPostUrl);

		// クッキーを設定
		// クッキーを除く必須項目はこの後で設定
		String strCookieCloudflareId	= CookieManager.getInstance().getCloudflareId();
		String strCookiePtmt			= CookieManager.getInstance().getPtmt();
		String strCookiePostTime		= CookieManager.getInstance().getPostTime();
		String strCookie = "";
		// Each cookie is added as "name=value; " only when non-empty, so with no cookies stored
		// the header value is an empty string.
		strCookie += strCookieCloudflareId.length() > 0 ? "__cfduid="+ strCookieCloudflareId +"; " : "";
		strCookie += strCookiePtmt.length() > 0 		? "ptmt="+ strCookiePtmt +"; " : "";
		strCookie += strCookiePostTime.length() > 0 	? "posttime="+ strCookiePostTime +"; " : "";
		httpPost.setHeader("Cookie", strCookie);

		// リクエストヘッダセット
		httpPost.addHeader("Referer"	, strPostUrl);
		httpPost.addHeader("User-Agent"	, D.CLIENT.USER_AGENT);

		// レス番号
		String strThreadNo = String.valueOf(mPostData.intThreadNo);
		// 記号置換
		mPostData.strPostComment = U.replaceKigou(mPostData.strPostComment);

		// 送信データ設定
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The field set is fixed; "textonly" is "on" when bolAttachNot is true and empty
		// otherwise, and the comment has already passed through U.replaceKigou.
		params.add( new BasicNameValuePair("mode"		,"regist") );
		params.add( new BasicNameValuePair("resto"		,strThreadNo) );
		params.add( new BasicNameValuePair("name"		,mPostData.strPostName) );
		params.add( new BasicNameValuePair("email"		,mPostData.strPostEmail) );
		params.add( new BasicNameValuePair("sub"		,mPostData.strPostSubject) );
		params.add( new BasicNameValuePair("com"		,mPostData.strPostComment) );
		params.add( new BasicNameValuePair("textonly"	,(mPostData.bolAttachNot ? "on" : "")) );
		params.add( new BasicNameValuePair("pwd"		,mPostData.strPostDeleteKey) );

		try {
			// リクエストにパラメータを設定
			httpPost.setEntity( new UrlEncodedFormEntity(params, "Shift_JIS"));

			// HTTP POSTを実行
			HttpResponse res = httpClient.execute(httpPost);

			// ステータスコード取得
			int intStatus = res.getStatusLine().getStatusCode();


			// 通信OK（ステータス：200）
			if (intStatus == HttpStatus.SC_OK) {

				// 全てのヘッダ取得（クッキーパース用）
				Header[] arrHeaders = res.getAllHeaders();
				// Matches any header name containing "Set-Cookie" (case-sensitive) and lets
				// CookieManager absorb each value, so later posts send the updated cookies.
				for (Header header : arrHeaders) {
					if (header.getName().indexOf("Set-Cookie") != -1) {
						CookieManager.getInstance().parseCookie(header.getValue());
					}
				}

				// レスポンス取得
				String strHtml = EntityUtils.toString(res.getEntity(),"Shift_JIS");

				// 更新延期・処理時間がレスポンスに無ければエラーメッセージを取得
				if (strHtml.indexOf("更新延期") == -1 && strHtml.indexOf("処理時間") == -1) {

					// Newlines are removed before matching because "." does not cross line breaks.
					// The lazy group stops at the first double break, so "<font color=red
					// size=5><b>A<br>B<br><br>" yields "A\nB".
					Pattern pattern = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
					Matcher matcher = pattern.matcher(strHtml.replace("\n", ""));
					if (matcher.find()) {
						strErrMsg = matcher.group(1);
						strErrMsg = strErrMsg.replace("<br>", "\n");
					}

					// If the pattern found nothing, the whole body text of the page becomes the
					// message.
					if (strErrMsg.length() == 0) {
						Document doc = Jsoup.parse(strHtml);
						strErrMsg = doc.getElementsByTag("body").text();
					}

				} else {

					// コモンポストタイムを更新
					SharedPreferences.Editor editor = mPreference.edit();
					// Stores the posttime value read before the request, not any value parseCookie
					// may have just received.
					editor.putString("commonPostTime" , strCookiePostTime);
					editor.commit();

					// データベース書き込み
					DatabaseQuery dbQuery = new DatabaseQuery(mContext);
					// Logs the comment after symbol replacement, since that replacement was
					// written back into mPostData.
					dbQuery.insertThreadPostLogData(mPostData.strThreadUrl, mPostData.strPostComment, mPostData.strBoardKey);
					dbQuery.close();
				}


			// 200ステータス以外はエラー
			} else {
				// Any status other than 200 skips parsing and cookie handling entirely.
				strErrMsg = "HTTP status "+ intStatus +" error";
			}

		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "接続タイムアウト";
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			strErrMsg = "通信タイムアウト";
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to a fixed message when the exception has no message of its own.
			strErrMsg = (e.getMessage() != null ? e.getMessage() : "通信エラー");
		}
	}



	/**
	 * コールバック用インターフェース
    **/
	public interface PostResponseAsyncTaskListener {
		public void onTaskCancelled(String strSysMsg);
		public void onTaskFinished(String strSysMsg);
	}
}
