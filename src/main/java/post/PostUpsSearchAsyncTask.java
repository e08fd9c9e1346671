/*
 * Searches an upload site's top page in the background for a row containing a given MD5 hash and
 * derives that upload's file name, such as "fu13743047.pdf". setArgument must be called before
 * execute(). doInBackground runs search(), which fills strFileName or strErrMsg, and onPostExecute
 * passes the file name, result flag and error message to the listener on the UI thread. On failure
 * the file name stays empty.
 */
package post;

import android.content.Context;
import android.os.AsyncTask;

import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zallatro.futabaviewer.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import utility.U;

// ---------------------------------------------------------------------------------------------

/**
 * 書き込み処理
 * あぷ小の検索処理（MD5ハッシュが一致するファイルの検索）
 */

// ---------------------------------------------------------------------------------------------

public class PostUpsSearchAsyncTask extends AsyncTask<Void, Integer, Boolean> {
    private boolean bolDebug = false;                       // ログ表示フラグ
    private String strClassName = PostUpsSearchAsyncTask.class.getSimpleName();    // クラス名
    private Context mContext;                               // コンテキスト
    private PostUpsSearchAsyncTasklistener mCallback;       // コールバック
    private String strErrMsg = "";                          // エラーメッセージ
    /**
     * Matched as plain text against the page, as the base64-like strings in the rows shown below.
     */
    private String strMd5Hash = "";                         // 検索対象MD5ハッシュ
    /**
     * Filled only when a matching row yields a file name.
     */
    private String strFileName = "";                        // ダウンロード用ファイル名

    // 非同期処理終了時のコールバック
    public interface PostUpsSearchAsyncTasklistener {
        public abstract void onUpsSearchAsyncTaskFinished(String strFileName, Boolean bolResult, String strErrMsg);
    }

    // 初期化
    public void setArgument(PostUpsSearchAsyncTasklistener _listener, Context _context, String _strMd5Hash) {
        mCallback = _listener;
        mContext = _context;
        strMd5Hash = _strMd5Hash;
    }

    /**
     * 非同期処理開始
     */
    @Override
    protected Boolean doInBackground(Void... arg) {
        // The result is simply whatever search() returns.
        boolean bolResult = true;

        // ファイル検索
        if(! search()) {
            bolResult = false;
        }

        return bolResult;
    }

    /**
     * activityへコールバック
     */
    @Override
    protected void onPostExecute(Boolean bolResult) {
        // On any failure strFileName is empty and strErrMsg holds the reason.
        mCallback.onUpsSearchAsyncTaskFinished(strFileName, bolResult, strErrMsg);
    }

    /**
     * あぷ小内を検索
     * 行パターン例
     *   <tr class=DELETE hidden><td align=center><small>src/fu13722224.png</small><td>5Y6UnIjWmlkduEH6zK/Jqw==<td align=right>10/08<td><td align=center>11/08 15:08
     *   <tr class=DELETE unfinished><td align=center><small>src/fu13722937.png</small><td>ezjLf7HyOUxDk80G4Y+mMA==<td align=right>10/08<td><td align=center>11/08 15:52
     *   <tr ><td align=center><small>src/fu13735659.jpg</small><td>hAF+dxfhX+3dsh2r/qwnRw==<td align=right><font color=RED>09</font>/99<td><td align=center>12/08 09:16
     *
     * @return 　ステータス
     */
    private boolean search() {
        boolean bolResult = true;

        U.log(strClassName, "search()", bolDebug);

        // あぷ小のＴＯＰページを取得
        HttpClient httpClientTop;
        // A new client is created for every search.
        httpClientTop = new DefaultHttpClient();

        // (タイムアウト設定)
        HttpParams httpParamsTop = httpClientTop.getParams();
        // 3 s to connect and 15 s between reads; going over either limit ends up in the timeout
        // catches below.
        HttpConnectionParams.setConnectionTimeout(httpParamsTop, 3000);
        HttpConnectionParams.setSoTimeout(httpParamsTop, 15000);

        try {
            HttpGet httpGetTop = new HttpGet("https://dec.2chan.net/up2/up.htm");
            HttpResponse httpResponseTop = httpClientTop.execute(httpGetTop);
            int intStatusTop = httpResponseTop.getStatusLine().getStatusCode();

            // TOPページ取得失敗
            if(intStatusTop != 200) {
                // The message combines a localized text with the status code, for example "HTTP
                // status 404 error" on the second line.
                strErrMsg = mContext.getString(R.string.post_ups_get_top_page_failure) + "\n" + "HTTP status " + intStatusTop + " error";
                bolResult = false;
                return bolResult;
            }

            // The page is decoded as Shift_JIS and newlines are removed, so each table row is on a
            // single line for the row pattern.
            String strHtmlTop = EntityUtils.toString(httpResponseTop.getEntity(), "Shift_JIS");
            strHtmlTop = strHtmlTop.replace("\n", "");

            // ハッシュの存在判定
            if(strHtmlTop.indexOf(strMd5Hash) != -1) {
                // A row runs from "<tr" up to the next "<tr", the end of the table or the end of the page.
                Pattern pTr = Pattern.compile("<tr[\\s>](.*?)(?=<tr[\\s>]|</table|$)", Pattern.DOTALL);
                // The lookahead stops each match at the next row start without consuming it, so
                // consecutive rows each match on their own.
                Matcher mTr = pTr.matcher(strHtmlTop);

                while (mTr.find()) {
                    String strTr = mTr.group();

                    // The hash must appear in the same row as the file name.
                    if (strTr.indexOf(strMd5Hash) != -1) {
                        // ファイルパターン
                        // src/fu13743047.pdf
                        Pattern pFile = Pattern.compile("src/fu(\\d{5,10})\\.([0-9a-z]{3,4})");
                        Matcher mFile = pFile.matcher(strTr);

                        if (mFile.find()) {
                            strFileName = "fu" + mFile.group(1) + "." + mFile.group(2);
                            // The first matching row wins.
                            break;
                        }
                    }
                }

                // The hash was somewhere on the page, but no row holding it gave a file name, so
                // this is reported the same way as not found.
                if (strFileName.length() == 0) {
                    strErrMsg = mContext.getString(R.string.post_ups_not_found_upload_file);
                    bolResult = false;
                }
            } else {
                strErrMsg = mContext.getString(R.string.post_ups_not_found_upload_file);
                bolResult = false;
            }
        } catch (ConnectTimeoutException e) {
            strErrMsg = "接続タイムアウト";
            bolResult = false;
        } catch (SocketTimeoutException e) {
            strErrMsg = "通信タイムアウト";
            bolResult = false;
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to a fixed text when the exception has no message.
            strErrMsg = e.getMessage() != null ? e.getMessage() : "通信エラー";
            bolResult = false;
        }

        return bolResult;
    }
}

/* End of file PostUpsSearchAsyncTask.java */
/* Location: ./post/PostUpsSearchAsyncTask.java */
