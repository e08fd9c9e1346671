/*
 * Exports the app's settings to a file named setting.cfg inside a document tree the user picked,
 * running the work on an AsyncTask worker thread. setArgument must be called before execute,
 * because every step reads the listener, activity and tree URI it stores. The background step
 * reads the "preferences" SharedPreferences, removes any old setting.cfg, builds a JSON-style text
 * from preference values plus board and toolbar rows read through DatabaseQuery, Base64-encodes it
 * and writes it. The shared strMessage field carries the outcome: each failure or success path
 * sets it, and onPostExecute hands it to the listener on the UI thread.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;

import board.BoardData;

import catalog.CatalogToolbarData;

import database.DatabaseQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.zallatro.futabaviewer.R;

import post.PostToolbarData;

import thread.ThreadToolbarData;

import utility.U;

import viewer.ViewerToolbarData;

/**
 * Takes no input, declares Integer progress without ever calling publishProgress, and produces a
 * Boolean that only start() sets.
 */
public class
    AppSettingBackupSettingExportAsyncTask
        extends AsyncTask<Void, Integer, Boolean>
{
    // デバッグ用タグ.
    private boolean bolDebug = false;
    /**
     * Log tag passed to U.log together with bolDebug.
     */
    private String strClassName = AppSettingBackupSettingExportAsyncTask.class.getSimpleName();

    // メッセージ保存用.
    private String strMessage = "";

    // コールバック.
    private AppSettingBackupSettingExportAsyncTaskListener mCallback;

    // Activity.
    private Activity mActivity;

    // 環境設定.
    SharedPreferences mPreference;

    // 処理対象のURI.
    private Uri uriSaveDir;

    // 引数の設定.
    public void setArgument(
        AppSettingBackupSettingExportAsyncTaskListener callback,
        Activity activity,
        Uri uriSetFile)
    {
        // コールバック相手.
        mCallback = callback;

        // アクティビティ.
        mActivity = activity;

        // 保存先ディレクトリのURI.
        uriSaveDir = uriSetFile;
    }

    // コールバックのインターフェース.
    public interface AppSettingBackupSettingExportAsyncTaskListener
    {
        /**
         * Receives only the message text, so the listener tells success from failure by that text
         * alone.
         */
        public void onFinishBackupSettingExportAsyncTask(String strMessage);
    }

    /**
     * Runs on a worker thread, so preference, database and content resolver access through
     * mActivity all happen off the UI thread.
     */
    @Override
    protected Boolean doInBackground(Void... void_array)
    {
        return start();
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, and it is empty, so a
     * cancelled export never notifies the listener.
     */
    @Override
    protected void onCancelled()
    {

    }

    /**
     * bolStatus is ignored; whatever strMessage the last executed path left is sent, including on
     * failure.
     */
    @Override
    protected void onPostExecute(Boolean bolStatus)
    {
        // 結果のメッセージを通知.
        mCallback.onFinishBackupSettingExportAsyncTask(strMessage);
    }

    //=========================================
    // 設定のエクスポート.
    //=========================================
    private boolean
    start()
    {
        // Debug trace tagged with the class name; bolDebug is handed to U.log along with it.
        U.log(strClassName, "start()", bolDebug);

        // 環境設定.
        mPreference =
            mActivity.getSharedPreferences(
                "preferences",
                Context.MODE_PRIVATE);

        // 既存ファイルを削除する.
        if(!deleteFile()){
            // The old file must go first, so the file created later in saveFile takes the plain
            // name setting.cfg instead of sitting next to an earlier copy; a failed delete aborts
            // before any data is built.
            return false;
        }

        // 保存
        String strData = createData();
        // createData runs before the directory is checked a second time, so the database is read
        // even when the save then fails.
        if(!saveFile(strData)){
            return false;
        }

        // 終了.
        return true;
    }

    //=========================================
    // 既存ファイルの削除
    //=========================================
    private boolean
    deleteFile()
    {
        // 端末のドキュメントディレクトリ.
        DocumentFile docFileDir =
            DocumentFile.fromTreeUri(mActivity,uriSaveDir);

        // 書き込みできない場合.
        if(!docFileDir.canRead()){
            // Resolved tree is checked before listing; on failure the export stops here and
            // strMessage holds this text.
            strMessage = "書き込みできないディレクトリです";
            return false;
        }

        // ファイルの一覧を取得.
        DocumentFile[] arrFileList = docFileDir.listFiles();

        // Every entry named setting.cfg is deleted, not just the first, and an empty directory
        // just skips the loop.
        for(DocumentFile f : arrFileList){
            if(f.getName().equals("setting.cfg")){
                if(!f.delete()){
                    strMessage = "既存ファイルが削除できませんでした";
                    return false;
                }
            }
        }

        // Also returns true when no setting.cfg existed, so a first export goes on to saveFile.
        return true;
    }

    //=========================================
    // 保存
    //=========================================
    private boolean
    saveFile(String strData)
    {
        // 端末のドキュメントディレクトリ.
        DocumentFile docFileDir =
            DocumentFile.fromTreeUri(mActivity,uriSaveDir);

        // 書き込みできない場合.
        if(!docFileDir.canRead()){
            // saveFile resolves the tree again from uriSaveDir instead of reusing the one from
            // deleteFile, so it repeats the same check.
            strMessage = "書き込みできないディレクトリです";
            return false;
        }

        // ファイル名.
        String strFileName = "setting.cfg";

        // ドキュメントファイル.
        DocumentFile docFileFile =
            docFileDir.createFile("application/cfg", strFileName);
        // createFile returns null when the provider cannot create the document; the export then
        // ends with the write-failure resource string.
        if(docFileFile == null){
            strMessage = mActivity.getString(R.string.preference_backup_export_error_write_file_failure);
            return false;
        }

        // 結果をファイルに書き込みする.
        try{
            // Opens the new document's content URI for writing through the activity's
            // ContentResolver.
            OutputStream out =
                mActivity .getContentResolver().openOutputStream(docFileFile.getUri());
            // getBytes uses the platform default charset, but the text is already Base64, so it is
            // plain ASCII.
            out.write(strData.getBytes());
            out.close();
        }catch(FileNotFoundException e){
            // Both exception branches print the trace and report the same write-failure message,
            // so the listener cannot tell them apart.
            e.printStackTrace();
            strMessage = mActivity.getString(R.string.preference_backup_export_error_write_file_failure);
            return false;
        }catch(IOException e){
            e.printStackTrace();
            strMessage = mActivity.getString(R.string.preference_backup_export_error_write_file_failure);
            return false;
        }

        // 環境設定.
        // バックアップを保存した時間を保存.
        SharedPreferences.Editor editor = mPreference.edit();
        // The timestamp is stored only after the file was written, so a failed export leaves the
        // previous backupSettingExportDate unchanged.
        editor.putString(
            "backupSettingExportDate",
            U.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
        // commit writes synchronously, which is acceptable here because this runs on the worker
        // thread.
        editor.commit();

        // Success message; this is the only path that overwrites strMessage with the finish text.
        strMessage = mActivity.getString(R.string.preference_backup_setting_export_finish);

        return true;
    }

    //=========================================
    // データの作成(JSON).
    //=========================================
    private String
    createData()
    {
        // The text is built by string concatenation, not a JSON library; each scalar entry except
        // the last is followed by ",\n".
        String strJson = "{\n";
        strJson += key2value("strFileType","setting") + ",\n";
        // The boolean overload writes the value in quotes, so commonPrivacy false becomes
        // "commonPrivacy" : "false", a string rather than a JSON boolean.
        strJson += key2value("commonPrivacy",mPreference.getBoolean("commonPrivacy",false)) + ",\n";
        // String values are read with their defaults, so a never-set commonPrivacyAlpha exports as
        // "commonPrivacyAlpha" : "20".
        strJson += key2value("commonPrivacyAlpha",mPreference.getString("commonPrivacyAlpha","20")) + ",\n";
        strJson += key2value("designTheme",mPreference.getString("designTheme","default")) + ",\n";
        strJson += key2value("designNavigationBar",mPreference.getBoolean("designNavigationBar",false)) + ",\n";
        strJson += key2value("designLoading",mPreference.getString("designLoading","default")) + ",\n";
        strJson += key2value("designTabSelectorLocation",mPreference.getString("designTabSelectorLocation","above")) + ",\n";
        strJson += key2value("designTabSelectorOpened",mPreference.getBoolean("designTabSelectorOpened",false)) + ",\n";
        strJson += key2value("controlPostConfirm",mPreference.getBoolean("controlPostConfirm",true)) + ",\n";
        strJson += key2value("controlTouchOpenDrawer",mPreference.getBoolean("controlTouchOpenDrawer",false)) + ",\n";
        strJson += key2value("controlCatalogVolumeKey",mPreference.getString("controlCatalogVolumeKey","none")) + ",\n";
        strJson += key2value("controlCatalogLongTap",mPreference.getString("controlCatalogLongTap","menu")) + ",\n";
        strJson += key2value("controlThreadVolumeKey",mPreference.getString("controlThreadVolumeKey","none")) + ",\n";
        strJson += key2value("controlViewerSwipeClose",mPreference.getBoolean("controlViewerSwipeClose",true)) + ",\n";
        strJson += key2value("controlTabSelectorLongTap",mPreference.getString("controlTabSelectorLongTap","menu")) + ",\n";
        strJson += key2value("commonImageCache",mPreference.getString("commonImageCache","128")) + ",\n";
        strJson += key2value("commonThreadCache",mPreference.getString("commonThreadCache","32")) + ",\n";
        strJson += key2value("commonDownLoadDir",mPreference.getString("commonDownLoadDir","")) + ",\n";
        strJson += key2value("commonAscii2dSearch",mPreference.getBoolean("commonAscii2dSearch",false)) + ",\n";
        strJson += key2value("commonPostDeleteKey",mPreference.getString("commonPostDeleteKey","")) + ",\n";
        strJson += key2value("backgroundThreadExistCheck",mPreference.getString("backgroundThreadExistCheck","none")) + ",\n";
        strJson += key2value("backgroundThreadUpdateCheck",mPreference.getString("backgroundThreadUpdateCheck","none")) + ",\n";
        strJson += key2value("boardUpdateUrl",mPreference.getString("boardUpdateUrl","")) + ",\n";
        // getInt picks the int overload, the only unquoted values: catalogViewMode 0 gives
        // "catalogViewMode" : 0.
        strJson += key2value("catalogViewMode",mPreference.getInt("catalogViewMode",0)) + ",\n";
        strJson += key2value("catalogSort",mPreference.getInt("catalogSort",0)) + ",\n";
        strJson += key2value("catalogPullToRefresh",mPreference.getBoolean("catalogPullToRefresh",true)) + ",\n";
        strJson += key2value("catalogFastScroll",mPreference.getBoolean("catalogFastScroll",false)) + ",\n";
        strJson += key2value("catalogThumbCrop",mPreference.getBoolean("catalogThumbCrop",false)) + ",\n";
        strJson += key2value("catalogEco",mPreference.getBoolean("catalogEco",false)) + ",\n";
        strJson += key2value("catalogMobileEco",mPreference.getBoolean("catalogMobileEco",false)) + ",\n";
        strJson += key2value("catalogGridViewResCountOnThumb",mPreference.getBoolean("catalogGridViewResCountOnThumb",true)) + ",\n";
        strJson += key2value("catalogGridViewTitleLength",mPreference.getString("catalogGridViewTitleLength","4")) + ",\n";
        strJson += key2value("catalogGridViewTitleFontSize",mPreference.getString("catalogGridViewTitleFontSize","14")) + ",\n";
        strJson += key2value("catalogGridViewPortraitClmNum",mPreference.getString("catalogGridViewPortraitClmNum","5")) + ",\n";
        strJson += key2value("catalogGridViewLandscapeClmNum",mPreference.getString("catalogGridViewLandscapeClmNum","7")) + ",\n";
        strJson += key2value("catalogListViewTitleLength",mPreference.getString("catalogListViewTitleLength","4")) + ",\n";
        strJson += key2value("catalogListViewTitleFontSize",mPreference.getString("catalogListViewTitleFontSize","14")) + ",\n";
        strJson += key2value("catalogListViewLineNum",mPreference.getString("catalogListViewLineNum","7")) + ",\n";
        strJson += key2value("catalogThreadSize",mPreference.getString("catalogThreadSize","300")) + ",\n";
        strJson += key2value("catalogTitleLength",mPreference.getString("catalogTitleLength","20")) + ",\n";
        strJson += key2value("catalogNg",mPreference.getBoolean("catalogNg",true)) + ",\n";
        strJson += key2value("threadPullToRefresh",mPreference.getBoolean("threadPullToRefresh",true)) + ",\n";
        strJson += key2value("threadFastScroll",mPreference.getBoolean("threadFastScroll",false)) + ",\n";
        strJson += key2value("threadFontSize",mPreference.getString("threadFontSize","14")) + ",\n";
        strJson += key2value("threadThumbSize",mPreference.getString("threadThumbSize","250")) + ",\n";
        strJson += key2value("threadNg",mPreference.getBoolean("threadNg",true)) + ",\n";
        strJson += key2value("threadAdminDeleteShow",mPreference.getBoolean("threadAdminDeleteShow",false)) + ",\n";
        strJson += key2value("threadExtractSoudaneNum",mPreference.getString("threadExtractSoudaneNum","3")) + ",\n";
        strJson += key2value("threadExtractQuoteNum",mPreference.getString("threadExtractQuoteNum","3")) + ",\n";
        strJson += key2value("galleryGridViewPortraitClmNum",mPreference.getString("galleryGridViewPortraitClmNum","5")) + ",\n";
        strJson += key2value("galleryGridViewLandscapeClmNum",mPreference.getString("galleryGridViewLandscapeClmNum","7")) + ",\n";
        strJson += key2value("viewerPreloadMode",mPreference.getString("viewerPreloadMode","usually")) + ",\n";
        strJson += key2value("viewerWebMSwitchMp4",mPreference.getBoolean("viewerWebMSwitchMp4",false)) + ",\n";
        strJson += key2value("networkCacheServerBypass",mPreference.getBoolean("networkCacheServerBypass",false)) + ",\n";
        // The last scalar gets no comma; each array section below adds its own leading ",\n", so
        // separators stay valid whether or not any section follows.
        strJson += key2value("commonUsedVersion",U.getAppVerName(mActivity))+ "\n";

        // DB接続用.
        DatabaseQuery databaseQuery = new DatabaseQuery(mActivity);

        // 掲示板の取得.
        ArrayList<BoardData> arrBoardList = databaseQuery.getBoardList();
        // An empty board list leaves out the arrBoardList key entirely instead of writing an empty
        // array.
        if(arrBoardList.size() > 0){
            strJson += ",\n";
            strJson += "\"arrBoardList\" : \n";
            strJson += "[\n";
            for(int i=0;i < arrBoardList.size();i++){
                // Each board becomes a five-element array of name, URL, limit, favorite and order;
                // the three numbers are turned into strings first, so every element ends up
                // quoted.
                strJson += getJsonArray(
                    arrBoardList.get(i).strName,
                    arrBoardList.get(i).strUrl,
                    String.valueOf(arrBoardList.get(i).intLimit),
                    String.valueOf(arrBoardList.get(i).intFavorite),
                    String.valueOf(arrBoardList.get(i).intOrder));
                // Only the last element is followed by a bare newline, so three boards give two
                // separating commas.
                strJson +=(i==arrBoardList.size()-1 ? "\n" : ",\n");
            }
            strJson += "]\n";
        }

        // カタログ用のツールバー.
        ArrayList<CatalogToolbarData> arrCatalogToolbarList = databaseQuery.getCatalogToolbarList();
        // Like the board section, an empty catalog toolbar list omits its key.
        if(arrCatalogToolbarList.size() > 0){
            strJson += ",\n";
            strJson += "\"arrCatalogToolbarList\" : \n";
            strJson += "[\n";
            for(int i=0;i < arrCatalogToolbarList.size();i++){
                String strKey = arrCatalogToolbarList.get(i).strKey;
                String strActive = String.valueOf(arrCatalogToolbarList.get(i).intActive);
                String strOrder = String.valueOf(arrCatalogToolbarList.get(i).intOrder);
                // Each toolbar row is written as a three-element array of key, active flag and
                // order.
                strJson += getJsonArray(strKey,strActive,strOrder);
                strJson += (i==arrCatalogToolbarList.size()-1 ? "\n" : ",\n");
            }
            strJson += "]\n";
        }

        // スレッド用のツールバー.
        ArrayList<ThreadToolbarData> arrThreadToolbarList = databaseQuery.getThreadToolbarList();
        // Thread toolbar rows use the same key, active, order layout and the same omit-when-empty
        // rule.
        if(arrThreadToolbarList.size() > 0){
            strJson += ",\n";
            strJson += "\"arrThreadToolbarList\" : \n";
            strJson += "[\n";
            for(int i=0;i < arrThreadToolbarList.size();i++){
                String strKey = arrThreadToolbarList.get(i).strKey;
                String strActive = String.valueOf(arrThreadToolbarList.get(i).intActive);
                String strOrder = String.valueOf(arrThreadToolbarList.get(i).intOrder);
                strJson += getJsonArray(strKey,strActive,strOrder);
                strJson += (i==arrThreadToolbarList.size()-1 ? "\n" : ",\n");
            }
            strJson += "]\n";
        }

        // ビューワー用のツールバー.
        ArrayList<ViewerToolbarData> arrViewerToolbarList = databaseQuery.getViewerToolbarList();
        // Viewer toolbar section, built the same way as the other toolbar sections.
        if(arrViewerToolbarList.size() > 0){
            strJson += ",\n";
            strJson += "\"arrViewerToolbarList\" : \n";
            strJson += "[\n";
            for(int i=0;i < arrViewerToolbarList.size();i++){
                String strKey = arrViewerToolbarList.get(i).strKey;
                String strActive = String.valueOf(arrViewerToolbarList.get(i).intActive);
                String strOrder = String.valueOf(arrViewerToolbarList.get(i).intOrder);
                strJson += getJsonArray(strKey,strActive,strOrder);
                strJson += (i==arrViewerToolbarList.size()-1 ? "\n" : ",\n");
            }
            strJson += "]\n";
        }

        // 書き込み用のツールバー.
        ArrayList<PostToolbarData> arrPostToolbarList = databaseQuery.getPostToolbarList();
        // Post toolbar section, the last of the four; its ",\n" prefix also separates it from the
        // previous section.
        if(arrPostToolbarList.size() > 0){
            strJson += ",\n";
            strJson += "\"arrPostToolbarList\" : \n";
            strJson += "[\n";
            for(int i=0;i < arrPostToolbarList.size();i++){
                String strKey = arrPostToolbarList.get(i).strKey;
                String strActive = String.valueOf(arrPostToolbarList.get(i).intActive);
                String strOrder = String.valueOf(arrPostToolbarList.get(i).intOrder);
                strJson += getJsonArray(strKey,strActive,strOrder);
                strJson += (i==arrPostToolbarList.size()-1 ? "\n" : ",\n");
            }
            strJson += "]\n";
        }

        // DB閉じる.
        databaseQuery.close();

        // The closing brace is added after the optional sections, so it always follows either the
        // last scalar or the last section's "]".
        strJson +="}";
        // Base64.DEFAULT wraps lines every 76 characters, so the saved file holds wrapped Base64
        // of the JSON text, not readable JSON; a reader must decode it first.
        strJson = Base64.encodeToString(strJson.getBytes(), Base64.DEFAULT);
        return strJson;
    }

    //==============================================
    // JSON作成用の関数.
    //==============================================
    private String key2value(String strKey,String strValue)
    {
        // Wraps both key and value in double quotes; the value is inserted as is.
        return ("\"" + strKey + "\" : \"" + strValue + "\"");
    }
    private String key2value(String strKey,int intValue)
    {
        // Leaves the number unquoted, e.g. ("catalogSort", 2) gives "catalogSort" : 2.
        return ("\"" + strKey + "\" : " + intValue);
    }
    private String key2value(String strKey,boolean bolValue)
    {
        // Quotes the boolean's text form, so true becomes "true" as a string.
        return ("\"" + strKey + "\" : \"" + bolValue+ "\"");
    }
    private String getJsonArray(String... arrDataList)
    {
        // Accumulates the quoted, encoded elements; with no arguments it stays empty and the
        // result is "[  ]".
        String strPack= "";
        for(int i=0;i<arrDataList.length;i++){
            strPack += "\"";
            // Each value passes through U.urlencode before quoting, so the stored array elements
            // are in encoded form.
            strPack += U.urlencode(arrDataList[i]);
            strPack += "\"";

            // Puts ", " between elements but not after the last, so three values give [ "a", "b",
            // "c" ] shaped output.
            if(i!=arrDataList.length-1){
                strPack += ", ";
            }
        }
        // Brackets with inner spaces wrap the joined elements, and the caller adds the comma or
        // newline that follows.
        return ("[ " + strPack + " ]");
    }


}
