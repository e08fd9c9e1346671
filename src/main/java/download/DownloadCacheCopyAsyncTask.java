/*
 * Copies a file from a local cache path into a user-chosen document tree off the UI thread, then
 * shows a toast with the outcome. Call setArgument before execute, because doInBackground reads
 * the four fields it sets. copy runs in the background and stores a success or error message in
 * fields that onPostExecute reads on the UI thread.
 */
package download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import utility.U;

public class DownloadCacheCopyAsyncTask extends AsyncTask<Void, Integer, Boolean> {
    private Context mContext;
    private String strCachePath;
    private Uri    uriSaveDir;
    private String strFileName;

    // テスト用
    private boolean bolDebug     = false;
    private String  strClassName = DownloadCacheCopyAsyncTask.class.getSimpleName();
    private String  strSysMsg    = "";
    private String  strErrMsg    = "";

    public void setArgument (Context context, String cachePath, Uri saveDir, String fileName) {
        mContext      = context;
        strCachePath  = cachePath;
        uriSaveDir    = saveDir;
        strFileName   = fileName;

        return;
    }

    @Override
    protected Boolean doInBackground (Void... params) {
        return copy();
    }

    @Override
    protected void onPostExecute (Boolean bolResult) {
        U.log(strClassName, "onPostExecute()", bolDebug);

        // True selects the message set after the streams close. False selects the caught
        // exception's text or the message for an unusable directory.
        U.toast(bolResult ? strSysMsg : strErrMsg, mContext);

        return;
    }

    /**
     * キャッシュからコピー
     * @return boolean
     */
    private Boolean copy () {
        Boolean bolResult = true;

        DocumentFile fileSaveDir = DocumentFile.fromTreeUri(mContext, uriSaveDir);
        // Both rights are checked because the copy creates a new document in this tree and writes
        // to it.
        if (fileSaveDir.canRead() && fileSaveDir.canWrite()) {
            try {
                DocumentFile fileSave     = fileSaveDir.createFile(U.getMimeType(strFileName), U.getStrictFileName(strFileName));
                OutputStream outputStream = mContext.getContentResolver().openOutputStream(fileSave.getUri());
                InputStream  inputStream  = new FileInputStream(strCachePath);
                byte[]       buffer       = new byte[1024];
                // Reads up to 1024 bytes per pass and writes only the count returned. A 2500-byte
                // file goes out as 1024, 1024 and 452 bytes, then read returns -1 and the loop
                // ends.
                while(true) {
                    int intBytes = inputStream.read(buffer);
                    if (intBytes == -1) {
                        break;
                    } else {
                        outputStream.write(buffer, 0, intBytes);
                    }
                }

                inputStream.close();
                outputStream.flush();
                outputStream.close();

                strSysMsg    = "キャッシュからコピーしました";

            } catch (FileNotFoundException e) {
                strErrMsg    = e.getMessage();
                bolResult    = false;
            } catch (Exception e) {
                strErrMsg    = e.getMessage();
                bolResult    = false;
            }

        } else {
            strErrMsg    = "保存先が利用できません";
            bolResult    = false;
        }

        return bolResult;
    }
}
