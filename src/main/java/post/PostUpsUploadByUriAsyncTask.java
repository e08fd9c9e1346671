/*
 * Uploads the file behind a content URI to a fixed HTTPS uploader as a multipart POST, off the UI
 * thread, and reports the outcome to a listener. The caller supplies everything through
 * setArgument before execute. doInBackground runs check() and, only if that passes, upload(). Both
 * steps write any failure text into strErrMsg, and upload() also fills strMd5Hash. These two
 * fields carry state from the worker thread to onPostExecute, which passes them with the Boolean
 * result to onUpsUploadAsyncTaskFinished.
 */
package post;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.R;

import org.apache.commons.io.IOUtils;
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
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import utility.U;

//---------------------------------------------------------------------------------------------
// 画像アップロード (URI)
//---------------------------------------------------------------------------------------------
public class PostUpsUploadByUriAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	private boolean bolDebug = false;
	private String strClassName = this.getClass().getSimpleName();

	public interface PostUpsUploadByUriAsyncTasklistener {
		void onUpsUploadAsyncTaskFinished(final String strMd5Hash, Boolean bolIsUploaded, final String strErrMsg);
	}
	private PostUpsUploadByUriAsyncTasklistener mCallback;
	private Context mContext;

	private Uri uriUploadFile;
	private String strComment;
	private String strDeleteKey;

	/**
	 * Stays empty on success, so the listener gets an empty message whenever the result is true.
	 */
	private String strErrMsg = "";
	/**
	 * Set only inside upload(), so it is still empty when check() fails.
	 */
	private String strMd5Hash = "";

	//-----------------------------------------------------------------------------------------
	// 引数セット
	//-----------------------------------------------------------------------------------------
	public void setArgument(PostUpsUploadByUriAsyncTasklistener mCallback, Context mContext, Uri uriUploadFile, String strComment, String strDeleteKey) {
		// Nothing is checked here. check() later turns a null comment into an empty one and
		// rejects a null or empty delete key, while mContext and uriUploadFile are used without
		// null checks.
		this.mCallback = mCallback;
		this.mContext = mContext;
		this.uriUploadFile = uriUploadFile;
		this.strComment = strComment;
		this.strDeleteKey = strDeleteKey;
	}

	//-----------------------------------------------------------------------------------------
	// バックグランド処理
	//-----------------------------------------------------------------------------------------
	@Override
	protected Boolean doInBackground(Void... arg) {

		// Validation comes first so a zero-length file or a missing delete key fails before any
		// bytes are read or any request is sent.
		if (!check()) return false;
		if (!upload()) return false;

		return true;

	}

	//-----------------------------------------------------------------------------------------
	// UI処理
	//-----------------------------------------------------------------------------------------
	@Override
	protected void onPostExecute(Boolean bolResult) {

		// Runs on the UI thread after doInBackground; on every path that returns false, strErrMsg
		// has been assigned first.
		mCallback.onUpsUploadAsyncTaskFinished(strMd5Hash, bolResult, strErrMsg);

	}

	//-----------------------------------------------------------------------------------------
	// チェック
	//-----------------------------------------------------------------------------------------
	private boolean check() {

		U.log(strClassName, "check()", bolDebug);
		boolean bolResult = false;

		// ファイル
		DocumentFile documentUploadFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);
		// DocumentFile reports 0 both for an empty file and when the size cannot be determined, so
		// both cases stop here with the size-zero message.
		if (documentUploadFile.length() == 0) {
			strErrMsg = mContext.getString(R.string.post_ups_file_size_zero);
		}

		// その他
		else {
			// Without this, string concatenation in upload() would put the text "null" at the
			// start of the com field.
			if (strComment == null) strComment = "";

			// A null key and an empty key give the same message; any other value, including
			// whitespace only, passes.
			if (strDeleteKey == null) {
				strErrMsg = mContext.getString(R.string.post_ups_no_delete_key);
			} else if (strDeleteKey.length() == 0) {
				strErrMsg = mContext.getString(R.string.post_ups_no_delete_key);
			} else {
				bolResult = true;
			}
		}

		return bolResult;

	}

	//-----------------------------------------------------------------------------------------
	// Content URI を byte に変換
	//-----------------------------------------------------------------------------------------
	public byte[] convertUriToByte() {

		// Reads the whole file into memory, using the length DocumentFile reports as the expected
		// byte count, and returns null if opening or reading throws IOException.
		DocumentFile documentUploadFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);
		InputStream inputStream;
		byte[] inputStreamByte = null;

		try {
			inputStream = mContext.getContentResolver().openInputStream(uriUploadFile);
			// IOUtils.toByteArray with a size throws IOException when the stream holds a different
			// number of bytes, so a file whose reported length differs from its content also
			// yields null.
			inputStreamByte = IOUtils.toByteArray(inputStream, documentUploadFile.length());
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inputStreamByte;
	}

	//-----------------------------------------------------------------------------------------
	// アップロード
	//-----------------------------------------------------------------------------------------
	private boolean upload() {

		U.log(strClassName, "upload()", bolDebug);
		boolean bolResult = true;

		// リクエストの境界キーを設定
		String strMultiPartKey = "-------------" + System.currentTimeMillis();

		// md5
		strMd5Hash = U.getMd5Hash(uriUploadFile.toString() + System.currentTimeMillis());

		// アプリおよびバージョン
		String strAppData = U.getAppVerName(mContext) + "/" + android.os.Build.VERSION.RELEASE;

		// アップロードファイル情報を取得 ＆ InputStream → byte
		DocumentFile documentUploadFile = DocumentFile.fromSingleUri(mContext, uriUploadFile);

		byte[] byteUpFile = convertUriToByte();
		if (byteUpFile == null) {
			strErrMsg = mContext.getString(R.string.post_ups_file_init_failure);
			return false;
		}

		// クライアント
		HttpClient mHttpClient = new DefaultHttpClient();

		// クライアントパラメータ設定
		HttpParams mHttpParams = mHttpClient.getParams();
		mHttpParams.setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
		// Allows 3 s to connect and 15 s between reads; exceeding them raises the two timeout
		// exceptions caught separately below.
		HttpConnectionParams.setConnectionTimeout(mHttpParams, 3000);
		HttpConnectionParams.setSoTimeout(mHttpParams, 15000);

		// POST
		HttpPost mHttpPost = new HttpPost("https://dec.2chan.net/up2/up.php");
		// Set by hand so the header names the same boundary passed to setBoundary further down.
		mHttpPost.setHeader("Content-type", "multipart/form-data; boundary=" + strMultiPartKey);

		// 画像
		ByteArrayBody mByteArrayBody = new ByteArrayBody(byteUpFile, documentUploadFile.getName());

		// パラメータ
		StringBody mModeBody;
		StringBody mCommentBody;
		StringBody mPassBody;

		Charset mCharset = Charset.forName("Shift_JIS");

		try {
			mModeBody = new StringBody("reg", mCharset);						// mode
			// The com field is the comment, hash and app data joined by single spaces, e.g.
			// comment "cat" gives "cat <hash> <app>/<release>"; an empty comment leaves a leading
			// space.
			mCommentBody = new StringBody(strComment + " " + strMd5Hash + " " + strAppData, mCharset);		// com
			mPassBody = new StringBody(strDeleteKey, mCharset);						// pass
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			strErrMsg = mContext.getString(R.string.post_ups_prms_failure) + "\n" + e.getMessage();
			return false;
		}

		// マルチパート
		HttpEntity mHttpEntity = MultipartEntityBuilder.create()
			.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
			.setBoundary(strMultiPartKey)
			.addPart("mode", mModeBody)
			.addPart("com", mCommentBody)
			.addPart("pass", mPassBody)
			.addPart("up", mByteArrayBody)
			.build();
		mHttpPost.setEntity(mHttpEntity);

		//---------------------------------------------------------------------------------
		// 通信
		//---------------------------------------------------------------------------------
		try {
			// レスポンス
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpPost);

			// ステータス
			int intStatus = mHttpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 fails, e.g. 503 gives "HTTP status 503 error".
			if (intStatus != HttpStatus.SC_OK) {
				bolResult = false;
				strErrMsg = "HTTP status " + intStatus + " error";
			}

			// 正常
			else {
				String strHtmlPost = EntityUtils.toString(mHttpResponse.getEntity(), "Shift_JIS");
				// Newlines are removed because the (.*?) group does not match line breaks, so an
				// error text spread over several lines would otherwise be missed.
				strHtmlPost = strHtmlPost.replace("\n", "");
				if (strHtmlPost.indexOf("<font color=red size=5><b>") != -1) {
					Pattern mPattern = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
					Matcher mMatcher = mPattern.matcher(strHtmlPost);
					String strError = "";
					// If the marker is present but no closing <br><br> follows, strError stays
					// empty and only the localized prefix is shown.
					if (mMatcher.find()) strError = mMatcher.group(1);
					strErrMsg = mContext.getString(R.string.post_ups_return_error_msg) + "\n" + strError;
					bolResult = false;
				}
			}

		}
		catch (ConnectTimeoutException e) {
			// Both timeout catches must stay before the generic Exception catch, because Java
			// rejects a catch placed after a broader one.
			bolResult = false;
			strErrMsg = "接続タイムアウト";
		}
		catch (SocketTimeoutException e) {
			bolResult = false;
			strErrMsg = "通信タイムアウト";
		}
		catch (Exception e) {
			bolResult = false;
			e.printStackTrace();
			// An exception without a message falls back to a generic communication-error text.
			if (e.getMessage() != null) {
				strErrMsg = e.getMessage();
			} else {
				strErrMsg = "通信エラー";
			}
		}

		// True only when the server answered 200 and the page has no red error marker.
		return bolResult;
	}

}
