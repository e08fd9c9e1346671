/*
 * Submits a reply with an attached file as a multipart POST on a background thread, returning a
 * success flag and a message to PostResponseAttachAsyncTaskTasklistener. setArgument must run
 * before execute. doInBackground first calls check(), which parses the attachment URI into
 * uriUploadFile and rejects a zero-length file. It then calls upload(), which reads the file via
 * convertUriToByte, builds the multipart body in Shift_JIS, sends it with CookieManager's cookies,
 * and interprets the reply page. On success it saves the post time and writes a post log row.
 * strSysMsg and the boolean result are both handed to onPostExecute.
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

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

/**
 添付ファイル付きレス非同期クラス
**/
public class PostResponseAttachAsyncTask extends AsyncTask<Void, Integer, Boolean> {



	private PostResponseAttachAsyncTaskTasklistener	mCallback;
	private Context		mContext;
	private PostData	mPostData;
	/**
	 * Set only by check(); upload() and convertUriToByte() read it, so check() must run first.
	 */
	private Uri			uriUploadFile;
	private boolean		bolDebug	= false;
	private String		strClassName= getClass().getSimpleName();
	/**
	 * Message for the listener; it stays empty on success and is set on each failure path that
	 * assigns it.
	 */
	private String		strSysMsg	= "";


	/**
	 * コンストラクタに使用し、コールバック先のオブジェクト、呼び出し先のコンテキスト、ポスト設定情報のオブジェクトをインジェクションします。
	 * 本Asyncオブジェクトは引数より処理に必要な情報を受け取ります。
	 * @param callback
	 * @param context
	 * @param postData
	**/
	public void setArgument(PostResponseAttachAsyncTaskTasklistener callback, Context context, PostData postData) {
		// mContext and mPostData are used throughout doInBackground, so this call must come before
		// execute().
		mCallback	= callback;
		mContext	= context;
		mPostData	= postData;
		return;
	}


	/**
	 * 非同期処理本体です。メソッド引数には非同期処理に必要なオブジェクトを引数として渡します。
	 * @param void		無名オブジェクト配列
	 * @return Boolean	処理結果
	**/
	@Override
	protected Boolean doInBackground(Void... arg) {

		// 添付ファイルの存在をチェック
		if (!check()) {
			// A failed check skips the upload, so no request is sent and strSysMsg already
			// explains why.
			return false;
		}

		// 処理実行
		if (!upload()) {
			return false;
		}

		return true;
	}


	/**
	 * コールバック先（呼び出し元）のメソッドを呼び出して終了します。
	 * @param Boolean	doInBackgroundの返り値
	**/
	@Override
	protected void onPostExecute(Boolean bolResult) {
		// Runs on the UI thread with doInBackground's result; the message is empty when the post
		// succeeded.
		mCallback.onPostResponseAttachFinished(strSysMsg, bolResult);
	}


	/**
	 * 添付ファイルの存在をチェック
	 * @return boolean	添付ファイルが利用できればtrue
	**/
	private boolean check() {
		U.log(strClassName, "check()", bolDebug);

		boolean bolResult = true;

		// イメージURIをパース
		uriUploadFile = Uri.parse(mPostData.strPostAttachUri);

		// ファイルの存在をチェック
		DocumentFile docFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);
		// ファイルが存在しない
		if (docFile.length() == 0) {
			// A zero length counts as unavailable, which also rejects a file that exists but is
			// empty.
			strSysMsg = "添付ファイルが利用できません";
			bolResult = false;
		}

		return bolResult;
	}



	/**
	 * 添付ファイル付きレスポスト
	 * @return boolean	処理結果
	**/
	private boolean upload() {
		U.log(strClassName, "upload()", bolDebug);

		// POST先URLの取得
		String strPostUrl = "";
		String[] arrUrlParse = mPostData.strThreadUrl.split("/");
		for (int i = 0; i < 4; i++) {
			strPostUrl = strPostUrl+arrUrlParse[i]+"/";
		}
		strPostUrl = strPostUrl+"futaba.php";

		// Starts true, and each failure branch below sets it to false.
		boolean bolResult = true;

		// バウンダリ
		final String separator = "-------------"+ System.currentTimeMillis();

		// ファイル情報の取得
		DocumentFile docFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);

		// ファイルバイナリデータ
		byte[] arrByte = convertUriToByte();

		// バイナリデータが取得できない場合はエラー
		if (arrByte == null) {
			// A null result means reading the file threw an IOException inside convertUriToByte.
			strSysMsg = "添付ファイルが読み込めません";
			return false;
		}

		// ファイルバイナリデータのボディ
		ByteArrayBody bodyByte = new ByteArrayBody(arrByte, docFile.getName());

		// クライアント
		HttpClient httpClient = new DefaultHttpClient();

		// ユーザエージェント設定
		HttpParams httpParams = httpClient.getParams();
		// The connection and socket limits raise the timeout exceptions caught after execute().
		httpParams.setParameter("http.useragent", System.getProperty("http.agent"));
		HttpConnectionParams.setConnectionTimeout(httpParams,D.VAL.HTTP.CLIENT.POST.CONNECTION_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams,D.VAL.HTTP.CLIENT.POST.SOCKET_TIME_OUT);

		// リクエスト設定
		HttpPost httpPost = new HttpPost(strPostUrl);
		// Content-type
		httpPost.setHeader("Content-type", "multipart/form-data; boundary="+separator);

		// クッキーを設定
		String strCookieCloudflareId	= CookieManager.getInstance().getCloudflareId();
		String strCookiePtmt			= CookieManager.getInstance().getPtmt();
		String strCookiePostTime		= CookieManager.getInstance().getPostTime();
		String strCookie = "";
		// Only non-empty cookies are included, each as "name=value; ".
		strCookie += strCookieCloudflareId.length() > 0 ? "__cfduid="+ strCookieCloudflareId +"; " : "";
		strCookie += strCookiePtmt.length() > 0 		? "ptmt="+ strCookiePtmt +"; " : "";
		strCookie += strCookiePostTime.length() > 0 	? "posttime="+ strCookiePostTime +"; " : "";
		httpPost.addHeader("Cookie", strCookie);

		// リクエストヘッダセット
		httpPost.addHeader("Referer"	, strPostUrl);
		httpPost.addHeader("User-Agent"	, D.CLIENT.USER_AGENT);

		// ツッコミ先レス番号
		String strThreadNo = String.valueOf(mPostData.intThreadNo);

		// 送信データ設定
		HttpEntity entity;

		// Every text part is encoded in Shift_JIS, and the reply is decoded in the same charset.
		Charset chars = Charset.forName("Shift_JIS");

		try {
			StringBody sbMode		= new StringBody("regist"									, chars);
			StringBody sbResto		= new StringBody(strThreadNo								, chars);
			StringBody sbName		= new StringBody(mPostData.strPostName						, chars);
			StringBody sbEmail		= new StringBody(mPostData.strPostEmail						, chars);
			StringBody sbSubject	= new StringBody(mPostData.strPostSubject					, chars);
			StringBody sbNotAttach	= new StringBody(mPostData.bolAttachNot ? "on" : "", chars);
			StringBody sbComment	= new StringBody(mPostData.strPostComment					, chars);
			StringBody sbPostDelKey	= new StringBody(mPostData.strPostDeleteKey					, chars);
			// The boundary passed here must equal the one in the Content-type header set above, or
			// the server cannot split the parts. The file goes in as "upfile" under the document's
			// display name.
			entity = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
					.setBoundary(separator)
					.addPart("mode"		, sbMode			)
					.addPart("resto"	, sbResto			)
					.addPart("name"		, sbName			)
					.addPart("email"	, sbEmail			)
					.addPart("sub"		, sbSubject			)
					.addPart("textonly"	, sbNotAttach		)
					.addPart("com"		, sbComment			)
					.addPart("pwd"		, sbPostDelKey		)
					.addPart("upfile"	, bodyByte			)
					.build();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bolResult = false;
			// Combines a localized prefix from resources with the exception message on a separate
			// line.
			strSysMsg = mContext.getString(R.string.post_ups_prms_failure)+"\n"+e.getMessage();
			return bolResult;
		}


		// リクエストにパラメータを設定
		httpPost.setEntity(entity);

		try {

			// HTTP POSTを実行
			HttpResponse res = httpClient.execute(httpPost);

			// ステータスコード取得
			int intStatus = res.getStatusLine().getStatusCode();

			// 通信OK（ステータス：200）
			if (intStatus == HttpStatus.SC_OK) {

				// 全てのヘッダ取得（クッキーパース用）
				Header[] arrHeaders = res.getAllHeaders();
				// Any header whose name contains "Set-Cookie" is given to CookieManager, updating
				// the cookies for later requests.
				for (Header header : arrHeaders) {
					if (header.getName().indexOf("Set-Cookie") != -1) {
						CookieManager.getInstance().parseCookie(header.getValue());
					}
				}

				// レスポンス取得
				String strHtml = EntityUtils.toString(res.getEntity(),"Shift_JIS").replace("\n", "");

				// 更新延期・処理時間がレスポンスに無ければエラーメッセージを取得
				if (strHtml.indexOf("更新延期") == -1 && strHtml.indexOf("処理時間") == -1) {

					// Newlines were already stripped when the reply was read. The lazy group
					// captures up to the first double break, and single breaks become line feeds.
					Pattern pattern = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
					Matcher matcher = pattern.matcher(strHtml.replace("\n", ""));
					if (matcher.find()) {
						strSysMsg = matcher.group(1);
						strSysMsg = strSysMsg.replace("<br>", "\n");
					}

					if (strSysMsg.length() == 0) {
						Document doc = Jsoup.parse(strHtml);
						strSysMsg = doc.getElementsByTag("body").text();
					}

					// When neither marker phrase appears, the post counts as failed, even if no
					// message text could be extracted.
					bolResult = false;

				} else {

					// コモンポストタイムを更新
					SharedPreferences preference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					// Saves the posttime cookie value read before the request.
					editor.putString("commonPostTime" , strCookiePostTime);
					editor.commit();

					// データベース書き込み
					DatabaseQuery dbQuery = new DatabaseQuery(mContext);
					dbQuery.insertThreadPostLogData(mPostData.strThreadUrl, mPostData.strPostComment, mPostData.strBoardKey);
					dbQuery.close();
				}


			// 200ステータス以外はエラー
			} else {
				bolResult = false;
				// A non-200 status fails without reading the body or cookies.
				strSysMsg = "HTTP status "+ intStatus +" error";
			}

		} catch (ConnectTimeoutException e) {
			// The two timeout cases set fixed messages and print no stack trace.
			bolResult = false;
			strSysMsg = "接続タイムアウト";
		} catch (SocketTimeoutException e) {
			bolResult = false;
			strSysMsg = "通信タイムアウト";
		} catch (Exception e) {
			e.printStackTrace();
			bolResult = false;
			strSysMsg = (e.getMessage() != null ? e.getMessage() : "通信エラー");
		}

		return bolResult;
	}



	/**
	 ローカルファイルを読み込む
	 @return byte[] イメージbyte
	 **/
	public byte[] convertUriToByte() {
		DocumentFile docFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);
		byte[] arrByte = null;

		try{
			InputStream inByte = mContext.getContentResolver().openInputStream(uriUploadFile);
			// Reads exactly docFile.length() bytes from the content resolver. If an IOException is
			// thrown, null is returned and upload() reports the file as unreadable.
			arrByte = IOUtils.toByteArray(inByte, docFile.length());
			inByte.close();
		} catch (IOException e){
			e.printStackTrace();
		}
		return arrByte;
	}



	/**
	 * コールバック用インターフェース
    **/
	public interface PostResponseAttachAsyncTaskTasklistener {
		/**
		 * Receives the message and the same boolean that doInBackground returned.
		 */
		public void onPostResponseAttachFinished(String strSysMsg, boolean result);
	}
}
