/*
 * Fetches the stored thread cache size from the database on a background thread and formats it the
 * same way as the image cache task. The value is shown in megabytes with two decimals and an "MB"
 * suffix, then passed to a listener on the UI thread. setArgument must come before execute(),
 * because the database query needs mContext and onPostExecute calls mCallback without a null
 * check.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import database.DatabaseQuery;

import java.math.BigDecimal;

import utility.U;

public class AppSettingThreadCacheSizeAsyncTask extends AsyncTask<Void, Integer, String> {

    private boolean bolDebug = false;
    private String strClassName = AppSettingThreadCacheSizeAsyncTask.class.getSimpleName();
    private Context mContext;

    //コールバックインターフェース
    public interface AppSettingThreadCacheSizeAsyncTaskListener {
        void callbackThreadCacheSize(String strThreadCacheSize);
    }

    /**
     * Called in onPostExecute on the UI thread, with the string built in doInBackground.
     */
    private AppSettingThreadCacheSizeAsyncTaskListener mCallback = null;

    /**
     * 呼び出し元から引数を設定する.
     *
     * @param callback コールバック
     * @param context  呼び出し元のコンテキスト
     */
    public void setArgument(AppSettingThreadCacheSizeAsyncTaskListener callback, Context context) {
        // Stored for later use; nothing runs until execute() is called.
        mCallback = callback;
        mContext = context;
    }

    //処理開始前に呼ばれる
    @Override
    protected void onPreExecute() {
        U.log(strClassName, "onPreExecute()", bolDebug);
    }

    //バックグラウンドの処理
    @Override
    protected String doInBackground(Void... arg) {

        //キャッシュサイズを取得
        float floCacheCurrentSize = getCacheSize();

        //小数点第2位で四捨五入
        BigDecimal bigDecimalEdited = new BigDecimal(floCacheCurrentSize / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);

        //文字列に整形
        String strThreadCacheSize = bigDecimalEdited + "MB";

        // The raw value is divided by 1024 twice, so it is treated as bytes, and then rounded
        // half-up to two places; for example, 2097152 becomes "2.00MB".
        return strThreadCacheSize;

    }

    //処理終了後に呼ばれる
    @Override
    protected void onPostExecute(String strThreadCacheSize) {

        //コールバック
        mCallback.callbackThreadCacheSize(strThreadCacheSize);

    }

    //強制処理終了時に呼ばれる
    @Override
    protected void onCancelled() {
    }

    /**
     * スレッドキャッシュサイズを取得する.
     */
    private float getCacheSize() {

        /* スレッドキャッシュサイズはDBで管理しているのでそちらから取得 */
        DatabaseQuery dbDatabase = new DatabaseQuery(mContext);
        // A new DatabaseQuery is built on every call, and the size comes from what the database
        // records, not from scanning files.
        return dbDatabase.getThreadCacheSize();
    }
}
