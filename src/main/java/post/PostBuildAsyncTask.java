/*
 * Sends a text-only post to a board's futaba.php form in the background and reports the outcome to
 * a listener. setArgument must be called before execute, because doInBackground and both callbacks
 * use the listener, context, board and post data it stores. doInBackground loads the last post
 * time from preferences, and postPlainText then sends a Shift_JIS form POST with the stored
 * cookies. postPlainText reads the reply and either records the new thread or pulls out an error
 * message. An empty message passed to onTaskFinished means the reply was recognised as a success.
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import board.BoardData;

import common.CookieManager;

import database.DatabaseQuery;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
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

public class PostBuildAsyncTask extends AsyncTask<Void, Integer, Void>{ //<引数, 途中経過, 戻り値>
	private boolean bolDebug = false;
	private String strClassName = PostBuildAsyncTask.class.getSimpleName();

	public interface PostBuildAsyncTaskListener {
		public void onTaskCancelled(String strMessage);
		public void onTaskFinished(String strMessage);
	}
	private PostBuildAsyncTaskListener callback = null;


	private Context mContext;
	private BoardData mBoardData;
	private PostData mPostData;

	/**
	 * Stays empty on success. Failure paths fill it with the server's error text, an HTTP status
	 * line or an exception message.
	 */
	private String strErrMsg = "";

	SharedPreferences mPreference;
	private String strPostTime;

	public void setArgument(PostBuildAsyncTaskListener callback,
							Context context, BoardData boardData, PostData postData) {
		this.callback = callback;
		this.mContext = context;
		this.mBoardData = boardData;
		this.mPostData = postData;
	}

	@Override
	protected void onPreExecute() { // タスクの前処理
		// UIスレッドで実行可能
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		// posttimeが存在しない場合は、現在時刻の300秒前を設定する
		mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		strPostTime = mPreference.getString("commonPostTime", "");
		// With no saved value, 300000 ms (300 s) is taken off the current time, so a clock of
		// 1,000,000 ms gives "700000". The value is written back only after a successful post.
		if (strPostTime.length() == 0) {
			strPostTime = String.valueOf(System.currentTimeMillis() - 300000L);
		}

		// ここでスレッドに対する書き込み
		postPlainText();

		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground. The listener comes from setArgument.
	 */
	@Override
	protected void onPostExecute(Void arg) {
		callback.onTaskFinished(strErrMsg);
	}

	@Override
	protected void onCancelled() {
		callback.onTaskCancelled(strErrMsg);
	}

	private void postPlainText(){
		U.log(strClassName, "postPlainText()", bolDebug);

		String strHtml = "";
		// The board URL is used as a plain prefix, so ".../b/" becomes ".../b/futaba.php". The
		// same prefix also forms the res/ URL that is logged on success.
		String strPostUrl = mBoardData.strUrl + "futaba.php";

		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		// タイムアウトするまでの時間。何秒間、相手が見つからない場合に、あきらめるか
		HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.POST.CONNECTION_TIME_OUT);
		// データを待機する時間。何秒間、接続できたが応答がない場合に、あきらめるか
		HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.POST.SOCKET_TIME_OUT);

		HttpPost httpPost = new HttpPost(strPostUrl);

		// cookieを都度読み込む
		String strCookieCloudflareId = CookieManager.getInstance().getCloudflareId();
		String strCookiePtmt = CookieManager.getInstance().getPtmt();
		String strCookiePostTime = CookieManager.getInstance().getPostTime();

		// 書き込み用のcookieを作成する
		String strCookie =
				(strCookieCloudflareId.length() > 0 ? "__cfduid=" + strCookieCloudflareId + "; " : "") +
				(strCookiePtmt.length() > 0 ? "ptmt=" + strCookiePtmt + "; " : "") +
				(strCookiePostTime.length() > 0 ? "posttime=" + strCookiePostTime + "; " : "");

		httpPost.setHeader("Cookie", strCookie);
		httpPost.addHeader("Referer", strPostUrl);
		httpPost.addHeader("User-Agent", D.CLIENT.USER_AGENT);

		// 文字コードを変換する
		mPostData.strPostComment = U.replaceKigou(mPostData.strPostComment);					// 環境依存文字うざい！

		// ポストする用データを作る
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("mode",		"regist"));								// 固定値
	    params.add(new BasicNameValuePair("name", 		mPostData.strPostName));				// 名前
	    params.add(new BasicNameValuePair("email", 		mPostData.strPostEmail));				// メール
	    params.add(new BasicNameValuePair("sub", 		mPostData.strPostSubject));				// 題名
	    params.add(new BasicNameValuePair("com", 		mPostData.strPostComment));				// 本文
	    // Sent as "on" when the post has no attachment, otherwise as an empty value.
	    params.add(new BasicNameValuePair("textonly",	(mPostData.bolAttachNot) ? "on" : "")); // 本文のみの投稿時
	    params.add(new BasicNameValuePair("pwd", 		mPostData.strPostDeleteKey));			// 削除キー

	    try {
	    	// The reply is decoded below with the same charset.
	    	httpPost.setEntity(new UrlEncodedFormEntity(params, "Shift_JIS")); // Shift_JIS固定でuploadする

		    final HttpResponse res = httpClient.execute(httpPost);
		    int intStatus = res.getStatusLine().getStatusCode();
		    switch (intStatus) {
		    case HttpStatus.SC_OK:
		    	// 200

		    	// cookieを読み込む
		    	Header[] arrHeaders = res.getAllHeaders();
		    	for(Header header : arrHeaders){
		    		// Matches the header name by substring, so any header whose name contains
		    		// Set-Cookie goes to CookieManager. This updates the cookies that the next
		    		// post reads.
		    		if(header.getName().indexOf("Set-Cookie") != -1){
		    			CookieManager.getInstance().parseCookie(header.getValue());
		    		}
		    	}

		        strHtml = EntityUtils.toString(res.getEntity(), "Shift_JIS");

		        // 更新延期 or 処理時間 の文字列が含まれていれば書き込み成功
		        if(strHtml.indexOf("\u66f4\u65b0\u5ef6\u671f") != -1 ||
		        		strHtml.indexOf("\u51e6\u7406\u6642\u9593") != -1){

					strHtml = strHtml.replace("\n", "");

					// スレッドのIDを抜き出す
					String strNo = "";
			        // Takes the first run of digits before .htm, so ".../res/12345.htm" gives
			        // 12345. With no match strNo stays empty and the logged URL ends in res/.htm.
			        Pattern patternNo = Pattern.compile("(\\d+)\\.htm", Pattern.MULTILINE);
			        Matcher matcherNo = patternNo.matcher(strHtml);
			        if (matcherNo.find()) {
			        	strNo = matcherNo.group(1);
			        }

		        	// Saves the post time, thread number and comment in one commit. commit blocks
		        	// until the data is written, which happens here on the background thread.
		        	SharedPreferences.Editor editor = mPreference.edit();
		    		editor.putString("commonPostTime", strPostTime);				// 連投規制時間
		    		editor.putString("commonPostBuildNo", strNo);				// スレッドIDを保存する
		    		editor.putString("commonPostBuildText", mPostData.strPostComment);
		    		editor.commit();

		    		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
		    		dbQuery.insertThreadPostLogData(mBoardData.strUrl + "res/" + strNo + ".htm", mPostData.strPostComment, mBoardData.strKey);
		    		dbQuery.close();

		    		return;
		        }

		        // エラー文を抜き出す
		        Pattern p1 = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
				Matcher m1 = p1.matcher(strHtml.replace("\n", ""));
				if (m1.find()) {
					strErrMsg = m1.group(1);
					strErrMsg = strErrMsg.replace("<br>", "\n");
			    }

			    // When the reply has no such block, the whole body text parsed by Jsoup becomes
			    // the message.
			    if (strErrMsg.length() == 0) {
			        Document doc = Jsoup.parse(strHtml);       									// jsoup登場
			        strErrMsg = doc.getElementsByTag("body").text();
			    }
			    return;

		    default:
		    	// Any non-200 status skips cookie handling. A 503, for example, yields "HTTP
		    	// status 503 error".
		    	strErrMsg = "HTTP status " + intStatus + " error";
			}
	    } catch (ConnectTimeoutException e) {
	      e.printStackTrace();
	      strErrMsg = "\u63a5\u7d9a\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8";
	    } catch (SocketTimeoutException e) {
	      e.printStackTrace();
	      strErrMsg = "\u901a\u4fe1\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8";
	    } catch (Exception e){
	      e.printStackTrace();
	      // Uses a fixed text when the exception carries no message.
	      strErrMsg = (e.getMessage() != null ? e.getMessage() : "\u901a\u4fe1\u30a8\u30e9\u30fc");
	    }
	}

}
