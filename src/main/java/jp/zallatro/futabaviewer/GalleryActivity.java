/*
 * Hosts a GalleryFragment over a list of GalleryData passed in the starting intent, and links it
 * to the app's other screens. onCreate sets a default result code, reads privacy and theme
 * settings, builds the themed layout and action bar, adds the fragment, then shows the item count
 * as the action bar subtitle. Public methods open the viewer or settings for a result, open help,
 * toggle download mode, or hand a chosen item position back to the caller. Results coming back
 * either forward an attach selection to this activity's caller or make the fragment refresh.
 */
package jp.zallatro.futabaviewer;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import gallery.GalleryData;
import gallery.GalleryFragment;

import java.util.ArrayList;

import utility.D;
import utility.U;

public class GalleryActivity extends ActionBarActivity {

    /**
     * Begun and committed in setupFragment, the only place it is used.
     */
    private FragmentTransaction mFragmentTransaction;
    /**
     * Stays null if setupFragment found an existing fragment and finished instead;
     * switchDownloadMode checks for that.
     */
    private GalleryFragment mGalleryFragment;
    private boolean bolDebug = false;
    private String strClassName = GalleryActivity.class.getSimpleName();
    SharedPreferences mPreference;

    private ActionBar mActionBar;
    private String strThemeKey;
    /**
     * Starts off on every new instance and is flipped only by switchDownloadMode; it decides the
     * menu icon and the subtitle.
     */
    private boolean bolDownloadMode = false;
    private boolean bolPrivacy;
    /**
     * Set in onCreateOptionsMenu; switchDownloadMode dereferences it, so it must not run before
     * the menu has been created.
     */
    private Menu mMenu;
    /**
     * Starting position read from the intent, default 0, handed to the new fragment.
     */
    private int intRequestPosition;
    /**
     * List passed in as the "arrGalleryData" extra; its size feeds the subtitle and the whole list
     * is passed on to ViewerActivity.
     */
    public ArrayList<GalleryData> arrGalleryList;


    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst) {
        U.log(strClassName, "onApplyThemeResource()", bolDebug);
        super.onApplyThemeResource(theme, intResId, bolFirst);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        U.log(strClassName, "onCreate()", bolDebug);
        super.onCreate(savedInstanceState);
        // Default result, so a caller still receives GALLERY_ACTIVITY when the user simply leaves;
        // finishAndBackImgResponse replaces it.
        setResult(D.VAL.INTENT.RESULT_CODE.GALLERY_ACTIVITY);
        mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // setupConfig must come first because setupTheme reads strThemeKey and setupFragment reads
        // bolPrivacy.
        setupConfig();
        setupTheme();
        setupActionBar();
        setupFragment();
        // Needs both mActionBar and arrGalleryList, so it runs after setupActionBar and
        // setupFragment.
        updateActionBarTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onTitleChanged(CharSequence strTitle, int intColor) {
        super.onTitleChanged(strTitle, intColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public View onCreatePanelView(int intFeatureId) {
        return super.onCreatePanelView(intFeatureId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public CharSequence onCreateDescription() {
        return super.onCreateDescription();
    }

    @Override
    protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
        U.log(strClassName, "onActivityResult()", bolDebug);

        super.onActivityResult(intRequestCode, intResultCode, intent);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (intResultCode == D.VAL.INTENT.RESULT_CODE.THREAD_BACK_IMG_ATTACH_SELECTION) {
                finishAndBackImgResponse(bundle.getInt("intRequestPosition"));
            }
        }

        if (intResultCode == D.VAL.INTENT.RESULT_CODE.VIEWER_ACTIVITY
                || intResultCode == D.VAL.INTENT.RESULT_CODE.VIEWER_SETTING_COMPLETE
                || intResultCode == D.VAL.INTENT.RESULT_CODE.APP_SETTING_COMPLETE) {
            mGalleryFragment.refreshView();
        }

    }

    @Override
    public void onUserLeaveHint() {
        U.log(strClassName, "onUserLeaveHint()", bolDebug);
        super.onUserLeaveHint();
    }

    @Override
    public void onPause() {
        U.log(strClassName, "onPause()", bolDebug);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        U.log(strClassName, "onSaveInstanceState()", bolDebug);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        U.log(strClassName, "onStop()", bolDebug);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        U.log(strClassName, "onDestroy()", bolDebug);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        U.log(strClassName, "onLowMemory()", bolDebug);
        super.onLowMemory();
    }

    @Override
    public boolean onMenuOpened(int intFeatureId, Menu menu) {
        U.log(strClassName, "onMenuOpened()", bolDebug);
        return super.onMenuOpened(intFeatureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getOrder() == 0) finish();
        switch (item.getItemId()) {
            case R.id.idMenuCommonHelp:
                createHelpIntent();
                break;
            case R.id.idMenuCommonSetting:
                createAppSettingIntent();
                break;
            case R.id.idMenuGalleryDownloadMode:
                switchDownloadMode();
                break;
            case R.id.idMenuGallerySetting:
                createViewerSettingIntent();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreatePanelMenu(int intFeatureId, Menu menu) {
        U.log(strClassName, "onCreatePanelMenu()", bolDebug);
        return super.onCreatePanelMenu(intFeatureId, menu);
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        U.log(strClassName, "onCreateThumbnail()", bolDebug);
        return super.onCreateThumbnail(outBitmap, canvas);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        U.log(strClassName, "onOptionsMenuClosed()", bolDebug);
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        U.log(strClassName, "onPanelClosed()", bolDebug);
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int intFeatureId, View view, Menu menu) {
        U.log(strClassName, "onPreparePanel()", bolDebug);
        return super.onPreparePanel(intFeatureId, view, menu);
    }

    @Override
    public boolean onSearchRequested() {
        U.log(strClassName, "onSearchRequested()", bolDebug);
        return super.onSearchRequested();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onWindowFocusChanged(boolean bolHasFocus) {
        U.log(strClassName, "onWindowFocusChanged()", bolDebug);
        super.onWindowFocusChanged(bolHasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        U.log(strClassName, "onConfigurationChanged()", bolDebug);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps the menu for later icon changes, then inflates gallery_menu into it.
     */
    private void setupMenu(Menu menu) {

        mMenu = menu;
        getMenuInflater().inflate(R.menu.gallery_menu, mMenu);
    }

    /**
     * Privacy defaults to false and the theme key to "default" when unset.
     */
    private void setupConfig() {
        bolPrivacy = mPreference.getBoolean("commonPrivacy", false);
        strThemeKey = mPreference.getString("designTheme", "default");
    }

    /**
     * Same steps as the change-log screen's theme setup: system bar colours, with the navigation
     * bar only when enabled, then setTheme before setContentView so the inflated views use the
     * theme, then the themed background on the gallery's root layout.
     */
    private void setupTheme() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        if (mPreference.getBoolean("designNavigationBar", false))
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));

        setContentView(R.layout.activity_gallery);

        LinearLayout ll = (LinearLayout) findViewById(R.id.idGalleryLinearLayoutRoot);
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    }

    private void setupActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setElevation(0.0F);
    }

    /**
     * Reads the list and start position from the intent, then adds a GalleryFragment tagged with
     * its simple class name into the root layout.
     */
    @SuppressWarnings("unchecked")
    private void setupFragment() {

        arrGalleryList = (ArrayList<GalleryData>) getIntent().getSerializableExtra("arrGalleryData");
        intRequestPosition = getIntent().getIntExtra("intRequestPosition", 0);

        mFragmentTransaction = getFragmentManager().beginTransaction();

        // If a fragment with that tag is already in the fragment manager, as after the system
        // recreates the activity from saved state, no new one is added and the activity finishes.
        if (getFragmentManager().findFragmentByTag(GalleryFragment.class.getSimpleName()) == null) {
            mGalleryFragment = new GalleryFragment(arrGalleryList, intRequestPosition);
            mFragmentTransaction.add(R.id.idGalleryLinearLayoutRoot, mGalleryFragment, GalleryFragment.class.getSimpleName());
            mFragmentTransaction.commit();
            // Called on the instance right after commit, which queues the transaction rather than
            // running it at once.
            mGalleryFragment.setPrivacy(bolPrivacy);

        } else {
            finish();
        }
    }

    /**
     * Only logs.
     */
    public void onFragmentCreated() {
        U.log(strClassName, "onFragmentCreated()", bolDebug);
    }

    /**
     * Flips the mode, passes it to the fragment if one exists, swaps the menu icon and rewrites
     * the subtitle; turning it on shows the on icon and a fixed mode label, and turning it off
     * again shows the item count.
     */
    public void switchDownloadMode() {
        bolDownloadMode = !bolDownloadMode;
        if (mGalleryFragment != null) mGalleryFragment.setDownloadMode(bolDownloadMode);
        if (bolDownloadMode) {
            mMenu.findItem(R.id.idMenuGalleryDownloadMode).setIcon(R.drawable.menu_ico_gallery_download_mode_on);
        } else {
            mMenu.findItem(R.id.idMenuGalleryDownloadMode).setIcon(R.drawable.menu_ico_gallery_download_mode_off);
        }
        updateActionBarTitle();
    }

    /**
     * With 12 items and download mode off, the subtitle is the number 12 followed by a counter
     * suffix; with the mode on, a fixed label replaces the count.
     */
    private void updateActionBarTitle() {
        if (bolDownloadMode) {
            mActionBar.setSubtitle("保存モード");
        } else {
            mActionBar.setSubtitle(arrGalleryList.size() + "枚");
        }
    }

    /**
     * Passes the whole list and the chosen position; the result returns to onActivityResult under
     * request code FROM_GALLERY, where a VIEWER_ACTIVITY result code triggers a refresh.
     */
    public void createViewerIntent(int intGalleryPosition) {
        Intent intent = new Intent(this, ViewerActivity.class);
        intent.putExtra("arrGalleryData", arrGalleryList);
        intent.putExtra("intRequestPosition", intGalleryPosition);
        startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_GALLERY);
    }

    /**
     * Puts the position in a bundle under "intRequestPosition" and replaces the default result
     * with THREAD_BACK_IMG_ATTACH_SELECTION before finishing, so the caller can read which item
     * was chosen.
     */
    public void finishAndBackImgResponse(int intItemPosition) {
        Intent intennt = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("intRequestPosition", intItemPosition);
        intennt.putExtras(bundle);
        setResult(D.VAL.INTENT.RESULT_CODE.THREAD_BACK_IMG_ATTACH_SELECTION, intennt);
        finish();
    }

    /**
     * Started for a result so that a VIEWER_SETTING_COMPLETE code coming back makes
     * onActivityResult refresh the fragment.
     */
    public void createViewerSettingIntent() {
        Intent intent = new Intent(this, ViewerSettingActivity.class);
        startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_GALLERY);
    }

    /**
     * Tells the settings screen which activity opened it through "fromActivity"; an
     * APP_SETTING_COMPLETE code coming back refreshes the fragment.
     */
    public void createAppSettingIntent() {
        Intent intent = new Intent(this, AppSettingActivity.class);
        intent.putExtra("fromActivity", GalleryActivity.class.getSimpleName());
        startActivityForResult(intent, D.VAL.INTENT.REQUEST_CODE.FROM_GALLERY);
    }

    /**
     * Started without a result, so nothing here reacts when help closes.
     */
    public void createHelpIntent() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Prompts for a save location; the positive button opens app settings through
     * createAppSettingIntent, and the negative button has no listener, so it only dismisses the
     * dialog.
     */
    public void createRequireDownloadSettingDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("確認")
                .setMessage("保存先を設定してください")
                .setPositiveButton("設定する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createAppSettingIntent();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .create();
        dialog.show();
    }


}
