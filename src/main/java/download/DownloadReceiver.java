/*
 * Handles the download-complete broadcast and, when the stored settings ask for it, moves the
 * finished file into the document tree saved in preferences. onReceive filters by action, download
 * id and successful status, reads the settings and finds the file's local path. It then calls copy
 * and, only if copy reports success, delete. copy clears bolRequestDelete when a same-named file
 * already sits in the tree, and delete reads that flag to keep the source.
 */
package download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import utility.U;

public class DownloadReceiver extends BroadcastReceiver {
    // テスト用
    private boolean bolDebug     = false;
    private String  strClassName = DownloadReceiver.class.getSimpleName();

    // リクエストの削除フラグ
    private boolean bolRequestDelete = true;


    @Override
    public void onReceive (Context context, Intent intent) {
        U.log(strClassName, "onReceive()", bolDebug);

        // ------------------------------
        // アクションチェック
        // ------------------------------
        if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            return;
        }

        // ------------------------------
        // ダウンロードIDチェック
        // ------------------------------
        long lngDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is the default passed to getLongExtra, so it means the broadcast carried no download
        // id.
        if (lngDownloadId == -1) {
            return;
        }

        // ------------------------------
        // DownloadManagerからの情報取得
        // ------------------------------
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(lngDownloadId);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cur = downloadManager.query(query);

        // ------------------------------
        // 該当データがなければ終了
        // ------------------------------
        if (!cur.moveToFirst()) {
            cur.close();
            return;
        }

        // ------------------------------
        // ダウンロード成功チェック
        // ------------------------------
        int     intStatus;     // ダウンロードのステータス
        String  strFromPath;   // 展開元
        String  strSaveDirUri; // 展開先uri
        Uri     uriSaveDir;
        DocumentFile flieSaveDir;

        // ------------------------------
        // ステータスを取得
        // ------------------------------
        intStatus = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
        // Only STATUS_SUCCESSFUL goes on; every other status ends here without a toast.
        switch(intStatus) {
            case DownloadManager.STATUS_SUCCESSFUL:
                break;

            default:
                cur.close();
                return;
        }

        // ------------------------------
        // 設定情報をプリファレンスから読み込む
        // ------------------------------
        SharedPreferences mPreference    = context.getSharedPreferences("preferences", android.content.Context.MODE_PRIVATE);
        boolean           bolDownloadSimple = mPreference.getBoolean("commonDownLoadSimple", false); // デフォルトは展開しない
        strSaveDirUri    = mPreference.getString("commonDownLoadDirUri", "");

        // Simple mode shows only the completion toast and leaves the file where DownloadManager
        // put it. With no saved directory, the broadcast is ignored without any message.
        if (bolDownloadSimple) {
            // ------------------------------
            // 展開しない設定時(完了トーストのみ)
            // ------------------------------
            U.toast("ダウンロード完了", context);
            cur.close();
            return;

        } else if (strSaveDirUri.length() == 0) {
            // ------------------------------
            // 保存ディレクトリ未設定
            // ------------------------------
            cur.close();
            return;

        } else {
            // ------------------------------
            // 保存ディレクトリがすでに設定されている
            // ------------------------------
            uriSaveDir   = Uri.parse(strSaveDirUri);
            flieSaveDir  = DocumentFile.fromTreeUri(context, uriSaveDir);

            // 保存ディレクトリ検証
            if (!flieSaveDir.canRead() || !flieSaveDir.canWrite()) {
                cur.close();
                return;
            }
        }

        // ------------------------------
        // 展開元のパスを取得
        // ------------------------------
        if (Build.VERSION.SDK_INT < 24) {
            strFromPath = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        } else {
            strFromPath = U.getFilePathByContentScheme(
                    context,
                    downloadManager.getUriForDownloadedFile(lngDownloadId));
        }
        cur.close();

        U.toast("ダウンロード完了", context);

        // ------------------------------
        // ファイルを展開
        // ------------------------------
        if (!copy(context, strFromPath, uriSaveDir, U.getFileNameByPath(strFromPath))) {
            U.log(strClassName, "copy failed", bolDebug);

        } else if (!delete(strFromPath)) {
            U.log(strClassName, "delete failed", bolDebug);
        }

        return;
    }

    /**
     * ダウンロードしたファイルを保存ディレクトリへコピー
     * @return boolean
     */
    private boolean copy (Context context, String strFromPath, Uri uriSaveDir, String strFileName) {
        // Only read access is rechecked here, since onReceive has already required write access
        // before calling.
        U.log(strClassName, "copy()", bolDebug);

        DocumentFile fileSaveDir = DocumentFile.fromTreeUri(context, uriSaveDir);
        if (!fileSaveDir.canRead()) {
            return false;
        }

        // ------------------------------
        // 同じ名前のファイルが存在する場合はコピーせず、元ファイルも削除しない
        // ------------------------------
        for (DocumentFile file : fileSaveDir.listFiles()) {
            if (file.getName().equals(strFileName)) {
                bolRequestDelete = false;
                return true;
            }
        }

        // ------------------------------
        // ファイルをコピー
        // ------------------------------
        try {
            DocumentFile fileSave     = fileSaveDir.createFile(U.getMimeType(strFileName), U.getStrictFileName(strFileName));
            OutputStream outputStream = context.getContentResolver().openOutputStream(fileSave.getUri());
            InputStream  inputStream  = new FileInputStream(strFromPath);
            byte[]       buffer       = new byte[1024];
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
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * ファイル削除
     * @param strFilePath
     * @return boolean
     */
    private boolean delete (String strFilePath) {
        U.log(strClassName, "delete()", bolDebug);
        // With the flag set, the result is whether File.delete removed the file; otherwise it
        // reports true with nothing removed.
        if (bolRequestDelete) {
            File file     = new File(strFilePath);
            return file.delete();
        } else {
            return true;
        }
    }
}
