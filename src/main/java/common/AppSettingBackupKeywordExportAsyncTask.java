/*
 * Writes the keyword filters stored in the database to a keyword.cfg file in a user-chosen
 * document tree, off the UI thread. The caller calls setArgument and then executes the task.
 * doInBackground runs start, which removes any old keyword.cfg, builds the content with createData
 * and writes it with saveFile. createData collects catalog watch and ignore words for each board,
 * plus thread header and thread word filters. It writes them as JSON text with URL-encoded strings
 * and Base64-encodes the result. Each step leaves its outcome in strMessage, and onPostExecute
 * passes only that string to the callback.
 */
package common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;

import board.BoardData;

import catalog.CatalogExtractData;
import catalog.CatalogIgnoreData;

import database.DatabaseQuery;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.zallatro.futabaviewer.R;

import thread.ThreadIgnoreData;
import thread.ThreadRefuseData;

import utility.U;

/**
 * 設定ファイルエクスポート用非同期処理
 *
 *
 */
public class AppSettingBackupKeywordExportAsyncTask extends AsyncTask<Void, Integer, Boolean> {

    // 呼び出し元アクティビティ
    private Activity mActivity = null;
    // SharedPreferences
    SharedPreferences mPreference = null;
    // 呼び出し元コールバック
    private AppSettingBackupKeywordExportAsyncTaskListener mCallback = null;

    // 保存ディレクトリURI
    private Uri uriSaveDir = null;



    // デバッグ用出力の有効化
    private boolean bolDebug = false;
    // ログ出力時のクラス名
    private String strClassName = AppSettingBackupKeywordExportAsyncTask.class.getSimpleName();

    // 呼び出し元コールバック
    public interface AppSettingBackupKeywordExportAsyncTaskListener {
        /**
         * Called on the UI thread with strMessage. That text is either a failure reason, or the
         * finish text followed by one count line per exported section.
         */
        public void onFinishBackupKeywordExportAsyncTask(String strMessage);
    }

    // 結果メッセージ
    private String strMessage = "";
    /**
     * Per-section count summary appended to the finish message; separate from the local strSaveData
     * in createData.
     */
    private String strResult  = "";


    /**
     * 引数の設定
     */
    public void setArgument(AppSettingBackupKeywordExportAsyncTaskListener callback, Activity activity, Uri uriSaveDir) {
        // Must be called before execute(), because start, deleteFile, saveFile and onPostExecute
        // use these three values directly.
        this.mCallback          = callback;
        this.mActivity          = activity;
        this.uriSaveDir         = uriSaveDir;
    }


    /* (非 Javadoc)
     * タスクを実行します。
     */
    @Override
    protected Boolean doInBackground(Void ... arg0) {
        U.log(strClassName, "doInBackground()", bolDebug);
        // The Boolean goes to onPostExecute, but only strMessage reaches the caller, so the
        // message text is the only signal of success or failure.
        return start();
    }

    /* (非 Javadoc)
     * タスクの実行が完了した後に呼び出されます。
     */
    @Override
    protected void onPostExecute(Boolean bolStatus) {
        // 完了通知
        mCallback.onFinishBackupKeywordExportAsyncTask(strMessage);
    }


    /**
     * エクスポート処理
     *
     *
     */
    private boolean start() {
        boolean bolResult = false;

        U.log(strClassName, "start()", bolDebug);

        // SharedPreferencesを取得
        mPreference = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Data is built and written only when deleteFile succeeds. On failure, deleteFile has
        // already set strMessage and createData never runs.
        if(deleteFile() == true) {
            // ファイルの生成
            String strData = createData();

            // ファイルの保存
            if(saveFile(strData) == true) bolResult = true;
        }

        return bolResult;
    }


    /**
     * 既存ファイルのチェックと削除
     *
     * @return boolean ステータス（true：正常終了　false：IO関連で異常終了）
     */
    private boolean deleteFile() {
        boolean bolResult = false;

        // ディレクトリの書き込み権限チェック
        DocumentFile fileDir = DocumentFile.fromTreeUri(mActivity, this.uriSaveDir);
        // Only readability of the tree is tested here. An unreadable tree returns false with the
        // directory message and nothing is deleted.
        if(fileDir.canRead() == true) {

            // ファイルリストの取得
            DocumentFile[] arrFileList = fileDir.listFiles();
            // Every entry named exactly keyword.cfg is deleted before saveFile creates the new
            // one. The first failed delete returns at once with the deletion message.
            for(DocumentFile file : arrFileList) {

                // 既存バックアップファイルの削除
                if(file.getName().equals("keyword.cfg") == true) {
                    boolean bolDelete = file.delete();
                    if(bolDelete == false) {
                        strMessage = "既存ファイルが削除できませんでした";
                        return bolResult;
                    }
                }
            }
            // Reached both when no keyword.cfg existed and when every match was deleted.
            bolResult = true;
        }
        else {
            strMessage = "書き込みできないディレクトリです";
        }

        return bolResult;
    }


    /**
     * ファイルデータの保存
     *
     * @param String strData 保存データ
     *
     * @return boolean ステータス（true：正常終了　false：IO関連で異常終了）
     */
    private boolean saveFile(String strData) {
        boolean bolResult = false;

        // ディレクトリの書き込み権限チェック
        DocumentFile fileDir = DocumentFile.fromTreeUri(mActivity, this.uriSaveDir);
        // Checked again because saveFile builds its own DocumentFile from the same tree URI.
        if(fileDir.canRead() == true) {
            // createFile may return null, which is reported as a write failure.
            DocumentFile fileConfig = fileDir.createFile("application/cfg", "keyword.cfg");
            if(fileConfig == null) {
                strMessage = mActivity.getString(R.string.preference_backup_export_error_write_file_failure);
                return bolResult;
            }

            // 設定ファイル作成
            try {
                ContentResolver resolver = mActivity.getContentResolver();
                // The whole Base64 text from createData is written in one call through the content
                // resolver, using the URI of the document just created.
                OutputStream out = resolver.openOutputStream(fileConfig.getUri());
                out.write(strData.getBytes());
                out.close();
            }
            catch (FileNotFoundException e) {
                // Both exception branches return before the date is stored, so
                // backupKeywordExportDate changes only after a write that did not throw.
                e.printStackTrace();
                strMessage = mActivity.getString(R.string.preference_backup_export_error_write_file_failure);
                return bolResult;
            } catch (IOException e) {
                e.printStackTrace();
                strMessage = mActivity.getString(R.string.preference_backup_export_error_write_file_failure);
                return bolResult;
            }



            // バックアップ日時を保存
            SharedPreferences.Editor editor = mPreference.edit();
            // Records the time of the last successful export under the preferences file opened in
            // start.
            editor.putString("backupKeywordExportDate", U.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
            editor.commit();

            // エクスポート完了
            strMessage  = mActivity.getString(R.string.preference_backup_keyword_export_finish);
            // strResult was filled by createData with one line per non-empty section, for example
            // "カタログ 監視ワード 3件".
            strMessage += "\n" + strResult;

            bolResult = true;
        }
        else {
            strMessage = "書き込みできないディレクトリです";
        }

        return bolResult;
    }


    /**
     * 保存用データ作成
     *
     * @return String 保存用データ
     */
    private String createData() {
        // Works in three stages: gather the catalog words board by board, append each non-empty
        // section, then Base64-encode the whole text.
        String strSaveData = "";

        // カタログ監視ワードの取得
        ArrayList<String[]> arrCatalogExtractList = new ArrayList<>();
        ArrayList<String[]> arrCatalogIgnoreList  = new ArrayList<>();
        DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
        // Catalog words are looked up by board key, but each exported pair carries the board URL.
        // The importer maps URLs back to the keys in its own database.
        ArrayList<BoardData> arrBoardList = dbQuery.getBoardList();
        if(arrBoardList.size() > 0) {

            for(BoardData data : arrBoardList) {

                // 監視ワードリストの取得
                ArrayList<CatalogExtractData> arrExtractList = dbQuery.getCatalogExtractListByBoardKey(data.strKey);
                if (arrExtractList.size() != 0) {

                    // 保存用データ配列に監視ワードリストをセット
                    for (CatalogExtractData extract : arrExtractList) {
                        // Each element is [board URL, word]. Both values are URL-encoded later in
                        // getJsonArray.
                        String[] arrElement = {data.strUrl, extract.strWord};
                        arrCatalogExtractList.add(arrElement);
                    }
                }


                // 無視ワードリストの取得
                ArrayList<CatalogIgnoreData> arrIgnoreList = dbQuery.getCatalogIgnoreListByBoardKey(data.strKey);
                if (arrIgnoreList.size() != 0) {

                    // 保存用データ配列に無視ワードリストをセット
                    for (CatalogIgnoreData ignore : arrIgnoreList) {
                        String[] arrElement = {data.strUrl, ignore.strWord};
                        arrCatalogIgnoreList.add(arrElement);
                    }
                }
            }
        }

        // Example with one watch word and no other data: {, "strFileType" : "keyword", ",",
        // "arrCatalogExtractList" : , [, [ "<url>", "<word>" ], ], }, one item per line, with both
        // strings URL-encoded.
        strSaveData = "{\n";
        strSaveData += key2value("strFileType", "keyword") + "\n";

        // カタログ 監視ワード
        if(arrCatalogExtractList.size() > 0) {
            // A section is written only when its list has entries, so an empty list leaves out
            // both its JSON key and its count line. The leading comma is always valid because
            // strFileType is always written first.
            this.strResult += "カタログ 監視ワード " + arrCatalogExtractList.size() + "件\n";
            strSaveData += "," + "\n"; // 最終行と区切る用のカンマ
            strSaveData += "\"arrCatalogExtractList\" : " + "\n";
            strSaveData += "[" + "\n";
            // The last element gets a bare newline and every other element gets a comma. For size
            // 3, indices 0 and 1 get commas and index 2 does not.
            int intLastIndex = arrCatalogExtractList.size() - 1;
            for (int intCurrentIndex = 0; intCurrentIndex <= intLastIndex; intCurrentIndex++) {
                strSaveData += getJsonArray(arrCatalogExtractList.get(intCurrentIndex)[0], arrCatalogExtractList.get(intCurrentIndex)[1]);
                strSaveData += intCurrentIndex != intLastIndex ? ",\n" : "\n";
            }
            strSaveData += "]" + "\n";
        }

        // カタログ ＮＧワード
        if(arrCatalogIgnoreList.size() > 0) {
            this.strResult += "カタログ ＮＧワード " + arrCatalogIgnoreList.size() + "件\n";
            strSaveData += "," + "\n"; // 最終行と区切る用のカンマ
            strSaveData += "\"arrCatalogIgnoreList\" : " + "\n";
            strSaveData += "[" + "\n";
            int intLastIndex = arrCatalogIgnoreList.size() - 1;
            for (int intCurrentIndex = 0; intCurrentIndex <= intLastIndex; intCurrentIndex++) {
                strSaveData += getJsonArray(arrCatalogIgnoreList.get(intCurrentIndex)[0], arrCatalogIgnoreList.get(intCurrentIndex)[1]);
                strSaveData += intCurrentIndex != intLastIndex ? ",\n" : "\n";
            }
            strSaveData += "]" + "\n";
        }


        // Shared by both thread sections and reset before each loop.
        int intCurentIndex = 0;
        int intLastIndex   = 0;

        // スレッド ＮＧヘッダー
        ArrayList<ThreadRefuseData> arrThreadRefuseList = dbQuery.getThreadRefuseList();
        if(arrThreadRefuseList.size() > 0) {
            this.strResult += "スレッド ＮＧヘッダー " + arrThreadRefuseList.size() + "件\n";
            strSaveData += "," + "\n"; // 最終行と区切る用のカンマ
            strSaveData += "\"arrThreadRefuseList\" : " + "\n";
            strSaveData += "[" + "\n";
            intCurentIndex = 0;
            // Unlike the catalog loops, this counter is 1-based and compared with the size. With 3
            // words, entries 1 and 2 get commas and entry 3 does not.
            intLastIndex   = arrThreadRefuseList.size();
            for (ThreadRefuseData data : arrThreadRefuseList) {
                intCurentIndex += 1;
                // Thread filters are fetched without a board key, so each is written as a single
                // URL-encoded string rather than a pair.
                strSaveData += "\"" + U.urlencode(data.strWord) + "\"";
                strSaveData += intCurentIndex != intLastIndex ? ",\n" : "\n";
            }
            strSaveData += "]" + "\n";
        }


        // スレッド ＮＧワード
        ArrayList<ThreadIgnoreData> arrThreadIgnoreList = dbQuery.getThreadIgnoreList();
        if(arrThreadIgnoreList.size() > 0) {
            // This count line has no trailing newline, so when this section exists the finish
            // message ends on its count.
            this.strResult += "スレッド ＮＧワード " + arrThreadIgnoreList.size() + "件";
            strSaveData += "," + "\n"; // 最終行と区切る用のカンマ
            strSaveData += "\"arrThreadIgnoreList\" : " + "\n";
            strSaveData += "[" + "\n";
            intCurentIndex = 0;
            intLastIndex   = arrThreadIgnoreList.size();
            for (ThreadIgnoreData data : arrThreadIgnoreList) {
                intCurentIndex += 1;
                strSaveData += "\"" + U.urlencode(data.strWord) + "\"";
                strSaveData += intCurentIndex != intLastIndex ? ",\n" : "\n";
            }
            strSaveData += "]" + "\n";
        }

        strSaveData += "}";


        // Base64.DEFAULT inserts line breaks into the output. The importer joins the lines again
        // before decoding.
        byte[] byteData = Base64.encode(strSaveData.getBytes(), Base64.DEFAULT);
        strSaveData = new String(byteData);

        return strSaveData;
    }



    /**
     * キー文字列と値文字列を連結した文字列を返す
     *
     * @param strKey キー文字列
     * @param strValue 値文字列
     *
     * @return 連結済の文字列
     */
    private String key2value(String strKey, String strValue) {
        // Key and value are quoted as given, without escaping. Here the only call passes fixed
        // literals.
        return "\"" + strKey + "\" : \"" + strValue + "\"";
    }


    /**
     * 引数文字列配列からJSONデータ形式を返す
     *
     * @param arrDataList String[] 配列データ
     *
     * @return JSONデータ形式
     */
    private String getJsonArray(String... arrDataList) {
        String strPack = "";

        for(int intIndex = 0; intIndex < arrDataList.length; intIndex++) {
            // Every value passes through U.urlencode before quoting, and a ", " goes between
            // values. For ("a", "b") the result is [ "enc(a)", "enc(b)" ].
            strPack += "\"" + U.urlencode(arrDataList[intIndex]) + "\"";
            if(intIndex != arrDataList.length - 1) strPack += ", ";
        }

        return "[ " + strPack + " ]";
    }

}
