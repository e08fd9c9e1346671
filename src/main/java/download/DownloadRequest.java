/*
 * Starts a file download for a URL unless it can be skipped, trying three steps in a fixed order.
 * First it checks for an existing file of the same name, then copies from the Picasso image cache,
 * then queues a DownloadManager request. The first two steps run only when the simple-download
 * preference is off. Each step that succeeds sets bolDownloaded, so the later steps return early.
 */
package download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;

import utility.U;

public class DownloadRequest {
    // テスト用
    private boolean bolDebug     = false;
    private String  strClassName = DownloadRequest.class.getSimpleName();

    // フラグ
    private boolean bolDownloaded;

    // main
    public  Context mContext;

    public DownloadRequest (Context context) {
        mContext = context;
    }

    public void setQueue (String strTargetUrl, String strFileName) {
        U.log(strClassName, "setQueue()", bolDebug);

        // ------------------------------
        // プリファレンスから色々呼び出す
        // ------------------------------
        SharedPreferences mPreference    = mContext.getSharedPreferences("preferences", android.content.Context.MODE_PRIVATE);
        boolean bolDownloadSimple = mPreference.getBoolean("commonDownLoadSimple", false); // デフォルトは展開しない
        Uri     uriSaveDir        = Uri.parse(mPreference.getString("commonDownLoadDirUri", ""));

        // ------------------------------
        // 展開しない場合は判定と、キャッシュコピーをしない
        // ------------------------------
        if (!bolDownloadSimple) {
            startExistCheck(uriSaveDir, strFileName);
        }

        if (!bolDownloadSimple) {
            startCacheCopy(strTargetUrl, uriSaveDir, strFileName);
        }

        startDownloadManager(strTargetUrl, strFileName);

        return;
    }

    /**
     * 同じファイル名が存在するか判定
     * @param uriSaveDir
     * @param strFileName
     */
    private void startExistCheck (Uri uriSaveDir, String strFileName) {
        U.log(strClassName, "startExistCheck()", bolDebug);
        // The download directory is searched first, then the saved tree, where DownloadReceiver
        // moves finished downloads.
        File fileDownloadDir = new File(U.getDownloadDirPath());
        // isDirectory guards the listFiles call, which returns null for a path that is not a
        // directory.
        if (fileDownloadDir.isDirectory()) {
            for (File file : fileDownloadDir.listFiles()) {
                if (file.getName().equals(strFileName)) {
                    U.toast("ダウンロード済みです", mContext);
                    bolDownloaded = true;
                    // Returning here skips the tree search below.
                    return;
                }
            }
        }
        DocumentFile fileSaveDir = DocumentFile.fromTreeUri(mContext, uriSaveDir);
        // The tree is listed only when the download directory held no match, and the loop stops at
        // the first hit.
        for (DocumentFile file : fileSaveDir.listFiles()) {
            if (file.getName().equals(strFileName)) {
                U.toast("ダウンロード済みです", mContext);
                bolDownloaded = true;
                break;
            }
        }
    }

    /**
     * Picassoのキャッシュがあれば保存先へコピー
     * @param strTargetUrl
     * @param uriSaveDir
     * @param strFileName
     */
    private void startCacheCopy (String strTargetUrl, Uri uriSaveDir, String strFileName) {
        U.log(strClassName, "startCacheCopy()", bolDebug);

        if(bolDownloaded) {
            return;
        }

        String strPicassoCachePath = U.getPicassoCachePath(mContext, strTargetUrl);

        File file    = new File(strPicassoCachePath);
        // The flag is set before the task runs, so the download is skipped even if the background
        // copy later fails.
        if (file.isFile()) {
            // キャッシュがあるならそのまま出力
            bolDownloaded = true;
            DownloadCacheCopyAsyncTask task = new DownloadCacheCopyAsyncTask();
            task.setArgument(mContext, strPicassoCachePath, uriSaveDir, strFileName);
            task.execute();
        }

        return;
    }

    private void startDownloadManager (String strTargetUrl, String strFileName) {
        U.log(strClassName, "startDownloadManager()", bolDebug);

        if(bolDownloaded) {
            return;
        }

        // --------------------
        // DownloadManagerの準備
        // --------------------
        DownloadManager downloadManager;
        downloadManager        = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strTargetUrl));
        request.setTitle(strFileName);
        // The target sits in the same download directory that startExistCheck scans first, under
        // the same name, so a later request for this name can find it there.
        request.setDestinationUri(Uri.fromFile(new File(U.getDownloadDirPath(), strFileName)));

        downloadManager.enqueue(request);

        return;
    }
}
