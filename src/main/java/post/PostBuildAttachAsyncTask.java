/*
 * Posts a new thread with an attached file to a board's futaba.php as a multipart form off the UI
 * thread, then reports a message and a success flag to a listener. doInBackground runs check and
 * then upload, stopping at the first one that returns false. check must come first because it
 * parses the attachment URI into uriUploadFile, which upload and convertUriToByte both read.
 * upload loads the whole file into memory and sends it with the Shift_JIS text fields and the
 * stored cookies. On a recognised success it saves the thread number to preferences and the post
 * log; otherwise it extracts the server's error text. setArgument must be called before execute.
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import board.BoardData;

import common.CookieManager;

import database.DatabaseQuery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.R;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import utility.D;
import utility.U;

public class PostBuildAttachAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	private boolean bolDebug = false;
	private String strClassName = getClass().getSimpleName();

	public interface PostBuildAttachAsyncTaskTasklistener {
		public void onPostBuildAttachFinished(String strMessage, boolean bolResult);
	}
	private PostBuildAttachAsyncTaskTasklistener mCallback;

	private Context mContext;
	private BoardData mBoardData;
	private PostData mPostData;
	/**
	 * Message passed to the listener. It is empty after a recognised success and otherwise holds
	 * the reason for the failure.
	 */
	private String strSysMsg = "";
	private String strPostTime = ""; // ダミー

	public void setArgument(PostBuildAttachAsyncTaskTasklistener listener, Context context, BoardData boardData, PostData postData) {
		mCallback = listener;
		mContext = context;
		mBoardData = boardData;
		mPostData = postData;
	}

    @Override
    protected Boolean doInBackground(Void... arg) {
    	boolean bolResult = true;

    	// A failed check leaves strSysMsg set and skips the network request entirely.
    	bolResult = check();
    	if(!bolResult){
    		return false;
    	}

    	bolResult = upload();
    	if(!bolResult){
    		return false;
    	}

		return true;
	}

	@Override
    protected void onPostExecute(Boolean bolResult) {
    	mCallback.onPostBuildAttachFinished(strSysMsg, bolResult);
    }

	/**
	 * Set by check from mPostData.strPostAttachUri and reused by upload and convertUriToByte, so
	 * neither of them works before check has run.
	 */
	private Uri uriUploadFile;

	private boolean check(){
		U.log(strClassName, "check()", bolDebug);
		boolean bolResult = true;

		uriUploadFile = Uri.parse(mPostData.strPostAttachUri);
    	DocumentFile docUploadFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);
		// A zero length rejects both an empty file and a document the provider reports as having
		// no known size.
		if (docUploadFile.length() == 0) {
			strSysMsg = "添付ファイルが利用できません";
			bolResult = false;
			return bolResult;
		}

		return bolResult;
	}

	private boolean upload(){
		U.log(strClassName, "upload()", bolDebug);

		boolean bolResult = true;
		String strHtml = "";									// htmlの結果を保存

		String strPostUrl = mBoardData.strUrl + "futaba.php";
		// The millisecond clock makes the boundary unique per request. The same string goes into
		// the Content-type header and into the builder, and the two must match or the server
		// cannot split the parts.
		String boundary = "-------------" + System.currentTimeMillis();	// 境界線を生成

	    DocumentFile docUploadFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);

        // uriの内容をバイト配列で読み込む
        byte[] imageData = convertUriToByte();
        if(imageData == null){
    		strSysMsg = "添付ファイルが読み込めません";
    		bolResult = false;
			return bolResult;
        }

        // The document's display name is sent as the uploaded file name.
        ByteArrayBody fileBody = new ByteArrayBody(imageData, docUploadFile.getName());

		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();

		// ユーザーエージェントの指定
		httpParams.setParameter("http.useragent", System.getProperty("http.agent"));

		// タイムアウトするまでの時間。何秒間、相手が見つからない場合に、あきらめるか
		HttpConnectionParams.setConnectionTimeout(httpParams, D.VAL.HTTP.CLIENT.POST.CONNECTION_TIME_OUT);
		// データを待機する時間。何秒間、接続できたが応答がない場合に、あきらめるか
		HttpConnectionParams.setSoTimeout(httpParams, D.VAL.HTTP.CLIENT.POST.SOCKET_TIME_OUT);

		HttpPost httpPost = new HttpPost(strPostUrl);
        // The header is set by hand rather than taken from the entity, which is why the boundary
        // is passed to the builder explicitly below.
        httpPost.setHeader("Content-type", "multipart/form-data; boundary=" + boundary);	// マルチパートフォームである事を指定

		// cookieを都度読み込む
		String strCookieCloudflareId = CookieManager.getInstance().getCloudflareId();
		String strCookiePtmt = CookieManager.getInstance().getPtmt();
		String strCookiePostTime = CookieManager.getInstance().getPostTime();

		// 書き込み用のcookieを作成する
		String strCookie =
				(strCookieCloudflareId.length() > 0 ? "__cfduid=" + strCookieCloudflareId + "; " : "") +
				(strCookiePtmt.length() > 0 ? "ptmt=" + strCookiePtmt + "; " : "") +
				( strCookiePostTime.length() > 0 ? "posttime=" + strCookiePostTime + "; " : "");

		httpPost.addHeader("Cookie", strCookie);
		httpPost.addHeader("Referer", strPostUrl);
		httpPost.addHeader("User-Agent", D.CLIENT.USER_AGENT);

		Charset chars;
		StringBody commentPart;
		StringBody strTextonlyPart;
		StringBody strPostNamePart;
		StringBody strPostEmailPart;
		StringBody strPostSubjectPart;
		StringBody strDeletePasswordPart;
		StringBody strPostModePart;

		try {
			// Shift_JIS でアップロードする
			chars = Charset.forName("Shift_JIS");

			String strTextonly = mPostData.bolAttachNot ? "on" : "";

			strPostModePart = new StringBody("regist", chars);
			strPostNamePart = new StringBody(mPostData.strPostName, chars);
			strPostEmailPart = new StringBody(mPostData.strPostEmail, chars);
			strPostSubjectPart = new StringBody(mPostData.strPostSubject, chars);
			strTextonlyPart = new StringBody(strTextonly, chars);
			commentPart = new StringBody(mPostData.strPostComment, chars);
			strDeletePasswordPart = new StringBody(mPostData.strPostDeleteKey, chars);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			strSysMsg = mContext.getString(R.string.post_ups_prms_failure) + "\n" + e.getMessage();
			return false;
		}

		// Uses the same field names as the plain-text form and adds the file as upfile.
		// BROWSER_COMPATIBLE mode writes the parts the way a browser form submit does.
		HttpEntity entity = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.setBoundary(boundary)
				.addPart("mode", strPostModePart)
				.addPart("name", strPostNamePart)
				.addPart("email",	strPostEmailPart)
				.addPart("sub", strPostSubjectPart)
				.addPart("textonly", strTextonlyPart)
				.addPart("com", commentPart)
				.addPart("pwd", strDeletePasswordPart)
				.addPart("upfile", fileBody)
				.build();
		httpPost.setEntity(entity);		// POSTデータをセット

		// ★★★ POST開始
	    try {
	    	final HttpResponse res = httpClient.execute(httpPost);
			int intStatus = res.getStatusLine().getStatusCode();
	    	// Non-200 replies fail before any cookies are read. A 503, for example, gives "HTTP
	    	// status 503 error".
	    	if (intStatus != HttpStatus.SC_OK) {
				strSysMsg = "HTTP status " + intStatus + " error";
				bolResult = false;
				return bolResult;
			}

	    	// cookieを読み込む
	    	Header[] arrHeaders = res.getAllHeaders();
	    	for(Header header : arrHeaders){
	    		// Header names are matched by substring, so every Set-Cookie header updates
	    		// CookieManager before the body is checked.
	    		if(header.getName().indexOf("Set-Cookie") != -1){
	    			CookieManager.getInstance().parseCookie(header.getValue());
	    		}
	    	}

	        // ★★★ レスポンスからhtmlを取得
			strHtml = EntityUtils.toString(
					res.getEntity(), "Shift_JIS").replace("\n", "");

	        U.log(strClassName, "strHtml ...", bolDebug);
	        U.log(strClassName, strHtml, bolDebug);

	        // 更新延期 or 処理時間 の文字列が含まれていれば書き込み成功
	        if(strHtml.indexOf("\u66f4\u65b0\u5ef6\u671f") != -1 ||
	        		strHtml.indexOf("\u51e6\u7406\u6642\u9593") != -1){

				strHtml = strHtml.replace("\n", "");

				// スレッドのIDを抜き出す
				String strNo = "";
		        // The first digits before .htm are taken as the thread number, so "res/12345.htm"
		        // gives 12345. Without a match the logged URL ends in res/.htm.
		        Pattern patternNo = Pattern.compile("(\\d+)\\.htm", Pattern.MULTILINE);
		        Matcher matcherNo = patternNo.matcher(strHtml);
		        if (matcherNo.find()) {
		        	strNo = matcherNo.group(1);
		        }

	    		// Writes the post time, thread number and comment in one synchronous commit on
	    		// this background thread.
	    		SharedPreferences.Editor editor = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
	    		editor.putString("commonPostTime", strPostTime);				// 連投規制時間
	    		editor.putString("commonPostBuildNo", strNo);				// スレッドIDを保存する
	    		editor.putString("commonPostBuildText", mPostData.strPostComment);
	    		editor.commit();

				/**********************************
				 * 書き込み完了時
				 **********************************/

	    		DatabaseQuery dbQuery = new DatabaseQuery(mContext);
	    		// Logs the comment under the thread's res URL together with the board key.
	    		dbQuery.insertThreadPostLogData(mBoardData.strUrl + "res/" + strNo + ".htm", mPostData.strPostComment, mBoardData.strKey);
	    		dbQuery.close();

	    		return bolResult;
	        }

	        /*****************
	         * エラー処理
	         *****************/

	        Pattern p1 = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
			Matcher m1 = p1.matcher(strHtml.replace("\n", ""));
			if (m1.find()) {
				strSysMsg = m1.group(1);
				strSysMsg = strSysMsg.replace("<br>", "\n");
		    }

		    if (strSysMsg.length() == 0) {
		        Document doc = Jsoup.parse(strHtml);       									// jsoup登場
		        strSysMsg = doc.getElementsByTag("body").text();
			}
		    // A reply without either success marker counts as a failure, even when no error text
		    // could be found.
		    bolResult = false;
	    } catch (ConnectTimeoutException e) {
	      strSysMsg = "\u63a5\u7d9a\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8";
    	  bolResult = false;
		  return bolResult;
	    } catch (SocketTimeoutException e) {
	      strSysMsg = "\u901a\u4fe1\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8";
    	  bolResult = false;
		  return bolResult;
	    } catch (Exception e){
	      e.printStackTrace();
	      strSysMsg = (e.getMessage() != null ? e.getMessage() : "\u901a\u4fe1\u30a8\u30e9\u30fc");
    	  bolResult = false;
		  return bolResult;
	    }

		return bolResult;
	}

	/**
	 * Opens the attachment through the content resolver and reads it into one array of the length
	 * DocumentFile reports. Commons IO throws IOException when the stream ends short of that size.
	 * Any IOException leaves null, which upload turns into its read-failure message.
	 */
	public byte[] convertUriToByte(){
    	DocumentFile docUploadFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);

		byte[] buffer = null;

		try {
			InputStream in = mContext.getContentResolver().openInputStream(uriUploadFile);
			buffer = IOUtils.toByteArray(in, docUploadFile.length());

			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer;
	}
}
