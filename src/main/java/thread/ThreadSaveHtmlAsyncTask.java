/*
 * Saves a thread as a local HTML page plus its thumbnail and full-size images, as an AsyncTask on
 * a background thread. The setters must supply the activity, listener, thread data, response list
 * and save mode before execute; save() then runs createDir, createHtml and createImage in that
 * order and stops at the first step that fails. The chosen folder, its "thumb" and "src"
 * subfolders and the lists of names already in them are shared fields that later steps read.
 * strSysMsg carries the completion or error text back to the listener, and progress reaches it
 * through runOnUiThread.
 */
package thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zallatro.futabaviewer.R;
import jp.zallatro.futabaviewer.ThreadTabActivity;

import utility.U;

public class ThreadSaveHtmlAsyncTask extends AsyncTask<Void, Integer, String> {
    /**
     * Passed to each U.log call in this class; false here.
     */
    private boolean bolDebug = false;
    private String strClassName = ThreadSaveHtmlAsyncTask.class.getSimpleName();
    private ThreadSaveHtmlAsyncTaskListener  mCallback;
    private ThreadTabActivity mActivity;
    private ThreadData mThreadData;
    /**
     * Rows of the page in order; getHtmlByResponseList edits some entries in place.
     */
    private ArrayList<ThreadResponseData> arrResList;

    /**
     * Save modes for setSaveMode; createHtml and createImage switch on them to decide what is
     * written.
     */
    public static final int SAVE_HTML = 0;
    public static final int SAVE_HTML_THUMB = 1;
    public static final int SAVE_HTML_THUMB_SRC = 2;
    public static final int SAVE_IMAGE = 3;

    /**
     * Tree URI read from preferences in createDir; every saved file goes somewhere below it.
     */
    private Uri uriSaveDir;
    private int intSaveMode;
    /**
     * Set to the completion text on success or to the last error; doInBackground returns it and
     * onCancelled appends it.
     */
    private String strSysMsg;
    private String strBoardName;
    private String strThreadTitle;
    /**
     * Reused for each response in createImage; holds that response's thumbnail URL after any cache
     * rewrite.
     */
    private String strThumbUrl; //ファイル（サムネ表示）
    private String strSrcUrl; //ファイル（フルサイズ表示）
    /**
     * Written on the background thread in download and read later by a UI-thread runnable, which
     * shows whatever value it holds when it runs.
     */
    private int intCurrentByte; // 現在表示バイト数（進捗バー用）
    private int intTotalByte; // 合計バイト数（進捗バー用）
    /**
     * Names already in the thumb folder, filled by createDir; download treats a listed name as
     * saved and skips it.
     */
    private HashMap<String,Boolean> arrThumbList = new  HashMap<String,Boolean>(); // サムネイルファイル一覧
    private HashMap<String,Boolean> arrSrcList = new  HashMap<String,Boolean>();   // 画像ファイル用（原寸表示）

    /**
     * Set by createDir; createHtml, writeHtml and download need them to be non-null.
     */
    private DocumentFile fileThreadDir = null;
    private DocumentFile fileSrcDir = null;
    private DocumentFile fileThumbDir = null;

    // アウトプットイベント
    public interface ThreadSaveHtmlAsyncTaskListener {
        // メッセージ表示
        void onThreadSaveHtmlAsyncTaskSetMessage(String strMessage);
        // タスク実行中(進捗バー)
        void onThreadSaveHtmlAsyncTaskSetProgress(int intProgress);
        // タスク実行中(サブ進捗バー)
        void onThreadSaveHtmlAsyncTaskSetProgressSub(int intProgress);
        // タスク終了時
        void onThreadSaveHtmlAsyncTaskFinish(String strMessage);
        // タスクキャンセル時
        void onThreadSaveHtmlAsyncTaskCancel(String strMessage);
    }

    /**
     * Required: onCancelled, onPostExecute and every progress update call it without a null check.
     */
    public void setListener(ThreadSaveHtmlAsyncTaskListener listener) {
        mCallback = listener;
    }

    public void setActivity(ThreadTabActivity activity) {
        mActivity = activity;
    }

    public void setThreadData(ThreadData threadData) {
        mThreadData = threadData;
    }

    public void setResponseList(ArrayList<ThreadResponseData> arrList) {
        arrResList = arrList;
    }

    public void setSaveMode(int intMode) {
        intSaveMode = intMode;
    }

    @Override
    protected void onPreExecute() {
        // Cleared so that an empty message means no step has reported anything yet.
        strSysMsg = "";
    }

    @Override
    protected String doInBackground(Void... arg) {
        // HTML作成実行
        save();
        // On success this is the completion text; after a failure it holds the failing step's
        // error message.
        return strSysMsg;
    }

    @Override
    protected void onCancelled() {
        // The cancel text gets strSysMsg on a new line only when strSysMsg is non-empty, so a
        // cancel before any error shows just the cancel text.
        mCallback.onThreadSaveHtmlAsyncTaskCancel(mActivity.getString(R.string.thread_dialog_save_canceled) + ((strSysMsg.length() > 0)? "\n"+ strSysMsg :""));
    }

    @Override
    protected void onPostExecute(String strMessage) {
        // strMessage is the value doInBackground returned, i.e. strSysMsg.
        mCallback.onThreadSaveHtmlAsyncTaskFinish(strMessage);
    }

    // HTML/画像保存の実行
    private void save() {
        U.log(strClassName,"save()",bolDebug);
        // Replaces each of / : * ? " < > | and . with an underscore so the names are valid in
        // folder names; for example "a/b.c" becomes "a_b_c".
        strBoardName = mThreadData.strBoardName.replaceAll("[\\/:\\*\\?\"<>\\|\\.]", "_");
        strThreadTitle = mThreadData.strTitle.replaceAll("[\\/:\\*\\?\"<>\\|\\.]", "_");
        // && short-circuits, so images are saved only after the folders and the page succeed, and
        // the success message is set only if all three return true.
        if( createDir() && createHtml() && createImage() ) {
            strSysMsg = mActivity.getString(R.string.thread_dialog_save_complete);
        }
    }

    // ディレクトリ作成
    private boolean createDir () {
        // 共通の保存フォルダ取得
        SharedPreferences shardPrefs = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // With no saved value the URI is parsed from an empty string, so a folder must have been
        // chosen beforehand.
        uriSaveDir = Uri.parse(shardPrefs.getString("commonDownLoadDirUri", ""));

        // スレッドディレクトリ生成
        fileThreadDir = null;
        // The folder name is the board, the trimmed title and the thread number, joined by spaces,
        // so a repeat save of the same thread finds and reuses the same folder.
        String strThreadDir = strBoardName+" "+ U.trimString(strThreadTitle, 4)+" "+mThreadData.intNo;

        DocumentFile fileSaveDir = DocumentFile.fromTreeUri(mActivity, uriSaveDir);
        boolean bolExist = false;
        // An existing entry with the target name is reused when it is a folder and ends the save
        // when it is a plain file.
        for( DocumentFile file : fileSaveDir.listFiles() ) {
            if( file.getName().equals(strThreadDir)) {
                if (file.isFile()) {
                    strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_dir_duplicated);
                    return false;
                } else if (file.isDirectory()) {
                    bolExist = true;
                    fileThreadDir = file;
                    break;
                }
            }
        }
        if( ! bolExist ) {
            fileThreadDir = fileSaveDir.createDirectory(strThreadDir);
        }
        // createDirectory can fail and return null, in which case the failure branch is taken.
        if ( fileThreadDir != null && fileThreadDir.isDirectory() ) {
            // サムネイルディレクトリ生成
            bolExist = false;
            // The thumb folder is looked up the same way, and the names already in it are recorded
            // so download does not fetch them again.
            for (DocumentFile file : fileThreadDir.listFiles()) {
                if( file.getName().equals("thumb")) {
                    if (file.isFile()) {
                        strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_dir_duplicated);
                        return false;
                    } else if (file.isDirectory()) {
                        bolExist = true;
                        fileThumbDir = file;
                        // サムネ一覧作成
                        for (DocumentFile f : fileThumbDir.listFiles()) {
                            arrThumbList.put(f.getName(), true);
                        }
                        break;
                    }
                }
            }
            if( ! bolExist ) {
                fileThumbDir = fileThreadDir.createDirectory("thumb");
            }
            // Covers both a createDirectory call that returned null and a found entry that is not
            // a folder.
            if (fileThumbDir == null || !fileThumbDir.isDirectory()) {
                strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_html_failure);
                return false;
            }

            // MediaStore非対象にするファイルの作成
            if( ! arrThumbList.containsKey(".nomedia") ) {
                // A .nomedia file makes the media scanner skip the thumb folder, keeping
                // thumbnails out of the gallery.
                fileThumbDir.createFile("", ".nomedia");
            }
            // 画像ディレクトリ生成
            bolExist = false;
            // Same lookup for the src folder, which holds full-size images.
            for (DocumentFile file : fileThreadDir.listFiles()) {
                if( file.getName().equals("src")) {
                    if (file.isFile()) {
                        strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_dir_duplicated);
                        return false;
                    } else if (file.isDirectory()) {
                        bolExist = true;
                        fileSrcDir = file;
                        // 画像一覧作成
                        for (DocumentFile f : fileSrcDir.listFiles()) {
                            arrSrcList.put(f.getName(), true);
                        }
                        break;
                    }
                }
            }
            if( ! bolExist ) {
                fileSrcDir = fileThreadDir.createDirectory("src");
            }
            // Returning true below means all three folder fields are valid folders.
            if ( fileSrcDir == null || ! fileSrcDir.isDirectory() ) {
                strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_html_failure);
                return false;
            }
        } else {
            strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_html_failure);
            return false;
        }
        return true;
    }

    // HTML作成
    private boolean createHtml() {
        U.log(strClassName,"createHtml()",bolDebug);
        // In SAVE_IMAGE mode no page is written and this step always succeeds.
        if( intSaveMode != SAVE_IMAGE ) {
            // doInBackground is not on the UI thread, so listener calls are posted to the
            // activity.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onThreadSaveHtmlAsyncTaskSetMessage(mActivity.getString(R.string.thread_dialog_save_message_create_html));
                }
            });
            // htmlを作る
            String strHtml = getHtmlByResponseList();
            // A cancel during the build makes getHtmlByResponseList return an empty string; this
            // check keeps that empty page from being written.
            if(isCancelled()) return false;
            strHtml = strHtml.replaceAll("http://[0-9a-z]{1,3}\\.2chan\\.net/[0-9a-z]{1,5}/thumb/", "thumb/");
            strHtml = strHtml.replaceAll("http://[0-9a-z]{1,3}\\.2chan\\.net/[0-9a-z]{1,5}/src/", "src/");
            // html書き込み
            return writeHtml(strHtml);
        } else
            return true;
    }

    // html書き込み
    private boolean writeHtml(String strHtml) {
        // An old index.html is deleted first, so each save replaces the page; a folder with that
        // name ends the save instead.
        DocumentFile fileIndex = fileThreadDir.findFile("index.html");
        if( fileIndex != null ) {
            if( fileIndex.isDirectory() ) {
                strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_file_duplicated);
                return false;
            } else {
                boolean bolResult = fileIndex.delete();
                if(! bolResult ) {
                    strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_html_delete_failure);
                    return false;
                }
            }
        }
        // Created without a null check, so writeText must handle a failed create.
        fileIndex = fileThreadDir.createFile("text/html","index");
        return writeText(fileIndex,strHtml);
    }

    /**
     * Writes the whole string to the document through the content resolver and returns false with
     * a fixed message on any exception.
     */
    private boolean writeText(DocumentFile fileSaveFile, String value){
        try {
            OutputStream outputStream = mActivity.getContentResolver().openOutputStream(fileSaveFile.getUri());
            // Uses the platform default charset, which on Android is UTF-8, matching the charset
            // declared in the page's meta tag.
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.write(value);
            writer.close();
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            strSysMsg = "FileNotFoundException";
            return false;
        } catch (Exception e) {
            strSysMsg = "Exception";
            return false;
        }
    }

    // HTML生成
    private String getHtmlByResponseList(){
        // タイトルをトリムしておく
        String strTitle = U.trimString(strThreadTitle, 10);
        // Builds the page by string concatenation: a fixed header, one block per response, then a
        // footer.
        String strHtml = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
        strHtml +="<html>";
        strHtml +="<head>";
        strHtml +="<META http-equiv=\"Content-type\" content=\"text/html; charset=UTF-8\">";
        strHtml +="<META http-equiv=\"Content-Script-Type\" content=\"text/javascript\">";
        strHtml +="<META http-equiv=\"Content-Style-Type\" content=\"text/css\">";
        strHtml +="<title>"+ fEsc(strTitle)+" - "+fEsc(strBoardName)+"</title>";
        strHtml +="<style type=\"text/css\">blockquote{word-wrap:break-word;max-width:800px;background-color:#F0E0D6;}.rtd{max-width:1800px;padding-right:8px;background-color:#F0E0D6;}</style>";
        strHtml +="</head>";
        strHtml +="<body bgcolor=\"#FFFFEE\" text=\"#800000\" link=\"#0000EE\" vlink=\"#0000EE\" alink=\"#FF0000\">";
        strHtml +="<p style=\"text-align: center; font-size: 30px; font-wight: bold;\">二次元裏＠ふたば</p>";
        strHtml +="<hr width=\"90%\" size=1>";
        strHtml +="<table width=\"100%\"><tr><th bgcolor=\"#e04000\"><font color=\"#FFFFFF\">レス送信モード</font></th></tr></table><hr>\n";
        // Index of the last row, used to find the final response by its position.
        int inLastIndex = arrResList.size()-1;
        for(ThreadResponseData resData: arrResList) {
            // キャンセルされたら処理中断
            if(isCancelled()) return  "";
            if( resData.strThumbUrl.indexOf("picasso") != -1 ) {
                // Picassoキャッシュファイルの場合はthumbフォルダのファイルを参照する
                resData.strThumbUrl = resData.strSrcUrl.replace("src","thumb");
                // 後ろ4文字カット
                resData.strThumbUrl = resData.strThumbUrl.substring(0, resData.strThumbUrl.length() - 4);
                resData.strThumbUrl = resData.strThumbUrl+"s.jpg";
            }
            // Removes the notice that the thread is old and will soon be deleted from the first
            // response, so the saved copy does not carry it.
            if( resData.intPosition == 0 ) { // 最初のレス（スレタイ含む）
                // 本文末削除
                resData.strResponseHtml = resData.strResponseHtml.replaceAll("このスレは古いので、もうすぐ消えます。","");
            }
            // Removes the deletion notice and viewer count from the last response; a
            // single-response thread gets both removals.
            if( resData.intPosition == inLastIndex ) { // 最後のレス
                // 本文末削除
                resData.strResponseHtml = resData.strResponseHtml.replaceAll("消滅(.*?)\\d{1,4}人","");
            }
            if( resData.intPosition == 0 ) { // 最初のレス（スレタイ含む）
                // In the first response the image comes before the header line, as a thumbnail
                // linked to the full-size file.
                if ( resData.strSrcUrl.length() > 0 ) { // 画像あり
                    strHtml +="画像ファイル名：<a href=\""+fEsc(resData.strSrcUrl) +"\" target='_blank'>"+fEsc(resData.strFileName)+"</a>- <small>サムネ表示</small><br>"+
                            "<a href=\""+fEsc(resData.strSrcUrl) +"\" target='_blank'>" +
                            "<img src='"+fEsc(resData.strThumbUrl)+"'" +
                            " border=0 align=left width="+resData.intThumbWidth+" height="+resData.intThumbHeight+" hspace=20 alt=\"\"></a>";
                }else{ // 画像なし
                    strHtml +="<br>";
                }
                // The first response's quote gets the page background and a 290px left margin,
                // which leaves room for the left-aligned thumbnail.
                resData.strResponseHtml = resData.strResponseHtml.replace("blockquote", "blockquote style=\"background-color: #ffffee; margin-left: 290px;\"");
                // The name, mail, ID and IP parts appear only when non-empty, and the "soudane"
                // count only when above zero. Field text is escaped with fEsc, but strResponseHtml
                // is already HTML and is inserted as it is.
                strHtml +=resData.intPosition + " <font color='#cc1105'><b>" + fEsc(resData.strSubject) +"</b></font>"+
                        (resData.strName.length() > 0? "Name <font color='#117743'><b>"+ fEsc(resData.strName) +"</b></font> " : "")+
                        fEsc(resData.strDate)+" "+
                        (resData.strMail.length() > 0? "<font color='#0000ff'><b>["+ fEsc(resData.strMail) +"]</b></font> " : "")+
                        (resData.strId.length() > 0? "ID:"+ fEsc(resData.strId) +"("+ resData.intIdCount +"/"+ resData.intIdTotalCount +") " : "")+
                        (resData.strIp.length() > 0? "IP:"+ fEsc(resData.strIp) +"("+ resData.intIpCount +"/"+ resData.intIpTotalCount +") " : "")+
                        "No."+resData.intNo+" "+
                        (resData.intSoudane > 0? "そうだねx"+ resData.intSoudane : "") +
                        resData.strResponseHtml+"\n";
            } else {// 2行目以降
                // Each later response is a one-row table: a "…" cell followed by a cell in the rtd
                // style, holding the header and the body.
                strHtml +="<table border=0><tr><td valign=\"top\">…</td><td class=rtd>"+ resData.intPosition + " <font color='#cc1105'><b>" + fEsc(resData.strSubject) +"</b></font>" +
                        (resData.strName.length() > 0? "Name <font color='#117743'><b>"+ fEsc(resData.strName) +"</b></font> " : "")+
                        fEsc(resData.strDate)+" "+
                        (resData.strMail.length() > 0? "<font color='#0000ff'><b>["+ fEsc(resData.strMail) +"]</b></font> " : "")+
                        (resData.strId.length() > 0? "ID:"+ fEsc(resData.strId) +"("+ resData.intIdCount +"/"+ resData.intIdTotalCount +") " : "")+
                        (resData.strIp.length() > 0? "IP:"+ fEsc(resData.strIp) +"("+ resData.intIpCount +"/"+ resData.intIpTotalCount +") " : "")+
                        "No."+resData.intNo+" "+
                        (resData.intSoudane > 0? "そうだねx"+ resData.intSoudane : "");
                // When a file is attached, the link and thumbnail go between the header and the
                // body, inside the same cell.
                if (resData.strSrcUrl.length() > 0) { // 画像あり
                    strHtml +="<br>" +
                            "&nbsp; &nbsp; <a href=\""+fEsc(resData.strSrcUrl) +"\" target='_blank'>"+fEsc(resData.strFileName)+"</a>- <small>サムネ表示</small><br>"+
                            "<a href=\""+fEsc(resData.strSrcUrl) +"\" target='_blank'>" +
                            "<img src='"+fEsc(resData.strThumbUrl)+"'" +
                            " border=0 align=left width="+resData.intThumbWidth+" height="+resData.intThumbHeight+" hspace=20 alt=\"\"></a>"+resData.strResponseHtml+
                            "</td></tr></table>\n";
                }else{ // 画像なし
                    strHtml +=resData.strResponseHtml+"</td></tr></table>\n";
                }
            }
        }
        // The footer closes the body and html tags opened in the header.
        strHtml +="<hr><br /><br /><br /></body></html>";
        return strHtml;
    }

    // 画像作成
    private boolean createImage() {
        U.log(strClassName,"createImage()",bolDebug);
        // Failures add up across all responses; in SAVE_HTML_THUMB_SRC mode one response can add
        // two.
        int intFailureCount = 0; // 失敗回数
        final int intResCount = arrResList.size(); // 全レス数
        for(ThreadResponseData resData: arrResList) {
            // キャンセルされたら処理中断
            if(isCancelled()) return false;
            final int intPosition = resData.intPosition;
            // 進捗表示の更新（UIスレッドで実行）
            final String strFileName = U.getFileNameByPath(resData.strSrcUrl);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onThreadSaveHtmlAsyncTaskSetMessage(strFileName);
                    // Progress is position scaled to percent with integer division; position 5 of
                    // 20 responses gives 25.
                    mCallback.onThreadSaveHtmlAsyncTaskSetProgress(intPosition*100/intResCount);
                }
            });
            // A response without a thumbnail URL has no file to save.
            if( resData.strThumbUrl.length() == 0 ) continue;
            strThumbUrl = resData.strThumbUrl;
            strSrcUrl = resData.strSrcUrl;
            // Repeats the cache-path rewrite from getHtmlByResponseList, which does not run in
            // SAVE_IMAGE mode; when it has run, the URL was already rewritten and this branch does
            // not match.
            if( strThumbUrl.indexOf("picasso") != -1 ) {
                // Picassoキャッシュファイルの場合はthumbフォルダのファイルを参照する
                strThumbUrl = resData.strSrcUrl.replace("src", "thumb");
                // 後ろ4文字カット
                strThumbUrl = strThumbUrl.substring(0, strThumbUrl.length() - 4);
                strThumbUrl = strThumbUrl +"s.jpg";
            }
            switch (intSaveMode){
                // SAVE_HTML downloads nothing, so the loop only updates progress.
                case SAVE_HTML: // ログのみ保存（何もしない）
                    break;
                case SAVE_HTML_THUMB: // 縮小版＋ログを保存
                    if(!download(strThumbUrl,fileThumbDir, arrThumbList)) intFailureCount++;
                    break;
                case SAVE_HTML_THUMB_SRC: // 縮小版＋原寸版＋ログを保存
                    if(!download(strThumbUrl,fileThumbDir, arrThumbList)) intFailureCount++;
                    if(!download(strSrcUrl, fileSrcDir, arrSrcList)) intFailureCount++;
                    break;
                case SAVE_IMAGE:  // 画像だけ保存
                    if(!download(strSrcUrl, fileSrcDir, arrSrcList)) intFailureCount++;
                    break;
            }
            // 失敗が10回を超えたらやめる
            if( intFailureCount > 10 ) {
                strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_not_found);
                return false;
            }
        }
        return true;
    }

    // 画像ダウンロード（すでに存在している場合、または成功した場合はtrueを返す）
    private boolean download(String strUrl, DocumentFile fileDir, HashMap<String,Boolean> arrFileList){
        // The file name from the URL is the key for the existing-file lists and also names the
        // saved file.
        String strFileName = U.getFileNameByPath(strUrl);
        // ファイルが既に存在するかチェックする
        if( arrFileList.containsKey(strFileName) ) {
            // A name found in the folder listing counts as saved, so re-saving a thread fetches
            // only new files.
            return true;
        } else {
            // Picassoキャッシュ画像を確認する
            String strPicassoCachePath = U.getPicassoCachePath(mActivity,strUrl);
            File fileCache = new File(strPicassoCachePath);
            // When the image cache has the file, it is copied and nothing is downloaded; the
            // copy's result is returned as it is.
            if(fileCache.isFile()){
                // コピーして、保存完了
                return copy(strPicassoCachePath, fileDir,strFileName);
            }
        }
        // 新規にダウンロード
        InputStream inputStream, inputStreamBuffered;
        OutputStream outputStream;
        int intBufferLength = 0;
        int intCnt =0;
        byte[] byteBuffer = new byte[1024];
        // The target file is created before connecting; a failed download deletes it again, and
        // it is not added to arrFileList.
        DocumentFile fileImage = fileDir.createFile(U.getMimeType(strFileName),U.getStrictFileName(strFileName));
        if (fileImage == null) {
            strSysMsg = mActivity.getString(R.string.thread_dialog_save_caution_dir_is_unavailable);
            return false;
        }
        try {
            URL url = new URL(strUrl);
            URLConnection connection = url.openConnection();
            // The read timeout applies to each read on the stream, while the 30-second limit
            // covers only the connection.
            connection.setReadTimeout(5000); // ミリ秒
            connection.setConnectTimeout(30000); // ミリ秒
            inputStream = connection.getInputStream();
            inputStreamBuffered = new BufferedInputStream(inputStream, 1024);
            outputStream =  mActivity.getContentResolver().openOutputStream(fileImage.getUri());
            // getContentLength returns -1 when the server sends no length.
            intTotalByte = connection.getContentLength();
            intCurrentByte = 0;
            if (inputStreamBuffered != null) {
                while ((intBufferLength = inputStreamBuffered.read(byteBuffer)) != -1) {
                    intCnt++;
                    outputStream.write(byteBuffer, 0, intBufferLength);
                    intCurrentByte += intBufferLength;
                    // The sub-progress bar is updated every tenth read, roughly each 10 KB with
                    // the 1024-byte buffer, to limit posts to the UI thread.
                    if (intCnt % 10 == 0) {
                        // サブ進捗バーの更新
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Percent of the current file; after 5120 of 10240 bytes this
                                // shows 50.
                                mCallback.onThreadSaveHtmlAsyncTaskSetProgressSub(intCurrentByte*100/intTotalByte);
                            }
                        });
                    }
                }
            }
            outputStream.flush();
            outputStream.close();
            inputStreamBuffered.close();
        } catch (MalformedURLException e) {
            // The partly written file is removed so a later save does not find a broken file, and
            // the exception text becomes the message.
            fileImage.delete();
            strSysMsg = e.getMessage();
            return false;
        } catch (IOException e) {
            fileImage.delete();
            strSysMsg = e.getMessage();
            return false;
        }
        return true;
    }

    // ファイルコピー
    private boolean copy(String strCachePath, DocumentFile fileDir, String strFileName){
        try {
            DocumentFile fileSave = fileDir.createFile(U.getMimeType(strFileName), U.getStrictFileName(strFileName)); //保存ファイル
            // A null fileSave or stream ends up in the generic catch, which returns false with the
            // exception's message.
            OutputStream outputStream = mActivity.getContentResolver().openOutputStream(fileSave.getUri());
            InputStream inputStream = new FileInputStream(strCachePath);
            int read = 0;
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            strSysMsg = e.getMessage();
            return false;
        } catch (Exception e) {
            strSysMsg = e.getMessage();
            return false;
        }
    }

    // 特殊文字エスケープ
    public String fEsc(String strValue) {
        // "&" must be replaced first; otherwise the "&" in the entities added afterward would be
        // escaped again, for example "<" would turn into "&amp;lt;".
        return strValue.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;").replace("\'","&#39;");
    }
}
