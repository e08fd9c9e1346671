/*
 * Drives the app's settings screens end to end under Robolectric, starting from the board list or
 * a catalog, opening the settings hub and stepping into each sub-screen. Each test first calls
 * Jobs.standIns, then uses the helpers at the bottom to find the shown PreferenceFragment, tap
 * rows by title, answer list and button dialogs, and feed picker results. The helper back closes a
 * screen and hands its result code to its opener by hand. The opener's reaction, such as a
 * restart, a changed list or database rows, is then asserted. The helpers idle the main looper
 * around each step so that posted work has run before anything is read.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.Jobs.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.util.ReflectionHelpers;

import common.AppBackgroundSettingFragment;
import common.AppDesignSettingCustomFontMenuDialogFragment;
import common.AppStorageSettingDownloadMenuDialogFragment;
import database.DatabaseQuery;
import stubserver.Store;
import thread.ThreadData;
import utility.U;

/**
 * Every test builds its activities through Robolectric under the app's own runner, and the helpers
 * below move between them explicitly instead of relying on a real back stack.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    /**
     * Board URL shared by the catalog helper, the stored thread tab and the thread cache row, so
     * that they all refer to the same board.
     */
    static final String BOARD = "http://may.2chan.net/b/";

    @Test
    public void hubReachesEveryScreenAndTellsTheBoardList() throws Exception {
        Jobs.standIns();
        MainActivity main = launch();
        AppSettingActivity hub = hub(main);
        String[][] rows = {
            {"カタログ", "CatalogSettingActivity"}, {"スレッド", "ThreadSettingActivity"}, {"画像ビューア", "ViewerSettingActivity"},
            {"デザイン", "AppDesignSettingActivity"}, {"操作", "AppControlSettingActivity"}, {"保存とキャッシュ", "AppStorageSettingActivity"},
            {"通信", "AppNetworkSettingActivity"}, {"バックグラウンド処理", "AppBackgroundSettingActivity"}, {"ライセンス", "LicenseActivity"}};
        // Each row pairs a hub title with the simple class name of the activity that tapping it
        // must start; after each screen, back returns to the hub before the next tap.
        for (String[] row : rows) {
            tap(settings(hub), row[0]);
            Activity screen = Jobs.next(hub);
            assertEquals(row[1], screen.getClass().getSimpleName());
            back(hub, screen);
        }
        back(main, hub);
        // The opener here is MainActivity, so even after visiting the catalog, thread and viewer
        // screens the hub still reports 601, and the board list is not finished or restarted.
        assertEquals(601, shadowOf(hub).getResultCode());
        assertFalse(main.isFinishing());
    }

    /** The hub hands a screen's change code back only to the screen that opened it; 601 otherwise. */
    @Test
    public void hubForwardsOnlyTheOpenersOwnChangeCode() throws Exception {
        Jobs.standIns();
        String[] openers = {"CatalogActivity", "ThreadTabActivity", "ViewerActivity", "MainActivity"};
        String[] screens = {"カタログ", "スレッド", "画像ビューア"};
        // Index o is shared by openers and screens: opener o owns screen o, and the last opener,
        // MainActivity, owns none of the three.
        for (int o = 0; o < openers.length; o++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppSettingActivity.class).putExtra("fromActivity", openers[o]);
            AppSettingActivity hub = Robolectric.buildActivity(AppSettingActivity.class, intent).setup().get();
            for (int s = 0; s < screens.length; s++) {
                // The opener's own screen is skipped here; visiting any other screen must leave
                // the code at 601.
                if (s == o) continue;
                tap(settings(hub), screens[s]);
                back(hub, Jobs.next(hub));
                assertEquals(openers[o] + " after " + screens[s], 601, shadowOf(hub).getResultCode());
            }
            // With o equal to 3 there is no own screen to visit, so the check ends after the three
            // 601 checks.
            if (o == 3) continue;
            tap(settings(hub), screens[o]);
            back(hub, Jobs.next(hub));
            // The expected code is 201 plus the index: CatalogActivity gives 201,
            // ThreadTabActivity 202 and ViewerActivity 203.
            assertEquals(openers[o], 201 + o, shadowOf(hub).getResultCode());
        }
    }

    @Test
    public void themeChangeRestartsTheScreenAndTheBoardListInIt() throws Exception {
        Jobs.standIns();
        MainActivity main = launch();
        AppSettingActivity hub = hub(main);
        tap(settings(hub), "デザイン");
        AppDesignSettingActivity design = Jobs.next(hub);
        // Choosing a new theme finishes the design screen, so the next activity it starts is the
        // restarted copy, which must carry the new theme.
        choose(settings(design), "テーマ", "black");
        assertTrue(design.isFinishing());
        design = Jobs.next(design);
        assertEquals(U.getThemeRscIdByThemeKey("black"), design.getThemeResId());
        assertEquals("ブラック", settings(design).findPreference("designTheme").getSummary());
        // Tapping the checkbox restarts the screen once more, so design is fetched again before
        // its navigation bar colour is read.
        tap(settings(design), "ナビゲーションバーをテーマの色にする");
        design = Jobs.next(design);
        assertEquals(U.getNavigationBarColorByThemeKey("black"), design.getWindow().getNavigationBarColor());
        back(hub, design);
        back(main, hub);
        // Back on the board list after a theme change, MainActivity finishes and starts itself
        // anew, and the hub opened from the new one also uses the black theme.
        assertTrue(main.isFinishing());
        MainActivity restarted = Jobs.next(main);
        assertEquals(U.getThemeRscIdByThemeKey("black"), restarted.getThemeResId());
        assertEquals(U.getStatusBarColorByThemeKey("black"), restarted.getWindow().getStatusBarColor());
        assertEquals(U.getThemeRscIdByThemeKey("black"), hub(restarted).getThemeResId());
    }

    @Test
    public void customFontIsCopiedUsedByTheListsAndReset() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("虹裏", BOARD);
        MainActivity main = launch();
        AppSettingActivity hub = hub(main);
        tap(settings(hub), "デザイン");
        AppDesignSettingActivity design = Jobs.next(hub);
        Context app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "Mine.ttf");
        // Five bytes are enough for the copy check: the stored font.ttf must be exactly 5 bytes
        // long, matching what was written here.
        Files.write(picked.toPath(), new byte[]{0, 1, 0, 0, 9});
        tap(settings(design), "カスタムフォント");
        // The positive button of the font menu dialog starts a picker, which pick then answers
        // with a content Uri for the written file.
        button(design, AppDesignSettingCustomFontMenuDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        pick(design, FileProvider.getUriForFile(app, "jp.zallatro.futabaviewer.provider", picked));
        File font = new File(app.getFilesDir(), "font.ttf");
        assertEquals(5, font.length());
        assertEquals("Mine.ttf", settings(design).findPreference("dummyCustomFont").getSummary());
        MainActivity next = launch();
        // A freshly launched board list renders row 0 so that the typeface on its name view can be
        // checked.
        TextView name = (TextView) ((ListView) next.findViewById(android.R.id.list)).getAdapter().getView(0, null, null)
                .findViewById(R.id.idBoardListViewName);
        assertEquals("font.ttf", ((ShadowTypeface) Shadow.extract(name.getTypeface())).getFontDescription().getFamilyName());
        tap(settings(design), "カスタムフォント");
        // The neutral button resets the font: the copied file is deleted and the summary returns
        // to the default text.
        button(design, AppDesignSettingCustomFontMenuDialogFragment.class, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(font.exists());
        assertEquals("デフォルト", settings(design).findPreference("dummyCustomFont").getSummary());
    }

    @Test
    public void catalogFollowsTheLongTapChosenInControl() throws Exception {
        Store store = Jobs.standIns();
        CatalogActivity catalog = catalog(store);
        // Opens the hub from the catalog's own menu so that the catalog is the screen that
        // receives the hub's result.
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.idMenuCommonSetting));
        AppSettingActivity hub = Jobs.next(catalog);
        tap(settings(hub), "操作");
        AppControlSettingActivity control = Jobs.next(hub);
        choose(settings(control), "カタログ：長押し", "ng");
        assertEquals("NGスレッドに登録", settings(control).findPreference("controlCatalogLongTap").getSummary());
        back(hub, control);
        back(catalog, hub);
        GridView grid = find(catalog.getWindow().getDecorView(), GridView.class);
        // A long click on grid item 0, the thread posted by the catalog helper, must now follow
        // the chosen action and add one entry to the board's refuse list.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        DatabaseQuery db = new DatabaseQuery(catalog);
        assertEquals(1, db.getCatalogRefuseListByBoardKey(db.getBoardDataByUrl(BOARD).strKey).size());
        db.close();
    }

    @Test
    public void usuallyWarnsAndTheBoardListThenChecksItsTabs() throws Exception {
        Jobs.standIns();
        // A tab for this board is stored as active before the app starts, so that the background
        // check has a row to update.
        ThreadData tab = new ThreadData();
        tab.init();
        tab.strUrl = BOARD + "res/404.htm";
        tab.intActive = 1;
        DatabaseQuery db = new DatabaseQuery(RuntimeEnvironment.getApplication());
        db.insertOrUpdateThreadTab(tab);
        db.close();
        MainActivity main = launch();
        AppSettingActivity hub = hub(main);
        tap(settings(hub), "バックグラウンド処理");
        AppBackgroundSettingActivity background = Jobs.next(hub);
        choose(settings(background), "タブのスレッドの存在確認", "usually");
        // Choosing the always-check value shows a warning dialog fragment, found by the tag equal
        // to its class's simple name.
        DialogFragment warning = (DialogFragment) background.getFragmentManager()
                .findFragmentByTag(AppBackgroundSettingFragment.ThreadExistCheckAlertDialogFragment.class.getSimpleName());
        assertNotNull(warning);
        assertEquals(background.getString(R.string.preference_background_thread_exist_check_alert),
                shadowOf((AlertDialog) warning.getDialog()).getMessage().toString());
        assertEquals("常に確認する", settings(background).findPreference("backgroundThreadExistCheck").getSummary());
        back(hub, background);
        back(main, hub);
        // The check runs after returning to the board list and completes later, so the test polls,
        // opening and closing a fresh query each time, until the tab's intActive flag drops to 0.
        Jobs.waitUntil(() -> {
            DatabaseQuery query = new DatabaseQuery(RuntimeEnvironment.getApplication());
            int active = query.getThreadTabByUrl(tab.strUrl).intActive;
            query.close();
            return active == 0;
        });
    }

    @Test
    public void networkShowsTheStoredStatusAndTheCatalogFollowsTheBypass() throws Exception {
        Store store = Jobs.standIns();
        DatabaseQuery db = new DatabaseQuery(RuntimeEnvironment.getApplication());
        // The catalog toolbar's bypass entry is stored as active before the catalog opens, so that
        // its toolbar icon can be checked after the setting changes.
        db.updateCatalogToolbarActive("bypass", true);
        db.close();
        CatalogActivity catalog = catalog(store);
        SharedPreferences prefs = catalog.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Jobs.waitUntil(() -> prefs.getString("networkCacheServerCheckDate", "").length() > 0);
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.idMenuCommonSetting));
        AppSettingActivity hub = Jobs.next(catalog);
        tap(settings(hub), "通信");
        AppNetworkSettingActivity network = Jobs.next(hub);
        PreferenceFragment fragment = settings(network);
        assertEquals("利用可能", fragment.findPreference("networkCacheServerStatus").getSummary());
        assertEquals("1スレッドを保存しています", fragment.findPreference("networkCacheServerStatusMessage").getSummary());
        assertEquals(prefs.getString("networkCacheServerCheckDate", ""), fragment.findPreference("networkCacheServerStatusCheckDate").getSummary());
        tap(fragment, "通信軽量化");
        // Tapping the bypass row toggles its checkbox to checked, and the catalog's toolbar button
        // must then show the bypass-on drawable.
        assertTrue(((CheckBoxPreference) fragment.findPreference("networkCacheServerBypass")).isChecked());
        back(hub, network);
        back(catalog, hub);
        ImageButton bypass = (ImageButton) catalog.findViewById(R.drawable.menu_ico_catalog_toolbar_server_bypass_on);
        assertEquals(R.drawable.menu_ico_catalog_toolbar_server_bypass_on, shadowOf(bypass.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void storageKeepsTheFolderShowsAndClearsCachesAndSetsLimits() throws Exception {
        Jobs.standIns();
        Context app = RuntimeEnvironment.getApplication();
        File picasso = new File(app.getCacheDir(), "picasso-cache");
        picasso.mkdirs();
        // Fixture sizes chosen for exact summaries: 1024*1024 bytes shows as 1.00MB, and 512*1024
        // as 0.50MB.
        Files.write(new File(picasso, "a").toPath(), new byte[1024 * 1024]);
        Files.write(new File(app.getFilesDir(), "drawing_1.png").toPath(), new byte[512 * 1024]);
        DatabaseQuery db = new DatabaseQuery(app);
        // A char array of 2*1024*1024 zeros turned into 'x' gives a 2,097,152-character body,
        // which the thread cache row reports as 2.00MB.
        db.insertThreadCache(1, BOARD + "res/1.htm", 0, new String(new char[2 * 1024 * 1024]).replace('\0', 'x'));
        db.close();
        MainActivity main = launch();
        AppSettingActivity hub = hub(main);
        tap(settings(hub), "保存とキャッシュ");
        AppStorageSettingActivity storage = Jobs.next(hub);
        PreferenceFragment fragment = settings(storage);
        // The usage summaries fill in after the screen appears, so the test waits until the
        // attach-file row has its text before comparing all three sums.
        Jobs.waitUntil(() -> String.valueOf(fragment.findPreference("dummyAttachFileClear").getSummary()).startsWith("現在"));
        assertEquals("現在の使用量:1.00MB", fragment.findPreference("dummyImageCacheClear").getSummary());
        assertEquals("現在の使用量:2.00MB", fragment.findPreference("dummyThreadCacheClear").getSummary());
        assertEquals("現在の使用量:0.50MB", fragment.findPreference("dummyAttachFileClear").getSummary());

        File folder = Files.createTempDirectory("downloads").toFile();
        tap(fragment, "保存フォルダ");
        button(storage, AppStorageSettingDownloadMenuDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        // A file Uri for a temp folder answers the folder picker; both the stored preference and
        // the row summary are then checked.
        pick(storage, Uri.fromFile(folder));
        SharedPreferences prefs = storage.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertEquals(Uri.fromFile(folder).toString(), prefs.getString("commonDownLoadDirUri", ""));
        assertEquals(folder.getName(), fragment.findPreference("dummyDownloadDir").getSummary());
        tap(fragment, "保存フォルダ");
        button(storage, AppStorageSettingDownloadMenuDialogFragment.class, AlertDialog.BUTTON_NEUTRAL);
        // The default "x" separates a key stored as empty after the neutral reset from a key that
        // is missing.
        assertEquals("", prefs.getString("commonDownLoadDirUri", "x"));

        String[][] clears = {{"画像キャッシュを削除", "dummyImageCacheClear"}, {"スレッドキャッシュを削除", "dummyThreadCacheClear"},
            {"お絵かき・圧縮画像を削除", "dummyAttachFileClear"}};
        for (String[] clear : clears) {
            tap(fragment, clear[0]);
            // Each clear row shows a progress dialog; it is kept in a local so the wait can poll
            // that very dialog until it is dismissed, and only then is the summary read.
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(clear[0], waiting instanceof ProgressDialog);
            Jobs.waitUntil(() -> !waiting.isShowing());
            assertEquals("現在の使用量:0.00MB", fragment.findPreference(clear[1]).getSummary());
        }
        assertFalse(new File(picasso, "a").exists());
        assertFalse(new File(app.getFilesDir(), "drawing_1.png").exists());
        db = new DatabaseQuery(app);
        // A delta of zero demands an exactly empty thread cache after clearing.
        assertEquals(0f, db.getThreadCacheSize(), 0f);
        db.close();

        // List rows are set through their dialogs; the image limit is checked through its summary,
        // the thread limit through the stored string.
        choose(fragment, "画像キャッシュの上限（MB）", "256");
        assertEquals("256MB", fragment.findPreference("commonImageCache").getSummary());
        choose(fragment, "スレッドキャッシュの上限（MB）", "64");
        assertEquals("64", prefs.getString("commonThreadCache", ""));
    }

    @Test
    public void versionHelpChangeLogLicencesAndLinks() throws Exception {
        Jobs.standIns();
        AppSettingActivity hub = hub(launch());
        PreferenceFragment fragment = settings(hub);
        assertEquals("1.0 Database v18", fragment.findPreference("commonAppVersion").getSummary());
        tap(fragment, "バージョン");
        assertFalse(dialogMessage().isEmpty());

        tap(fragment, "ライセンス");
        LicenseActivity licences = Jobs.next(hub);
        ListView list = find(licences.getWindow().getDecorView(), ListView.class);
        // The licence list must have nine entries; entry 2 is rendered and its text must begin
        // with the Picasso notice.
        assertEquals(9, list.getAdapter().getCount());
        TextView picasso = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.idLicenseListViewItemText);
        assertTrue(picasso.getText().toString().startsWith("Picasso\nCopyright 2013 Square"));

        Menu menu = new RoboMenu(hub);
        hub.onCreateOptionsMenu(menu);
        hub.onOptionsItemSelected(menu.findItem(R.id.idMenuCommonStore));
        // The store menu item starts a market URI for the app's own package.
        assertEquals("market://details?id=jp.zallatro.futabaviewer", shadowOf(hub).getNextStartedActivity().getDataString());
        hub.onOptionsItemSelected(menu.findItem(R.id.idMenuCommonHelp));
        HelpActivity help = Jobs.next(hub);
        WebView page = (WebView) help.findViewById(R.id.idHelpWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>板一覧</h2>"));
        hub.onOptionsItemSelected(menu.findItem(R.id.idMenuCommonChangeLog));
        ChangeLogActivity log = Jobs.next(hub);
        page = (WebView) log.findViewById(R.id.idHelpWebView);
        assertEquals("file:///android_asset/change_log.html", shadowOf(page).getLastLoadedUrl());
        // Opening the change log also records the current version as the used version.
        assertEquals("1.0", log.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("commonUsedVersion", ""));
        String[][] links = {{"futabaviewer", "market://details?id=jp.zallatro.futabaviewer"},
            {"futabawatcher", "market://details?id=jp.zallatro.futabawatcher"}};
        for (String[] link : links) {
            // Asset-path links are routed through the page's WebViewClient; each must start a
            // market URI for the matching package.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/" + link[0]);
            assertEquals(link[1], shadowOf(log).getNextStartedActivity().getDataString());
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/twitter");
        TwitterActivity twitter = Jobs.next(log);
        // The twitter link starts TwitterActivity, which finishes itself after starting an
        // ACTION_VIEW intent, while the hub stays alive.
        assertTrue(twitter.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(twitter).getNextStartedActivity().getAction());
        assertFalse(hub.isFinishing());
    }

    /* ---- helpers ---- */

    static MainActivity launch() {
        // Builds MainActivity with the package's launcher intent, as a home-screen start would,
        // and setup runs it through create, start and resume.
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs posted main-thread work so the board list is filled before the caller reads it.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The settings hub, opened from the board list's menu. */
    static AppSettingActivity hub(MainActivity main) throws Exception {
        // A menu item built only from its id is enough, since the activity dispatches on the item
        // id.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.idMenuCommonSetting));
        return Jobs.next(main);
    }

    /** A board with one thread on the stand-in, registered in the app and opened from the board list. */
    static CatalogActivity catalog(Store store) throws Exception {
        store.post(store.addBoard(BOARD, "虹裏", 1000), 0, "", "", "題", "スレ本文", "pw", null, null);
        Jobs.appBoard("虹裏", BOARD);
        MainActivity main = launch();
        ListView boards = (ListView) main.findViewById(android.R.id.list);
        // Clicks board list row 0 with a null view; position and id are both 0.
        boards.performItemClick(null, 0, 0);
        CatalogActivity catalog = Jobs.next(main);
        // The catalog loads after the activity starts, so the helper waits until the grid has an
        // adapter with at least one item.
        Jobs.waitUntil(() -> {
            GridView grid = find(catalog.getWindow().getDecorView(), GridView.class);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
        });
        return catalog;
    }

    /** The preference fragment an activity shows. */
    static PreferenceFragment settings(Activity activity) {
        // Idling first lets pending fragment transactions commit, or the fragment list could still
        // be empty.
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // The first PreferenceFragment found wins; an activity with none fails the test with
            // an AssertionError.
            if (fragment instanceof PreferenceFragment) return (PreferenceFragment) fragment;
        }
        throw new AssertionError("no settings list");
    }

    /** Taps the row with the given title. */
    static void tap(PreferenceFragment fragment, String title) {
        // The view must exist before the list is read; the second idle runs whatever the click
        // handler posted, such as opening a dialog or starting an activity.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        int i = position(list.getAdapter(), title);
        // Position and id are both the row index, and the null view is allowed because only the
        // position is used to find the preference.
        list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the Preference object itself through the screen's root adapter, whose positions match
     * the list shown by tap.
     */
    static Preference row(PreferenceFragment fragment, String title) {
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        return (Preference) adapter.getItem(position(adapter, title));
    }

    /**
     * Scans items in order, skipping non-Preference items; the first title match wins, so
     * duplicate titles resolve to the earliest row, and a missing title fails with AssertionError.
     */
    static int position(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // String.valueOf turns a null title into "null" rather than throwing.
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps a list row and picks the entry with the given value in its dialog. */
    static void choose(PreferenceFragment fragment, String title, String value) {
        // Tapping a ListPreference opens its choice dialog, which becomes the latest dialog; the
        // entry index comes from the preference's value array, not from the shown text.
        tap(fragment, title);
        ListPreference pref = (ListPreference) row(fragment, title);
        int index = pref.findIndexOfValue(value);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of a shown dialog fragment. */
    static void button(Activity activity, Class<? extends DialogFragment> type, int which) {
        ShadowLooper.idleMainLooper();
        // The dialog fragment must have been shown with its class's simple name as tag, or the
        // lookup fails.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the picker the activity started last with the chosen Uri. */
    static void pick(Activity activity, Uri uri) {
        // Takes the intent of the last startActivityForResult and answers it with RESULT_OK and
        // the Uri as data, so the activity handles it like a real picker reply.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /** Closes a screen, hands its result to the screen that opened it and resumes that one. */
    static void back(Activity opener, Activity screen) {
        // Finishing first fixes the screen's result; that code and intent are then delivered to
        // the opener matched by the screen's own intent.
        screen.finish();
        shadowOf(opener).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // onResume is called by reflection after the result is delivered, so the opener sees the
        // result before it resumes, as on a device.
        ReflectionHelpers.callInstanceMethod(opener, "onResume");
        ShadowLooper.idleMainLooper();
    }

    static String dialogMessage() {
        // Reads the text of the latest dialog; it must be an AlertDialog or the cast fails.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

}
