/*
 * Adds up, on a background thread, the sizes of the files in the app's internal files directory
 * whose names contain "drawing_" or "compressed_". It formats the total in megabytes and hands the
 * text to the listener on the main thread. setArgument must be called before execute, because both
 * the context and the callback are used without null checks.
 */
package common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.math.BigDecimal;

import utility.U;

/**
 * アプリ設定画面のバックグランドタスク
 * Preference内部のサマリ更新用
 */
public class AppSettingAttachFileSizeAsyncTask extends AsyncTask<Void, Integer, String> {
    private Context mContext;
    private boolean bolDebug                        = false;
    private String strClassName                     = AppSettingAttachFileSizeAsyncTask.class.getSimpleName();
    private AppSettingAttachFileSizeAsyncTaskListener mCallback = null;

    public interface AppSettingAttachFileSizeAsyncTaskListener {
        public void callbackAttachFileSize(String strAttachFileSize);
    }

    /**
     * 呼び出し前に呼び出すsetArgument
     * @param callBack
     * @param context
     */
    public void setArgument(AppSettingAttachFileSizeAsyncTaskListener callBack, Context context) {
        this.mCallback  = callBack;
        this.mContext   = context;
    }

    @Override
    protected void onPreExecute() {
        U.log(strClassName, "onPreExecute()", bolDebug);
    }

    @Override
    protected String doInBackground(Void... arg) {
        // Example: files of 1,048,576 and 524,288 bytes sum to 1,572,864 bytes, which divides to
        // 1.5 and is shown as "1.50MB".
        float floAttachFileSize = getFileSize();

        // サイズの表示編集（MB単位）
        BigDecimal bigDecimalEdited = new BigDecimal(floAttachFileSize/1024/1024).setScale(2, BigDecimal.ROUND_HALF_UP);

        return bigDecimalEdited + "MB";
    }

    @Override
    protected void onPostExecute(String strAttachFileSize) {
        mCallback.callbackAttachFileSize(strAttachFileSize);
    }

    @Override
    protected void onCancelled() { }

    /**
     * 添付ファイル合計サイズ取得
     * @return Size
     */
    private float getFileSize() {
        float floSize = 0;
        File[] fileDirList = mContext.getFilesDir().listFiles();
        for(File file : fileDirList) {
            // indexOf lets the prefix appear anywhere in the name. Subdirectories are skipped, and
            // their contents are not counted.
            if (file.isFile() && ((file.getName().indexOf("drawing_") != -1) || (file.getName().indexOf("compressed_") != -1))) {
                floSize = floSize + file.length();
            }
        }
        return floSize;
    }
}
