/*
 * Hosts the design settings fragment and acts as its listener, sharing the theme, action bar and
 * fragment setup order of the other setting screens. When the fragment reports a design change,
 * the activity restarts itself without animation so the new design is applied. It also keeps a
 * single custom font file. startCustomFontActionOpen opens the document picker with request code
 * 100, and onActivityResult hands the chosen Uri to registerCustomFont. registerCustomFont checks
 * the extension, copies the bytes to font.ttf in the files directory and saves the path and name
 * under "designCustomFontPath" and "designCustomFontName". resetCustomFont removes the file and
 * clears both keys, and both ask the fragment to refresh its summary.
 */
package jp.zallatro.futabaviewer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import common.AppDesignSettingFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import utility.U;

public class AppDesignSettingActivity extends ActionBarActivity implements AppDesignSettingFragment.AppDesignSettingFragmentListener{

    /**
     * Passed to U.log with the class name.
     */
    private boolean bolDebug = false;
    private String strClassName = AppDesignSettingActivity.class.getSimpleName();
    private FragmentTransaction mFragmentTransaction;
    private ActionBar mActionBar;
    /**
     * Shared by setupTheme, registerCustomFont and resetCustomFont; it must be opened in onCreate
     * before any of them run.
     */
    SharedPreferences mPreference;
    /**
     * Either created fresh or found by tag in setupFragment; the font methods check it for null
     * before refreshing the summary.
     */
    private AppDesignSettingFragment mFragment;
    private String strThemeKey;

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // テーマ適用
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        U.log(strClassName, "onCreate()", bolDebug);
        super.onCreate(savedInstanceState);
        mPreference = getSharedPreferences("preferences", MODE_PRIVATE);

        setupTheme();
        setupActionbar();
        setupFragment();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Only request code 100 from startCustomFontActionOpen is handled. A cancelled picker or a
        // result without a Uri leaves the font and preferences untouched.
        if (requestCode == 100
                && resultCode == RESULT_OK
                && resultData != null
                && resultData.getData() != null) {

            Uri uri = resultData.getData();
            registerCustomFont(uri);
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupTheme(){

        strThemeKey = mPreference.getString("designTheme", "default");

        // ステータスバー/ナビゲーションバーの色変更
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(utility.U.getStatusBarColorByThemeKey(strThemeKey));
        if(mPreference.getBoolean("designNavigationBar", false)){
            window.setNavigationBarColor(utility.U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマキーに従いテーマ設定
        setTheme(utility.U.getThemeRscIdByThemeKey(strThemeKey));
        setContentView(R.layout.activity_app_design_setting);

        // バックグラウンドカラー変更
        LinearLayout llRoot = (LinearLayout)findViewById(R.id.idAppDesignSettingLinearLayoutRoot);
        llRoot.setBackgroundResource(utility.U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    }

    private void setupActionbar(){

        mActionBar = getSupportActionBar();
        // 左上バックボタン設定
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setElevation(0);
    }

    private void setupFragment(){

        // Fragmentトランザクション取得
        mFragmentTransaction = getFragmentManager().beginTransaction();
        if(getFragmentManager().findFragmentByTag(AppDesignSettingFragment.class.getSimpleName()) == null){
            // 設定Fragmentオブジェクトの生成
            mFragment = new AppDesignSettingFragment();

            // AppDesignSettingFragmentListenerをセット
            mFragment.setArgument(this);

            // Fragmentをレイアウトに追加
            mFragmentTransaction.add(R.id.idAppDesignSettingLinearLayoutRoot, mFragment, AppDesignSettingFragment.class.getSimpleName());

            mFragmentTransaction.commit();

        }else{

            // 既存Fragmentの再利用
            mFragment = (AppDesignSettingFragment)getFragmentManager().findFragmentByTag(AppDesignSettingFragment.class.getSimpleName());

        }

    }

    /**
     * Restarting rebuilds the screen, so setupTheme runs again with the newly saved design keys.
     * overridePendingTransition(0, 0) and FLAG_ACTIVITY_NO_ANIMATION keep the swap from animating.
     */
    @Override
    public void onChangeDesign() {

        // アニメーションなしで自身を再起動
        Intent intent = new Intent(this, AppDesignSettingActivity.class);

        overridePendingTransition(0, 0);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * The picker accepts any type, and registerCustomFont filters by extension afterward. The
     * request code 100 must match the one checked in onActivityResult.
     */
    public void startCustomFontActionOpen(){

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 100);
    }

    public void registerCustomFont(Uri uri){

        // ContentResolverからファイル情報を取得

        // ファイル名
        Cursor c = getContentResolver().query(uri, null, null, null, null, null);
        // Stays empty when the cursor is null or has no row, and the length check below then
        // returns silently, with no toast.
        String strFileName = "";
        try {
            if (c != null && c.moveToFirst()) {
                strFileName = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // ファイル名のチェック
        if(strFileName.length() ==0) {
            return;
        }

        // 拡張子チェック
        String ext = U.getExtByFileName(strFileName);
        // The comparison is case-sensitive against four spellings: "ttf" and "OTF" pass, but an
        // extension returned as "Ttf" is rejected.
        if(!ext.equals("ttf") && !ext.equals("TTF") && !ext.equals("otf") && !ext.equals("OTF")){
            U.toast("フォントファイルではありません", this);
            return;
        }

        // preferencesエディタ取得
        SharedPreferences.Editor ed = mPreference.edit();

        // フォント保存パス
        String strSaveFontPath =
                getFilesDir().getPath()
                + "/"
                + "font.ttf";

        // 既存フォントを削除
        File fileSaveFont = new File(strSaveFontPath);
        // Every font, TTF or OTF, is saved under the same name font.ttf, so only one custom font
        // can exist. If the old file cannot be deleted, the method stops before changing the
        // preferences.
        if(fileSaveFont.exists()){
            if(!fileSaveFont.delete()){
                U.toast("既存フォントの削除に失敗しました", this);
                return;
            }else{

                // 削除時はPreference保存もリセット
                ed.putString("designCustomFontPath", "");
                ed.putString("designCustomFontName", "");
                // The keys are cleared right after the delete, so if the copy below fails, no key
                // points at the removed font.
                ed.commit();
            }
        }

        // ファイルコピー

        boolean bolStatus=true; // 処理結果格納

        FileOutputStream fileOut = null;
        InputStream in = null;

        try {

            // ファイルを入力ストリームとして取得
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new NullPointerException();
            }

            // ファイルを出力ストリームとして取得
            fileOut = new FileOutputStream(fileSaveFont);

            // バイナリをコピー
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buf)) > 0){
                fileOut.write(buf, 0, len);
            }

        }catch (FileNotFoundException e) {
            e.printStackTrace();
            bolStatus = false;
        }catch (IOException e) {
            e.printStackTrace();
            bolStatus = false;
        }finally {

           // closeQuietly accepts null and ignores errors on close, so this works even when a
           // stream was never opened.
           IOUtils.closeQuietly(in);
           IOUtils.closeQuietly(fileOut);
        }

        // On failure the keys are not written, so they stay at their earlier values, or empty if
        // the old font was deleted above.
        if(!bolStatus){

            U.toast("フォントのコピーに失敗しました", this);

        }else{

            // The font is not reloaded here; the toast asks the user to restart before the new
            // font is used.
            U.toast("アプリを再起動してください", this);

            // preferencesにパスを保存
            ed.putString("designCustomFontPath", strSaveFontPath);
            ed.putString("designCustomFontName", strFileName);
            ed.commit();

            // Summary更新
            if(mFragment != null) mFragment.updateSummary();
        }

    }

    /**
     * Unlike registerCustomFont, a failed delete is not reported here, and both keys are cleared
     * in any case.
     */
    public void resetCustomFont(){

        // フォント保存パス
        String strSaveFontPath =
                getFilesDir().getPath()
                        + "/"
                        + "font.ttf";

        // ファイル削除
        File fileSaveFont = new File(strSaveFontPath);
        if(fileSaveFont.exists()){
            fileSaveFont.delete();
        }

        // Preferences更新
        SharedPreferences.Editor ed = mPreference.edit();
        ed.putString("designCustomFontPath", "");
        ed.putString("designCustomFontName", "");
        ed.commit();

        // Summary更新
        if(mFragment != null) mFragment.updateSummary();

    }
}
