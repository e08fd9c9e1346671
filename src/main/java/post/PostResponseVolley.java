/*
 * Sends a new post for a thread as a Shift_JIS multipart POST built with Volley, then reads the
 * server's HTML reply to decide whether it worked. execute() derives the post URL from the thread
 * URL, and the MultipartRequest builds its form parts from the shared PostData when it is
 * constructed. While the response is parsed, the cookies in it are handed to the shared
 * CookieManager. The decoded page then reaches callbackActivityResult, which on success saves the
 * post-time cookie to preferences and logs the post in the database, and on failure extracts an
 * error message. Every outcome, including network errors, ends in one onVolleyFinished call, so
 * setArgument must be called before execute().
 */
package post;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import common.CookieManager;

import database.DatabaseQuery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import utility.D;
import utility.U;

// ---------------------------------------------------------------------------------------------

/**
 * 新規内容書き込み時のレスポンス処理
 */

// ---------------------------------------------------------------------------------------------

public class PostResponseVolley {

    private boolean bolDebug = false;                                   // ログ出力フラグ
    private String strClassName = PostResponseVolley.class.getSimpleName();    // クラス名
    private PostResponseVolleyListener  mCallback;                      // コールバック
    private Context mContext;                                           // Context
    /**
     * Set from the post-time cookie in the success branch, which writes it to "commonPostTime".
     */
    private String strPostTime;
    private PostData mPostData;

    // 非同期処理終了時のコールバック
    public interface PostResponseVolleyListener {
        /**
         * Called once per execute(): on success with an empty message and true, otherwise with the
         * server's or Volley's message and false.
         */
        public abstract void onVolleyFinished(String strMsg, boolean bolResult);
    }

    // 初期化
    public void setArgument(PostResponseVolleyListener _listener, Context _context, PostData _postData) {
        // All three values are read later, from execute(), the request constructor and the
        // response handlers, so they must be set before execute().
        mCallback = _listener;
        mContext = _context;
        mPostData = _postData;
    }

    /**
     * 処理開始
     */
    public void execute() {
        String strPostUrl = "";

        U.log(strClassName, "execute()", bolDebug);

        // 送信URL設定
        String[] arrUrlParse = mPostData.strThreadUrl.split("/");
        for(int i=0; i<4; i++) {
            strPostUrl += arrUrlParse[i] + "/";
        }
        strPostUrl += "futaba.php";

        // A new request queue is created on every call, with the custom HurlStack as its
        // transport.
        RequestQueue queue = Volley.newRequestQueue(mContext, new PostVolleyHurlStack());

        MultipartRequest multipartRequest = new MultipartRequest(
                strPostUrl,
                errorListener,
                mListener);
        // A zero timeout value, zero retries and a backoff multiplier of 1. With no retries a
        // failed attempt goes straight to the error listener, so the post is never sent a second
        // time.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1));
        queue.add(multipartRequest);
    }

    // レスポンスリスナー
    private Response.Listener<String> mListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String strResponse) {
            // Volley delivers this on the main thread after parseNetworkResponse has already
            // stored the response cookies.
            callbackActivityResult(strResponse);
        }
    };

    // エラーレスポンスリスナー
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // The VolleyError message is forwarded unchanged as the callback text.
            callbackActivityError(error.getMessage());
        }
    };

    // MultipartRequestクラス
    public class MultipartRequest extends Request<String> {

        /**
         * Receives the outer class's response listener through the constructor; deliverResponse
         * hands the decoded page to it.
         */
        private final Response.Listener<String> mListener;

        /**
         * A single entity supplies both the body bytes and the Content-Type, so the multipart
         * boundary in the header matches the body.
         */
        private MultipartEntity entity = new MultipartEntity();

        public MultipartRequest(String url, Response.ErrorListener errorListener,
                                Response.Listener<String> listener) {
            super(Method.POST, url, errorListener);

            mListener = listener;
            // The form parts are built here, when the request is constructed, so PostData must
            // already be filled when execute() runs.
            createMultipartEntity();
        }

        private void createMultipartEntity() {
            try {
                // Every text part is encoded as Shift_JIS.
                Charset chars = Charset.forName("Shift_JIS");
                String strThreadNo = String.valueOf(mPostData.intThreadNo);
                // The textonly field is "on" when bolAttachNot is set and empty otherwise.
                String strTextOnly = mPostData.bolAttachNot ? "on" : "";

                // 絵文字などの非対応文字変換
                mPostData.strPostComment = U.replaceKigou(mPostData.strPostComment);

                entity.addPart("mode",     new StringBody("regist", chars));
                entity.addPart("resto",    new StringBody(strThreadNo, chars));
                entity.addPart("name",     new StringBody(mPostData.strPostName, chars));
                entity.addPart("email",    new StringBody(mPostData.strPostEmail, chars));
                entity.addPart("sub",      new StringBody(mPostData.strPostSubject, chars));
                entity.addPart("com",      new StringBody(mPostData.strPostComment, chars));
                entity.addPart("textonly", new StringBody(strTextOnly, chars));
                entity.addPart("pwd",      new StringBody(mPostData.strPostDeleteKey, chars));
            } catch (UnsupportedEncodingException e) {
                // Parts added before the exception stay in the entity; the parts after it are not
                // added.
                VolleyLog.e("UnsupportedEncodingException");
            }
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {

            // The base map is copied into a new HashMap before any header is added; Volley's
            // default getHeaders returns an empty map that cannot be modified.
            Map<String, String> customHeaders = super.getHeaders();
            Map<String, String> newHeaders = new HashMap<String, String>();

            newHeaders.putAll(customHeaders);

            String strCookieCloudflareId = CookieManager.getInstance().getCloudflareId();
            String strCookiePtmt         = CookieManager.getInstance().getPtmt();
            String strCookiePostTime     = CookieManager.getInstance().getPostTime();

            // Each cookie is included only when its value is non-empty, and each one ends with ";
            // ". For example, with only ptmt set to "a" the header is "ptmt=a; ", and with all
            // three empty it is an empty string.
            String strCookie = (strCookieCloudflareId.length() > 0 ? "__cfduid=" + strCookieCloudflareId + "; " : "") +
                               (strCookiePtmt.length() > 0         ? "ptmt="     + strCookiePtmt         + "; " : "") +
                               (strCookiePostTime.length() > 0     ? "posttime=" + strCookiePostTime     + "; " : "");

            // Cookie
            newHeaders.put("cookie", strCookie);
            // UserAgent
            newHeaders.put("User-Agent", D.CLIENT.USER_AGENT);

            return newHeaders;
        }

        @Override
        public String getBodyContentType() {
            // The entity's content type value carries the multipart boundary that writeTo uses.
            return entity.getContentType().getValue();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();;
            try {
                // The whole multipart body is serialized into memory. If writing fails, whatever
                // bytes were already written are returned.
                entity.writeTo(bos);
            } catch (IOException e) {
                VolleyLog.e("IOException writing to ByteArrayOutputStream");
            }
            return bos.toByteArray();
        }
        /**
         * レスポンス解析
         * Set-Cookieヘッダからクッキー情報を取得
         */
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {

            Map<String, String> headers = response.headers;

            // PostVolleyHurlStack joins every "Set-Cookie" header into this one value. Cookies are
            // stored before the body is decoded, so they are kept even if decoding falls back.
            if(headers.containsKey("Set-Cookie")) {
                String strSetCookie = headers.get("Set-Cookie");
                CookieManager.getInstance().parseCookie(strSetCookie);
            }

            String parsed;

            try {
                // The charset comes from the response's Content-Type header, and Volley's parser
                // supplies its default charset when none is given.
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform's default charset.
                parsed = new String(response.data);
            }
            // The result is wrapped with this request's own cache entry, not one parsed from the
            // response headers.
            return Response.success(parsed, getCacheEntry());
        }

        @Override
        protected void deliverResponse(String response) {
            // Runs on the main thread and passes the decoded page to the listener given at
            // construction.
            mListener.onResponse(response);
        }
    }

    /**
     * activityへコールバック
     * @param strResponse
     */
    private void callbackActivityResult(String strResponse) {
        // Removing newlines lets the marker checks and the non-DOTALL regex below match text that
        // spans lines of the HTML.
        String strHtml = strResponse.replace("\n", "");
        String strMsg = "";
        boolean bolResult = true;

        // Success is judged only by whether either of two fixed phrases appears in the page; any
        // other reply counts as a failure.
        if(strHtml.indexOf("更新延期") != -1 || strHtml.indexOf("処理時間") != -1) {
            SharedPreferences mPreference = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPreference.edit();
            // The post-time cookie read here is the value parseNetworkResponse has just updated,
            // because parsing finishes before delivery.
            strPostTime = CookieManager.getInstance().getPostTime();
            editor.putString("commonPostTime", strPostTime);
            // commit() writes synchronously on the calling thread.
            editor.commit();

            // 投稿成功時のログ登録
            DatabaseQuery dbQuery = new DatabaseQuery(mContext);
            dbQuery.insertThreadPostLogData(mPostData.strThreadUrl, mPostData.strPostComment, mPostData.strBoardKey);
            dbQuery.close();
        } else {
            bolResult = false;
            
            // Captures the text between the red error header and the first double line break,
            // turning inner breaks into newlines. For example, "<font color=red
            // size=5><b>A<br>B<br><br>" becomes "A\nB".
            Pattern p = Pattern.compile("<font color=red size=5><b>(.*?)<br><br>");
            Matcher m = p.matcher(strHtml);
            if (m.find()) {
                strMsg = m.group(1).replace("<br>", "\n");
            }
            
            if(strMsg.length() == 0) {
                // When no red error block is found, the original, unflattened response is parsed
                // instead, and the whole body text is used without two fixed link labels.
                Document doc = Jsoup.parse(strResponse);
                Elements elms = doc.getElementsByTag("body");
                strMsg = elms.text().replace("リロード", "").replace("ホーム", "");
            }
        }
        // strMsg stays empty on success.
        mCallback.onVolleyFinished(strMsg, bolResult);
    }

    /**
     * activityへコールバック
     * @param strError
     */
    private void callbackActivityError(String strError) {
        // Used for transport-level failures that Volley reports through the error listener.
        mCallback.onVolleyFinished(strError, false);
    }
}

/* End of file PostResponseVolley.java */
/* Location: ./post/PostResponseVolley.java */
