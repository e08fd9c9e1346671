/*
 * Restores keyword filters from a Base64-encoded keyword.cfg file, as written by the export task,
 * into the database. After setArgument, doInBackground runs start. start checks that the file is
 * readable, reads and decodes it with loadData, and parses it with importData. importData maps
 * each board URL in the file to the board key in the current database. It then re-inserts catalog
 * watch and ignore words, thread header filters and thread word filters. The outcome text in
 * strMessage is handed to the callback in onPostExecute.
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

import database.DatabaseQuery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zallatro.futabaviewer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.U;

/**
 * 設定ファイルインポート用非同期処理
 *
 *
 */
public class AppSettingBackupKeywordImportAsyncTask extends AsyncTask<Void, Integer, Boolean> {

    // 呼び出し元アクティビティ
    private Activity mActivity = null;
    // SharedPreferences
    SharedPreferences mPreference = null;
    // 呼び出し元コールバック
    private AppSettingBackupKeywordImportAsyncTaskListener mCallback = null;

    // 設定ファイルURI
    private Uri uriConfig = null;

    // デバッグ用出力の有効化
    private boolean bolDebug = false;
    // ログ出力時のクラス名
    private String strClassName = AppSettingBackupKeywordImportAsyncTask.class.getSimpleName();

    // 呼び出し元コールバック
    public interface AppSettingBackupKeywordImportAsyncTaskListener {
        /**
         * Receives either an error text or the finish text followed by per-section counts.
         */
        public void onFinishBackupKeywordImportAsyncTask(String strMessage);
    }

    // 結果メッセージ
    private String strResult  = ""; // 結果出力用
    private String strMessage = "";


    /**
     * 引数の設定
     */
    public void setArgument(AppSettingBackupKeywordImportAsyncTaskListener callback, Activity activity, Uri uriConfig) {
        // Must be called before execute(). The URI is opened as a single document, not a tree.
        this.mCallback  = callback;
        this.mActivity  = activity;
        this.uriConfig  = uriConfig;
    }


    /* (非 Javadoc)
     * タスクを実行します。
     */
    @Override
    protected Boolean doInBackground(Void ... arg0) {
        U.log(strClassName, "doInBackground()", bolDebug);
        return start();
    }

    /* (非 Javadoc)
     * タスクの実行が完了した後に呼び出されます。
     */
    @Override
    protected void onPostExecute(Boolean bolStatus) {
        mCallback.onFinishBackupKeywordImportAsyncTask(strMessage);
    }


    /**
     * インポート処理
     *
     *
     */
    private boolean start() {
        boolean bolResult = false;

        U.log(strClassName, "start()", bolDebug);

        // SharedPreferencesを取得
        mPreference = mActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE);



        // ファイルの読み込み権限チェック
        DocumentFile file = DocumentFile.fromSingleUri(mActivity, this.uriConfig);
        // A file that cannot be read stops the task before any database work.
        if(file.canRead() == false) {
            strMessage = "ファイルの読み込みができません";
        }
        else {

            // ファイルの読み込み
            String strSetting = loadData();
            // loadData returns an empty string both on any exception and for an empty file. In
            // both cases this text replaces whatever loadData stored in strMessage.
            if(strSetting.length() == 0) {
                strMessage = "データの読み込みができませんでした";
            }

            // インポート処理
            else {
                // importData returns false only on a JSONException. The parse-failure text it set
                // is then replaced by this one.
                boolean bolImport = importData(strSetting);
                if(bolImport == false) {
                    strMessage = "復元に失敗しました";
                }

                // 成功
                else {
                    bolResult = true;
                }
            }
        }

        return bolResult;
    }


    /**
     * ファイルの読み込み
     *
     * @return String 設定データ文字列
     */
    private String loadData() {
        String strData = "";

        try {
            ContentResolver resolver = mActivity.getContentResolver();
            InputStream in = resolver.openInputStream(uriConfig);
            InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String lineBuffer = "";
            // readLine drops line terminators, so the wrapped Base64 lines are concatenated into
            // one string before decoding.
            while( (lineBuffer = reader.readLine()) != null ){
                strData += lineBuffer;
            }
            reader.close();

            byte[] byteData = Base64.decode(strData.getBytes(), Base64.DEFAULT);
            strData = new String(byteData);
        }
        catch(Exception e) {
            // Every failure ends here, including invalid Base64, which makes Base64.decode throw
            // IllegalArgumentException.
            strMessage = e.getMessage();
            strData = "";
        }


        return strData;
    }

    /**
     * データを読み込みDBに保存する
     *
     * @param String strKeyword JSON文字列
     *
     * @return boolean 処理ステータス（true:正常終了 false:異常終了）
     */
    private boolean importData(String strKeyword) {
        boolean bolResult = false;

        JSONObject json = null;
        try {
            // Text that is not a JSON object throws here and goes to the catch below before any
            // row is written.
            json = new JSONObject(strKeyword);

            // 板情報リスト
            DatabaseQuery dbQuery = new DatabaseQuery(mActivity);
            // Maps board URL to board key for this database. File entries whose URL has no
            // matching board are skipped.
            HashMap<String,String> arrUrl2KeyBoardList = new HashMap<>();
            ArrayList<BoardData> arrBoardList = dbQuery.getBoardList();
            if(arrBoardList.size() > 0) {
                for (BoardData data : arrBoardList) {
                    arrUrl2KeyBoardList.put(data.strUrl, data.strKey);
                }
            }




            // カタログ監視ワード
            if(strKeyword.indexOf("arrCatalogExtractList") != -1) {
                JSONArray arrCatalogExtractList = json.getJSONArray("arrCatalogExtractList");
                if(arrCatalogExtractList.length() != 0) {
                    // The counts come from the file, not from rows inserted. Entries skipped for
                    // an unknown board or an empty word are still counted.
                    this.strResult += "カタログ 監視ワード " + arrCatalogExtractList.length() + "件\n";
                    int intLastIndex = arrCatalogExtractList.length() - 1;
                    for (int intIndex = 0; intIndex <= intLastIndex; intIndex++) {
                        // Each element must be a two-item array of [URL, word]. A different shape
                        // throws JSONException.
                        JSONArray arrData      = arrCatalogExtractList.getJSONArray(intIndex);
                        String    strBoardUrl = U.urldecodeString(arrData.getString(0));
                        String    strWord     = U.urldecodeString(arrData.getString(1));

                        if(arrUrl2KeyBoardList.get(strBoardUrl) != null) {
                            String strBoardKey = arrUrl2KeyBoardList.get(strBoardUrl);
                            // Empty words are not restored.
                            if(strWord.length() > 0) {
                                dbQuery.recoverCatalogExtractData(strBoardKey, strWord);
                            }
                        }
                    }
                }
            }


            // カタログ ＮＧワード
            if(strKeyword.indexOf("arrCatalogIgnoreList") != -1) {
                JSONArray arrCatalogIgnoreList = json.getJSONArray("arrCatalogIgnoreList");
                if(arrCatalogIgnoreList.length() != 0) {
                    this.strResult += "カタログ ＮＧワード " + arrCatalogIgnoreList.length() + "件\n";
                    int intLastIndex = arrCatalogIgnoreList.length() - 1;
                    for (int intIndex = 0; intIndex <= intLastIndex; intIndex++) {
                        JSONArray arrData      = arrCatalogIgnoreList.getJSONArray(intIndex);
                        String    strBoardUrl = U.urldecodeString(arrData.getString(0));
                        String    strWord     = U.urldecodeString(arrData.getString(1));

                        if(arrUrl2KeyBoardList.get(strBoardUrl) != null) {
                            String strBoardKey = arrUrl2KeyBoardList.get(strBoardUrl);
                            if(strWord.length() > 0) {
                                dbQuery.recoverCatalogIgnoreData(strBoardKey, strWord);
                            }
                        }
                    }
                }
            }


            // スレッド ＮＧヘッダー
            if(strKeyword.indexOf("arrThreadRefuseList") != -1) {
                JSONArray arrThreadRefuseList = json.getJSONArray("arrThreadRefuseList");
                if(arrThreadRefuseList.length() != 0) {
                    this.strResult += "スレッド ＮＧヘッダー " + arrThreadRefuseList.length() + "件\n";
                    int intLastIndex = arrThreadRefuseList.length() - 1;
                    for (int intIndex = 0; intIndex <= intLastIndex; intIndex++) {
                        // Thread entries are single strings and get no board lookup or empty-word
                        // check.
                        String strWord = U.urldecodeString(arrThreadRefuseList.getString(intIndex));
                        dbQuery.recoverThreadRefuseData(strWord);
                    }
                }
            }


            // スレッド ＮＧワード
            if(strKeyword.indexOf("arrThreadIgnoreList") != -1) {
                JSONArray arrThreadIgnoreList = json.getJSONArray("arrThreadIgnoreList");
                if(arrThreadIgnoreList.length() != 0) {
                    this.strResult += "スレッド ＮＧワード " + arrThreadIgnoreList.length() + "件";
                    int intLastIndex = arrThreadIgnoreList.length() - 1;
                    for (int intIndex = 0; intIndex <= intLastIndex; intIndex++) {
                        String strWord = U.urldecodeString(arrThreadIgnoreList.getString(intIndex));
                        dbQuery.recoverThreadIgnoreData(strWord);
                    }
                }
            }

            // Reached only when every present section parsed without a JSONException.
            dbQuery.close();



            // バックアップ日時を保存
            SharedPreferences.Editor editor = mPreference.edit();
            // The import date is saved only after all sections are processed. A JSONException
            // partway through leaves the rows already recovered in place and stores no date.
            editor.putString("backupKeywordImportDate", U.getCurrentDate("yyyy/MM/dd HH:mm:ss"));
            editor.commit();
        }
        catch(JSONException e) {
            strMessage = mActivity.getString(R.string.preference_backup_import_error_parse_json_failure);
            e.printStackTrace();
            return bolResult;
        }

        // インポート完了
        strMessage  = mActivity.getString(R.string.preference_backup_keyword_import_finish);
        // For example, the finish text followed by "カタログ 監視ワード 2件" and "スレッド ＮＧワード 1件" on separate
        // lines.
        strMessage += "\n" + strResult;

        bolResult = true;

        return bolResult;
    }
}
