/*
 * Hosts a drawing canvas sized from the screen width and lets the user undo, redo, clear, recolor
 * and save it from the action bar. onCreate reads the theme key from shared preferences, styles
 * the window and inflates the layout, configures the action bar and then adds the canvas view, and
 * each step relies on the one before it. Clear, save and close first show a confirmation dialog,
 * and the matching public onClick…Execute methods then do the work. A successful save writes a PNG
 * into the document tree stored in preferences, returns its URI as the activity result and
 * finishes.
 */
package jp.zallatro.futabaviewer;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import post.PostDrawingClearDialogFragment;
import post.PostDrawingCloseDialogFragment;
import post.PostDrawingPalleteDialogFragment;
import post.PostDrawingSaveDialogFragment;
import post.PostDrawingSurfaceView;

import utility.D;
import utility.U;

public class PostDrawingActivity extends ActionBarActivity {
    private boolean            bolDebug             = false;
    private String             strClassName         = PostDrawingActivity.class.getSimpleName();
    /**
     * Application context, used in convertPicture for the DocumentFile tree lookup and the content
     * resolver.
     */
    private Context            mContext             = null;
    SharedPreferences          mPreference         = null;
    private ActionBar          mActionBar           = null;

    /**
     * Read once in setupConfig and then used by setupTheme, so setupConfig has to run first.
     */
    private String             strThemeKey          = null;

    /**
     * Stays null until setupTheme has inflated the layout and setupSurfaceView runs; most handlers
     * below check for null before using it.
     */
    private PostDrawingSurfaceView mCanvasView               = null;


    @Override
    protected void onApplyThemeResource(final Resources.Theme theme, final int intResId, final boolean bolFirst) {
        super.onApplyThemeResource(theme, intResId, bolFirst);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        U.log(strClassName, "onCreate()", bolDebug);
        super.onCreate(savedInstanceState);
        mContext         = getApplicationContext();
        // setupConfig and setupTheme both read from this file, so it is opened before either of
        // them runs.
        mPreference      = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // 可変消費項目を設定する
        this.setupConfig();
        // テーマを設定する
        this.setupTheme();
        // アクションバーを設定する
        this.setupActionBar();
        // キャンバスビューを設定する
        this.setupSurfaceView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // メニューの作成
        this.setupMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        boolean bolBack = false;
        // An item with order 0 counts as the back/up press: it shows the close confirmation
        // instead of finishing, and it reports the event as handled without calling the
        // superclass.
        if (item.getOrder() == 0) {
            this.createCloseConfirm();
            bolBack = true;
        } else {
            switch (item.getItemId()) {
            case R.id.idMenuCommonHelp:
                // ヘルプ画面を表示
                this.createHelpIntent();
                break;
            case R.id.idPostDrawingMenuPalette:
                // パレットダイアログを表示
                this.createPaletteDialog();
                break;
            case R.id.idPostDrawingMenuUndo:
                 // アンドゥ
                if (mCanvasView != null) {
                    mCanvasView.undo();
                }
                break;
            case R.id.idPostDrawingMenuRedo:
                // リドゥ
                if (mCanvasView != null) {
                    mCanvasView.redo();
                }
                break;
            // Clear, and Save below, open their dialogs only when the canvas exists; otherwise the
            // press does nothing.
            case R.id.idPostDrawingMenuClear:
                // クリアダイアログを表示
                if (mCanvasView != null) this.createClearDialog();
                break;
            case R.id.idPostDrawingMenuSave:
                // セーブダイアログを表示
                if (mCanvasView != null) this.createSaveDialog();
                break;
            default:
                break;
            }
            // Every other item, including unknown ids, still goes to the superclass, and its
            // result is returned.
            bolBack = super.onOptionsItemSelected(item);
        }
        return bolBack;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent e) {
        // Only the release of the back key is intercepted; its press and all other keys go through
        // the default dispatch.
        switch (e.getAction()) {
        case KeyEvent.ACTION_UP:
            switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // 戻るを選択した場合
                this.createCloseConfirm();
                // Consuming the release stops the default back handling, which acts on key
                // release, from finishing the activity without confirmation.
                return true;
            default:
                return super.dispatchKeyEvent(e);
            }
        default:
            break;
        }
        return super.dispatchKeyEvent(e);
    }

    // ------------------------------------------------------------
    // プライベートメソッド
    // ------------------------------------------------------------

    /**
     * 可変消費項目を設定する
     */
    private void setupConfig() {
        // テーマを設定する
        strThemeKey = mPreference.getString("designTheme", "default");
    }

    /**
     * テーマを設定する
     */
    private void setupTheme() {
        Window window = getWindow();
        // ステータスバーの色を設定する
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar color only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so
        // the flag is added first.
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        // ナビゲーションバーの色を設定する
        // ナビゲーションバーの色を変更するかどうかのフラグ
        if (mPreference.getBoolean("designNavigationBar", false)) {
            // The navigation bar keeps its default color unless the designNavigationBar preference
            // is true.
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
        }

        // テーマデータの設定を行う
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
        // レイアウトの設定を行う
        setContentView(R.layout.activity_post_drawing);
        // ビューの背景色を設定
        LinearLayout ll = (LinearLayout)findViewById(R.id.idPostDrawingLinearLayoutRoot);
        // The root background always comes from the fixed "futaba" key, whatever theme key the
        // user picked.
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey("futaba"));
    }

    /**
     * アクションバーを設定する
     */
    private void setupActionBar() {
        // アクションバーの設定を行う
        mActionBar = getSupportActionBar();
        // アクションバーに戻るボタンを表示する
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        // アクションバーの高さを０にする
        mActionBar.setElevation(0f);
        // アクションバーのタイトルを設定する
        mActionBar.setTitle(getString(R.string.label_activity_post_drawing));
    }

    /**
     * キャンバスビューを設定する
     */
    private void setupSurfaceView() {
        // 外枠となるレイアウトを取得する
        LinearLayout ll = (LinearLayout)findViewById(R.id.idPostDrawingLinearLayoutRoot);

        // ステータスバーの高さを取得する
        int intStatusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name; if the lookup returns 0 the
        // height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            intStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // アクションバーの高さを取得する
        int intActionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize attribute and converts that complex dimension to
        // pixels for this display; if it can't be resolved the value stays 0.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            intActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // キャンバスの幅と高さを調整する
        int intDisplayWidth  = U.getDisplayWidthPx(PostDrawingActivity.this);
        int intDisplayHeight = U.getDisplayHeightPx(PostDrawingActivity.this);
        // The canvas takes 90% of the display width, and integer division truncates; a 1080 px
        // wide display gives 972 px.
        int intCanvasWidth   = intDisplayWidth * 9 / 10;
        // The height keeps a fixed 344:135 width-to-height ratio. Multiplying first keeps integer
        // division from losing the ratio: 972 * 135 = 131220, and 131220 / 344 truncates to 381
        // px.
        int intCanvasHeight  = intCanvasWidth * 135 / 344;
        // キャンバスを作成する
        mCanvasView = new PostDrawingSurfaceView(this);
        // キャンバスをレイアウトに追加する
        ll.addView(mCanvasView, new LinearLayout.LayoutParams(intCanvasWidth, intCanvasHeight));
    }

    /**
     * メニューを設定する
     * @param menu
     */
    private void setupMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.post_drawing_menu, menu);
    }

    /**
     * パレットダイアログを作成する
     */
    private void createPaletteDialog() {
        // The dialog receives the canvas's current brush set plus its main and sub brushes; this
        // path uses mCanvasView without a null check.
        DialogFragment dialog = new PostDrawingPalleteDialogFragment();
        // 色設定
        ((PostDrawingPalleteDialogFragment)dialog).setBrushSet(mCanvasView.getBrushSet(), mCanvasView.getBrushSetMain(), mCanvasView.getBrushSetSub());

        // ダイアログを表示する
        dialog.show(getFragmentManager(), PostDrawingPalleteDialogFragment.class.getSimpleName());
    }

    /**
     * キャンバスのブラシセットを更新する
     * @param brushSet
     */
    public void updateCanvasViewBrushSet(PostDrawingSurfaceView.BrushSet brushSet) {
        // ブラシセットを更新する
        if (mCanvasView != null) {
            // Public entry point that forwards a new brush set to the canvas; it is ignored when
            // no canvas has been created.
            mCanvasView.updateBrushSet(brushSet);
        }
    }

    /**
     * キャンバスのペイントを 更新する
     */
    public void updateCanvasViewPaint() {
        // ペイントを更新する
        if (mCanvasView != null) {
            // Asks the canvas to refresh its paint; it does nothing when no canvas exists.
            mCanvasView.updatePaint();
        }
    }

    /**
     * セーブダイアログを作成する
     */
    private void createSaveDialog() {
        DialogFragment dialog = new PostDrawingSaveDialogFragment();
        // ダイアログを表示する
        dialog.show(getFragmentManager(), PostDrawingSaveDialogFragment.class.getSimpleName());
    }

    /**
     * セーブダイアログ内の「決定」を選択するメソッド
     */
    public void onClickSaveExecute() {
        // 画像変換を行う
        this.convertPicture();
    }

    /**
     * ペイントキャンバス内の画像を保存する
     */
    private void convertPicture() {
        // Without storage permission only the permission dialog is shown, and nothing is written.
        boolean bolStoragePermission = U.hasStoragePermission(this);
        if (!bolStoragePermission) {
            // 権限がない場合
            U.createStoragePermissionDialog(this);
        } else {
            // 権限がある場合
            // ビットマップデータを取得する
            Bitmap   bitmap = mCanvasView.getBitmap();
            // A null bitmap stops with a toast and leaves the activity open.
            if (bitmap == null) {
                U.toast("ビットマップが空です", this);
                return;
            }

            // 保存ファイル名を作成する
            String strSaveFile  = "drawing_" + U.getCurrentDate("yyyyMMdd_HHmmss") + ".png";
            // 保存ディレクトリを取得する
            SharedPreferences preference = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            // The target is a document-tree URI string stored under commonDownLoadDirUri. The file
            // name is drawing_ plus the current time in yyyyMMdd_HHmmss form, with a .png
            // extension.
            String strSaveDir = preference.getString("commonDownLoadDirUri", "");
            // 保存ディレクトリを利用できるかチェック
            DocumentFile fileSaveDir = DocumentFile.fromTreeUri(mContext, Uri.parse(strSaveDir));
            // Stops with a toast before any file is created unless the tree is both readable and
            // writable.
            if (!fileSaveDir.canRead() || !fileSaveDir.canWrite()) {
                // 利用できない場合
                U.toast("保存先が利用できません", this);
                return;
            }
            // 保存を試行する
            OutputStream stream = null;
            DocumentFile fileSave;
            try {
                // 保存情報を作成する
                fileSave = fileSaveDir.createFile(U.getMimeType(strSaveFile), U.getStrictFileName(strSaveFile));
                // Both the MIME type and the final display name are derived by U from the
                // generated name, and the stream is opened on the new document's URI.
                stream = mContext.getContentResolver().openOutputStream(fileSave.getUri());
                // 保存する
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // 保存処理を確定する
                stream.flush();
                // PNG is lossless, so the quality value 100 has no effect; flush and close finish
                // the write before the URI is handed back.
                stream.close();
            } catch (FileNotFoundException  e) {
                // Any failure shows the exception message and returns before anything is recycled,
                // so the canvas stays usable and the activity stays open.
                U.toast(e.getMessage(), this);
                return;
            } catch (Exception e) {
                U.toast(e.getMessage(), this);
                return;
            }
            // ビットマップリソースを解放する
            bitmap.recycle();
            // Bitmaps are released only after a successful write; the canvas is recycled as well
            // because the activity finishes right after.
            if (mCanvasView != null) {
                mCanvasView.recycle();
            }
            // 保存したファイルのURIを呼び出し元に返す
            Intent intent = new Intent();
            // The caller gets the saved document's URI string under strPostDrawingFilePath,
            // together with the POST_DRAWING_COMPLETE result code.
            intent.putExtra("strPostDrawingFilePath", fileSave.getUri().toString());
            setResult(D.VAL.INTENT.RESULT_CODE.POST_DRAWING_COMPLETE, intent);
            // アクティビティを終了する
            finish();
        }
    }

    /**
     * クリアダイアログを作成する
     */
    private void createClearDialog() {
        DialogFragment dialog = new PostDrawingClearDialogFragment();
        // ダイアログを表示する
        dialog.show(getFragmentManager(), PostDrawingClearDialogFragment.class.getSimpleName());
    }

    /**
     * クリアダイアログ内で実行を選択した時のメソッド
     */
    public void onClickClearExecute() {
        // クリア実行する
        if (mCanvasView != null) {
            // Runs the clear only when a canvas exists.
            mCanvasView.clear();
        }
    }

    /**
     * 描画を終了するか確認する
     */
    private void createCloseConfirm() {
        DialogFragment dialog = new PostDrawingCloseDialogFragment();
        // ダイアログを表示する
        dialog.show(getFragmentManager(), PostDrawingCloseDialogFragment.class.getSimpleName());
    }

    /**
     * クローズダイアログ内の「終了」を選択するメソッド
     */
    public void onClickCloseExecute() {
        // ビットマップリソースを解放する
        if (mCanvasView != null) {
            // Releases the canvas's bitmap and finishes without setting a result, so nothing is
            // saved or returned on this path.
            mCanvasView.recycle();
        }
        // アクティビティを終了する
        finish();
    }

    /**
     * ヘルプ画面を表示する
     */
    public void createHelpIntent() {
        // インテント生成
        final Intent intent = new Intent(this, HelpActivity.class);
        // ヘルプ画面（別アクティビティ）を起動
        startActivity(intent);
    }
}
