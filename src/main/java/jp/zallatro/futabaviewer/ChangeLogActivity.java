/*
 * Shows the bundled change-log HTML page in a WebView, styled by the theme key saved in the
 * "preferences" store. onCreate runs its setup steps in a fixed order: theme and layout first,
 * then the action bar and the WebView, which both rely on the inflated layout, and last it records
 * the running version name under "commonUsedVersion". Links tapped in the page never load inside
 * the WebView; they become intents for store pages or another activity. The options menu offers a
 * store link and help, and most lifecycle callbacks only log through U.log and defer to the
 * superclass.
 */
package jp.zallatro.futabaviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import utility.U;

public class ChangeLogActivity extends ActionBarActivity {
    /**
     * Passed as the last argument of every U.log call in this class, so this one flag governs all
     * of its logging.
     */
    private boolean bolDebug = false;
    private String strClassName = ChangeLogActivity.class.getSimpleName();
    /**
     * Opened in onCreate from the private "preferences" store; setupTheme reads the theme and
     * navigation bar settings from it.
     */
    SharedPreferences mPreference;

    /**
     * Theme key read in setupTheme, defaulting to "default"; through U it selects the status bar
     * colour, navigation bar colour, theme resource and background resource.
     */
    private String strThemeKey;
    private ActionBar mActionBar;

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int intResId, boolean bolFirst) {
        U.log(strClassName, "onApplyThemeResource()", bolDebug);
        super.onApplyThemeResource(theme, intResId, bolFirst);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        U.log(strClassName, "onCreate()", bolDebug);
        super.onCreate(savedInstanceState);
        // Must be loaded before setupTheme, which reads its settings.
        mPreference = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The order matters: setupTheme calls setContentView, and setupActionBar and setupWebView
        // look up the support action bar and views that only exist after that.
        setupTheme();
        setupActionBar();
        setupWebView();
        updateChangeLogFrag();
    }

    @Override
    public void onStart() {
        U.log(strClassName, "onStart()", bolDebug);
        super.onStart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        U.log(strClassName, "onRestoreInstanceState()", bolDebug);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        U.log(strClassName, "onPostCreate()", bolDebug);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onTitleChanged(CharSequence strTitle, int intColor) {
        U.log(strClassName, "onTitleChanged()", bolDebug);
        super.onTitleChanged(strTitle, intColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        U.log(strClassName, "onNewIntent()", bolDebug);
        super.onNewIntent(intent);
    }

    @Override
    public void onRestart() {
        U.log(strClassName, "onRestart()", bolDebug);
        super.onRestart();
    }

    @Override
    public void onResume() {
        U.log(strClassName, "onResume()", bolDebug);
        super.onResume();
    }

    @Override
    public void onPostResume() {
        U.log(strClassName, "onPostResume()", bolDebug);
        super.onPostResume();
    }

    @Override
    public View onCreatePanelView(int intFeatureId) {
        U.log(strClassName, "onCreatePanelView()", bolDebug);
        return super.onCreatePanelView(intFeatureId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        U.log(strClassName, "onCreateOptionsMenu()", bolDebug);
        getMenuInflater().inflate(R.menu.change_log_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        U.log(strClassName, "onPrepareOptionsMenu()", bolDebug);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public CharSequence onCreateDescription() {
        U.log(strClassName, "onCreateDescription()", bolDebug);
        return super.onCreateDescription();
    }

    @Override
    protected void onActivityResult(int intRequestCode, int intResultCode, Intent intent) {
        U.log(strClassName, "onActivityResult() intRequestCode = " + intRequestCode + " intResultCode = " + intResultCode, bolDebug);
        super.onActivityResult(intRequestCode, intResultCode, intent);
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
        U.log(strClassName, "onOptionsItemSelected() getItemId = " + item.getOrder() + " getItemId = " + item.getItemId(), bolDebug);
        if (item.getOrder() == 0) finish();
        switch (item.getItemId()) {
            case R.id.idMenuCommonStore:
                Uri uri = Uri.parse("market://details?id=jp.zallatro.futabaviewer");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.idMenuCommonHelp:
                Intent intentHelp = new Intent(this, HelpActivity.class);
                startActivity(intentHelp);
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
        super.onWindowFocusChanged(bolHasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        U.log(strClassName, "onConfigurationChanged()", bolDebug);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the theme key, then colours the system bars: FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
     * the window paint the status bar colour set next, and the navigation bar is coloured only
     * when "designNavigationBar" is true, which defaults to false.
     */
    private void setupTheme() {
        strThemeKey = mPreference.getString("designTheme", "default");
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(U.getStatusBarColorByThemeKey(strThemeKey));
        if(mPreference.getBoolean("designNavigationBar", false))
            window.setNavigationBarColor(U.getNavigationBarColorByThemeKey(strThemeKey));

        // setTheme runs before setContentView so the views inflated next pick up the chosen theme;
        // the layout used is the help screen's, whose root LinearLayout then gets the theme's
        // background resource.
        setTheme(U.getThemeRscIdByThemeKey(strThemeKey));
        setContentView(R.layout.activity_help);
        LinearLayout ll = (LinearLayout) findViewById(R.id.idHelpLinearLayoutRoot);
        ll.setBackgroundResource(U.getBackgroundColorRscIdByThemeKey(strThemeKey));
    }

    /**
     * Shows the up arrow and home icon, and an elevation of 0 removes the shadow under the bar.
     */
    private void setupActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setElevation(0.0F);
    }

    /**
     * Loads change_log.html from the app's assets into the layout's WebView at a fixed 100 percent
     * scale, with no wide viewport, overview mode or zoom controls.
     */
    private void setupWebView() {
        WebView webView = (WebView) findViewById(R.id.idHelpWebView);
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(true);
        webView.loadUrl("file:///android_asset/change_log.html");
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setBlockNetworkImage(false);
        settings.setBuiltInZoomControls(false);
        settings.setAppCacheEnabled(true);

        // Links in the change log open the store pages or the Twitter screen instead of loading in the WebView
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
                if (strUrl.indexOf("futabaviewer") != -1) {

                    Uri uri = Uri.parse("market://details?id=jp.zallatro.futabaviewer");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                } else if (strUrl.indexOf("futabawatcher") != -1) {

                    Uri uri = Uri.parse("market://details?id=jp.zallatro.futabawatcher");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                } else if (strUrl.indexOf("webstore") != -1) {

                    Uri uri = Uri.parse("https://chrome.google.com/webstore/detail/nhiegnhgjieegcgdkbneigigmpijbnhe");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                } else if (strUrl.indexOf("twitter") != -1) {
                    Intent intent = new Intent(ChangeLogActivity.this,TwitterActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });

        // Progress updates are received and ignored.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });
    }

    /**
     * Looks up this package's versionName; if the lookup throws, the stack trace is printed and
     * the version stays empty.
     */
    private void updateChangeLogFrag() {
        PackageManager packageManager = getPackageManager();
        String strCurrentVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            strCurrentVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only a non-empty version is written, under "commonUsedVersion" in the same "preferences"
        // store; commit writes it synchronously before returning.
        if (strCurrentVersion.length() > 0) {
            SharedPreferences.Editor editor = getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
            editor.putString("commonUsedVersion", strCurrentVersion);
            editor.commit();
        }
    }


}
