/*
 * Measures, on a background thread, the total byte size of the files that sit directly inside two
 * named subdirectories of the app's cache directory. It then turns that total into a megabyte
 * string rounded to two decimals with an "MB" suffix and hands it to a listener on the UI thread.
 * setArgument must be called before execute(): doInBackground reads mContext, and onPostExecute
 * calls the callback without a null check.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.math.BigDecimal;

import utility.U;

public class AppSettingImageCacheSizeAsyncTask extends AsyncTask<Void, Integer, String>{

    private boolean bolDebug = false;
    private String strClassName = AppSettingImageCacheSizeAsyncTask.class.getSimpleName();
    /**
     * Set only through setArgument; getCacheSize builds both directory paths from this context's
     * cache directory.
     */
    private Context mContext;

    //コールバックインターフェース
    public interface AppSettingImageCacheSizeAsyncTaskListener{
        void callbackImageCacheSize(String strImageCacheSize);
    }
    /**
     * Receives the formatted string in onPostExecute, which runs on the UI thread after
     * doInBackground returns.
     */
    private AppSettingImageCacheSizeAsyncTaskListener callback = null;

    /**
     * 呼び出し元から引数を設定する.
     *
     * @param callback　コールバック
     * @param context 呼び出し元のコンテキスト
     */
    public void setArgument(AppSettingImageCacheSizeAsyncTaskListener callback, Context context){
        this.callback = callback;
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

        //キャッシュサイズ(Byte)を取得
        float floCacheCurrentSize = getCacheSize();

        //小数点第2位で四捨五入
        BigDecimal bigDecimalEdited = new BigDecimal(floCacheCurrentSize / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);

        //文字列に整形
        String strImageCacheSize = bigDecimalEdited + "MB";

        // The byte total is divided by 1024 twice and rounded half-up to two places, so 1572864
        // bytes gives 1.5, which is formatted as "1.50MB", and 0 bytes gives "0.00MB".
        return strImageCacheSize;

    }

    //処理終了後に呼ばれる
    @Override
    protected void onPostExecute(String strImageCacheSize) {

        //コールバック
        callback.callbackImageCacheSize(strImageCacheSize);

    }

    //強制処理終了時に呼ばれる
    @Override
    protected void onCancelled() {
    }

    /**
     * 画像キャッシュサイズ(Byte)を取得する.
     *
     *
     * 1MB = 1024 * 1024バイト(B)
     * 1MB = 1024 * 1024 * 8ビット(b)
     */
    private float getCacheSize() {

        //キャッシュサイズを初期化(Byte)
        float floSize = 0;

        //Picassoのキャッシュディレクトリ
        File fileDirectory = new File(mContext.getCacheDir().toString() + "/picasso-cache");
        // listFiles returns null when the directory does not exist or cannot be listed, so a
        // missing directory adds nothing to the total.
        File[] arrFiles = fileDirectory.listFiles();

        //ファイルチェック
        if(arrFiles != null){

            for (File file : arrFiles) {
                // Only regular files at the top level are summed; files inside subdirectories are
                // not counted.
                if (file.isFile()){
                    floSize += file.length();
                }
            }

        }

        //image_manager_disk_cacheディレクトリ
        fileDirectory = new File(mContext.getCacheDir().toString() + "/image_manager_disk_cache");
        // The same variables are reused for the second directory, and its sizes are added to the
        // running total from the first.
        arrFiles = fileDirectory.listFiles();

        //ファイルチェック
        if(arrFiles != null){

            for (File file : arrFiles) {
                if (file.isFile()){
                    floSize += file.length();
                }
            }

        } else {
            //キャッシュディレクトリがnullだったら何もしない
            return floSize;
        }

        // Both this return and the else branch return the combined total gathered so far.
        return floSize;

    }

}
