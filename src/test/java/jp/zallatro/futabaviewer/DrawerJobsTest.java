/*
 * Robolectric tests for the drawer beside the board list: its tab, history and watcher panels, the
 * update check button, the background timer's checks, the cache-cleaning services and the settings
 * and help screens. Each test first prepares the app's database, preferences or the watcher app's
 * content provider, then starts MainActivity with start(), opens the drawer with openDrawer and
 * presses toolbar buttons through panel. Lists are read from their visible child rows through
 * titles and text, and frame() advances the main looper and draws the window so that timed and
 * draw-driven work settles. Every screen started through start() or open() is recorded and
 * destroyed in tearDown.
 */
package jp.zallatro.futabaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import background.BackgroundTimerTask;
import board.BoardData;
import common.WaitingDialogFragment;
import database.DatabaseQuery;
import drawer.DrawerTabContextDialogFragment;
import stubserver.Store;
import thread.ThreadData;
import utility.U;

/** The drawer beside the board list: tabs, history and watcher panels, the update check and settings. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DrawerJobsTest {

    /**
     * Content URI of the watcher app's crawl log; watched() inserts rows here and the watcher test
     * queries it to check deletes.
     */
    private static final Uri WATCHER = Uri.parse("content://jp.zallatro.futabawatcher.provider/crawl");

    /**
     * The board list under test; start() replaces it, so a test that restarts must destroy the old
     * one first.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Screens opened from intents during a test, destroyed in tearDown before the board list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        // Runs pause, stop and destroy in the order the system uses, so no screen from one test is
        // left running into the next.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the screen that the intent names, as the system would, and closes it after the test. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component name, so the screen is built from
        // exactly what the board list asked to start.
        ActivityController<T> screen = Robolectric.buildActivity(
            (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        opened.add(screen);
        Jobs.waitUntil(() -> true);
        return screen.get();
    }

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Jobs.waitUntil(() -> true);
        return controller.get();
    }

    private static void openDrawer(MainActivity activity) throws Exception {
        // Pressing home opens the drawer; the loop allows up to 20 frames of 50 ms, about one
        // second, for it to open.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.idMainDrawerLayoutRoot);
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(Gravity.LEFT); i++) frame(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    /**
     * Opens a thread from each of the three panels and checks the intent that each one starts.
     */
    @Test
    public void opensAThreadFromEachPanel() throws Exception {
        Store store = Jobs.standIns();
        Store.Board board = store.addBoard("http://may.2chan.net/b/", "二次元裏", 10000);
        for (String strTitle : new String[] {"タブのスレ", "履歴のスレ", "巡回のスレ"}) {
            // Posted in this order, the three threads become res/1, res/2 and res/3, which the
            // tab, history and watcher rows below point to.
            store.post(board, 0, "", "", "", strTitle, "", null, null);
        }
        String strKey = Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        tab(strKey, "http://may.2chan.net/b/res/1.htm", "タブのスレ", 1000);
        history(strKey, "http://may.2chan.net/b/res/2.htm", "履歴のスレ", 1000);
        watcherApp();
        watched("w3", "http://may.2chan.net/b/res/3.htm", "巡回のスレ", 3000);
        MainActivity activity = start();

        openDrawer(activity);
        assertTrue(Jobs.shown(activity).contains("閲覧中のスレッド\nタブのスレ\n"));
        // Only the tab's intent is started as a screen, and it must show the first post, "No.1",
        // once loaded.
        ThreadTabActivity thread = open(openFromDrawer(activity, R.id.idDrawerTabFragmentListView, "タブのスレ", "http://may.2chan.net/b/res/1.htm"));
        Jobs.waitUntil(() -> Jobs.shown(thread).contains("No.1"));

        openDrawer(activity);
        panel(activity, 1);
        assertTrue(Jobs.shown(activity).contains("履歴\n"));
        openFromDrawer(activity, R.id.idDrawerHistoryFragmentListView, "履歴のスレ", "http://may.2chan.net/b/res/2.htm");

        openDrawer(activity);
        panel(activity, 2);
        assertTrue(Jobs.shown(activity).contains("巡回結果\n"));
        // A watcher row carries no board key, so the key asserted below must come from matching
        // the row's URL to the registered board.
        Intent intent = openFromDrawer(activity, R.id.idDrawerWatcherFragmentListView, "巡回のスレ", "http://may.2chan.net/b/res/3.htm");
        assertEquals(strKey, intent.getStringExtra("strBoardKey"));
        assertEquals("巡回のスレ", intent.getStringExtra("strThreadTitle"));
        // The row stores strThreadRes as the string "5", but the intent carries it as an int, so
        // it is read with getIntExtra.
        assertEquals(5, intent.getIntExtra("strThreadRes", 0));
    }

    /**
     * Runs each tab-menu item on seven tabs, with and without the protect box ticked, and checks
     * which rows remain.
     */
    @Test
    public void tabMenuFavouritesAndDeletesKeepingProtectedFavourites() throws Exception {
        Jobs.standIns();
        String strKey = Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        // Tabs T1 to T7 are updated at 1000·i, and the list shows them newest first, T7 at the
        // top.
        for (int i = 1; i <= 7; i++) tab(strKey, "http://may.2chan.net/b/res/" + i + ".htm", "T" + i, 1000 * i);
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        // T3 is made inactive; item 4 later removes it and only it.
        dbQuery.updateThreadTabActiveOffByUrl("http://may.2chan.net/b/res/3.htm");
        dbQuery.close();
        MainActivity activity = start();
        openDrawer(activity);
        ListView list = (ListView) activity.findViewById(R.id.idDrawerTabFragmentListView);
        assertEquals("T7 T6 T5 T4 T3 T2 T1", titles(list));
        // A swipe on the top row deletes T7.
        swipe(list, 0);
        assertEquals("T6 T5 T4 T3 T2 T1", titles(list));

        // Item 0 on T1 keeps every row and sets T1's title, the sixth child, to the colour
        // asserted.
        tabMenu(activity, list, "T1", false, 0);
        assertEquals(0xFF00897B, ((TextView) list.getChildAt(5).findViewById(R.id.idDrawerTabListViewItemTitle)).getCurrentTextColor());
        // With protect ticked, item 2 on T3 deletes the rows below it except T1, so only T2 goes.
        tabMenu(activity, list, "T3", true, 2);
        assertEquals("T6 T5 T4 T3 T1", titles(list));
        tabMenu(activity, list, "T6", false, 4);
        assertEquals("T6 T5 T4 T1", titles(list));
        // Item 3 on T5 with protect deletes every other row except T1: T6 and T4 go.
        tabMenu(activity, list, "T5", true, 3);
        assertEquals("T5 T1", titles(list));
        // Item 1 deletes the pressed row, but with protect ticked T1 stays; without it, T5 goes.
        tabMenu(activity, list, "T1", true, 1);
        assertEquals("T5 T1", titles(list));
        tabMenu(activity, list, "T5", false, 1);
        assertEquals("T1", titles(list));
        // Item 5 deletes every row, but with protect ticked T1 stays; without it, the list ends
        // empty.
        tabMenu(activity, list, "T1", true, 5);
        assertEquals("T1", titles(list));
        tabMenu(activity, list, "T1", false, 5);
        assertEquals("", titles(list));
    }

    @Test
    public void historyRowsAreDeletedOneByOneBySwipeAndAll() throws Exception {
        Jobs.standIns();
        String strKey = Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        for (int i = 1; i <= 4; i++) history(strKey, "http://may.2chan.net/b/res/" + i + ".htm", "H" + i, 1000 * i);
        MainActivity activity = start();
        openDrawer(activity);
        panel(activity, 1);
        ListView list = (ListView) activity.findViewById(R.id.idDrawerHistoryFragmentListView);
        assertEquals("H4 H3 H2 H1", titles(list));
        // Item 0 of the row menu deletes only the pressed row.
        BoardJobsTest.longPress(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        frame(activity);
        assertEquals("H3 H2 H1", titles(list));
        swipe(list, 0);
        assertEquals("H2 H1", titles(list));
        BoardJobsTest.longPress(list, 1);
        // Item 1 deletes every history row, whichever row was pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        frame(activity);
        assertEquals("", titles(list));
    }

    /**
     * Reads the watcher app's log into the third panel and deletes from it by menu, by swipe and
     * all at once.
     */
    @Test
    public void watcherPanelReadsAndDeletesTheWatcherAppsLog() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        watched("w1", "http://may.2chan.net/b/res/1.htm", "W1", 1000);
        watched("w2", "http://zip.2chan.net/12/res/2.htm", "W2", 2000);
        watched("w3", "http://may.2chan.net/b/res/3.htm", "W3", 3000);
        watched("w4", "http://may.2chan.net/b/res/4.htm", "W4", 4000);
        MainActivity activity = start();
        openDrawer(activity);
        panel(activity, 2);
        ListView list = (ListView) activity.findViewById(R.id.idDrawerWatcherFragmentListView);
        // Without the package installed, the panel shows the not-installed label and no rows, even
        // though rows exist in the log.
        assertTrue(Jobs.shown(activity).contains("にじろぐ(仮) 未インストール\n"));
        assertEquals(0, list.getCount());

        watcherApp();
        // The panel is pressed again after the install and its list is looked up again, and the
        // rows then appear newest first by datInsert.
        panel(activity, 2);
        ListView rows = (ListView) activity.findViewById(R.id.idDrawerWatcherFragmentListView);
        assertEquals("W4 W3 W2 W1", titles(rows));
        // a thread of a board the app does not know is not opened
        BoardJobsTest.tap(rows, 2);
        // W2's URL belongs to a board never registered with appBoard, so the tap only shows a
        // toast.
        assertEquals("板が未登録のスレッドです", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        BoardJobsTest.longPress(rows, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        frame(activity);
        assertEquals("W3 W2 W1", titles(rows));
        swipe(rows, 1);
        assertEquals("W3 W1", titles(rows));
        BoardJobsTest.longPress(rows, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        frame(activity);
        assertEquals("", titles(rows));
        // Deleting all rows from the panel also empties the watcher app's provider.
        assertEquals(0, getApplication().getContentResolver().query(WATCHER, null, null, null, null).getCount());
    }

    /**
     * The check button compares the tabs with the board's catalog, marks each row, and refuses a
     * second press straight after.
     */
    @Test
    public void checkButtonUpdatesTheTabsFromTheCatalogAndRefusesWithinAMinute() throws Exception {
        Store store = Jobs.standIns();
        Store.Board board = store.addBoard("http://may.2chan.net/b/", "二次元裏", 100);
        store.post(board, 0, "", "", "", "古いスレ", "", null, null);
        // Threads 2 to 89 fill the catalog between the oldest thread and the growing one, with the
        // board and the app both limited to 100.
        for (int i = 2; i < 90; i++) store.post(board, 0, "", "", "", "スレ" + i, "", null, null);
        Store.Post op = store.post(board, 0, "", "", "", "伸びるスレ", "", null, null);
        // Three replies against the tab's one recorded reply (intRes 1) give the "+2" asserted
        // below.
        for (int i = 0; i < 3; i++) store.post(board, op.no, "", "", "", "レス" + i, "", null, null);
        store.post(board, 0, "", "", "", "新しいスレ", "", null, null);
        String strKey = Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        BoardData boardData = dbQuery.getBoardDataByKey(strKey);
        boardData.intLimit = 100;
        dbQuery.updateBoardDataLimit(boardData);
        dbQuery.close();
        int intNow = (int) (System.currentTimeMillis() / 1000);
        tab(strKey, "http://may.2chan.net/b/res/1.htm", "古いスレ", intNow);
        tab(strKey, "http://may.2chan.net/b/res/" + op.no + ".htm", "伸びるスレ", intNow - 10);
        // res/999 was never posted, so this tab's thread does not exist on the board.
        tab(strKey, "http://may.2chan.net/b/res/999.htm", "消えたスレ", intNow - 3600);
        MainActivity activity = start();
        openDrawer(activity);
        panel(activity, 3);
        Jobs.waitUntil(() -> "更新がありました".equals(ShadowToast.getTextOfLatestToast()));
        frame(activity);
        ListView list = (ListView) activity.findViewById(R.id.idDrawerTabFragmentListView);
        // Rows are ordered by update time, newest first: now, now − 10 and now − 3600.
        assertEquals("古いスレ 伸びるスレ 消えたスレ", titles(list));
        assertEquals("落", text(list, 0, R.id.idDrawerTabListViewItemOld));
        assertEquals("", text(list, 0, R.id.idDrawerTabListViewItemIncRes));
        assertEquals("+2", text(list, 1, R.id.idDrawerTabListViewItemIncRes));
        // The missing thread's title is drawn light grey.
        assertEquals(Color.LTGRAY, ((TextView) list.getChildAt(2).findViewById(R.id.idDrawerTabListViewItemTitle)).getCurrentTextColor());
        assertTrue(activity.getFragmentManager().findFragmentByTag(WaitingDialogFragment.class.getSimpleName()) == null);

        panel(activity, 3);
        // The second press straight after the first is refused with a toast giving the seconds
        // elapsed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("まだ\\d+秒しか経ってません！"));
    }

    /**
     * A check forced on a new timer task before its first tick must still run, report no updates
     * and record its time.
     */
    @Test
    public void checkBeforeTheTimersFirstTickRuns() throws Exception {
        Jobs.standIns();
        MainActivity activity = start();
        // Pausing the screen leaves only the task built below to run the check.
        controller.pause();
        // the screen's timer task, pressed before its timer has ever ticked
        BackgroundTimerTask timerTask = new BackgroundTimerTask();
        timerTask.setArgument(activity, activity, activity.getApplicationContext());
        timerTask.forceThreadUpdateCheck();
        Jobs.waitUntil(() -> "更新なし".equals(ShadowToast.getTextOfLatestToast()));
        // The check stores its run time, in seconds, under backgroundThreadUpdateCheckTime.
        assertTrue(activity.getSharedPreferences("preferences", 0).getInt("backgroundThreadUpdateCheckTime", 0) > 0);
    }

    /**
     * The timer runs the exist check and the update check as the preferences say, silently, and
     * skips the Wi-Fi-only exist check on a mobile network.
     */
    @Test
    public void timerChecksTabsInTheBackgroundAsTheSettingsSay() throws Exception {
        Store store = Jobs.standIns();
        Store.Board board = store.addBoard("http://may.2chan.net/b/", "二次元裏", 10000);
        Store.Post op = store.post(board, 0, "", "", "", "伸びるスレ", "", null, null);
        for (int i = 0; i < 3; i++) store.post(board, op.no, "", "", "", "レス" + i, "", null, null);
        String strKey = Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        int intNow = (int) (System.currentTimeMillis() / 1000);
        tab(strKey, "http://may.2chan.net/b/res/" + op.no + ".htm", "伸びるスレ", intNow);
        tab(strKey, "http://may.2chan.net/b/res/999.htm", "消えたスレ", intNow - 3600);
        settings("backgroundThreadExistCheck", "wifi", "backgroundThreadUpdateCheck", "usually");
        MainActivity activity = start();
        openDrawer(activity);
        ListView list = (ListView) activity.findViewById(R.id.idDrawerTabFragmentListView);
        // Each poll draws a frame until the timer has shown "+2" on the growing tab and greyed the
        // missing one.
        Jobs.waitUntil(() -> {
            frame(activity);
            return "+2".equals(text(list, 0, R.id.idDrawerTabListViewItemIncRes))
                && ((TextView) list.getChildAt(1).findViewById(R.id.idDrawerTabListViewItemTitle)).getCurrentTextColor() == Color.LTGRAY;
        });
        // the timer's checks are silent
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // on a mobile network the next tick leaves the Wi-Fi-only exist check and runs the update check
        controller.pause();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the private type-name field so that getTypeName() on this network reports MOBILE.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        SharedPreferences preferences = activity.getSharedPreferences("preferences", 0);
        // Zeroing both stored times makes both checks due on the next tick.
        preferences.edit().putInt("backgroundThreadExistCheckTime", 0).putInt("backgroundThreadUpdateCheckTime", 0).commit();
        store.post(board, op.no, "", "", "", "レス", "", null, null);
        // Resuming starts the timer again; the fourth reply, posted above, turns the count into
        // "+3".
        controller.resume();
        Jobs.waitUntil(() -> {
            frame(activity);
            return "+3".equals(text(list, 0, R.id.idDrawerTabListViewItemIncRes));
        });
        // The exist-check time is still 0, so that check did not run on the mobile network.
        assertEquals(0, preferences.getInt("backgroundThreadExistCheckTime", 0));
    }

    /**
     * The cleaning services started by the board list trim tabs, history, cached thread pages and
     * image files that are over their limits.
     */
    @Test
    public void cleanServicesTrimWhatIsOverTheLimitsAndKeepTheRest() throws Exception {
        Jobs.standIns();
        settings("commonImageCache", "32", "commonThreadCache", "8");
        // 105 tabs, 200 history rows, 9 one-megabyte thread pages and 31,000,000 bytes of images,
        // against limits of 32 for images and 8 for threads.
        File images = seedForCleaning(105, 200, 9, 31);
        start();
        runStartedServices();
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        // Tabs updated at 1 to 14 are removed: 91 remain, and the oldest of them, at index 90, was
        // updated at 15.
        assertEquals(91, dbQuery.getThreadTabAllList().size());
        assertEquals(15, dbQuery.getThreadTabAllList().get(90).intUpdate);
        assertEquals(200, dbQuery.getThreadHistoryAllList().size());
        // The 9 cached pages exceed the thread limit of 8, and none are left.
        assertEquals(0f, dbQuery.getThreadCacheSize(), 0f);
        dbQuery.close();
        // The 31,000,000 image bytes are under the limit, so both files stay, while cache.txt
        // outside picasso-cache is deleted.
        assertEquals(2, images.list().length);
        assertFalse(new File(getApplication().getCacheDir(), "cache.txt").exists());

        // over the image limit and the history's 200 rows
        settings("commonImageCache", "32");
        // Rewrites the images as 33,000,000 bytes, over the limit of 32, and adds 205 more history
        // rows.
        seedForCleaning(0, 205, 0, 33);
        // The old board list is destroyed so that the new start() starts the services again.
        controller.pause().stop().destroy();
        start();
        runStartedServices();
        dbQuery = new DatabaseQuery(getApplication());
        // The history, now over 200 rows, is trimmed to 191.
        assertEquals(191, dbQuery.getThreadHistoryAllList().size());
        dbQuery.close();
        assertEquals(0, images.list().length);
    }

    @Test
    public void opensSettingsFromTheDrawerAndTheMenuAndHelpFromTheMenu() throws Exception {
        Jobs.standIns();
        MainActivity activity = start();
        openDrawer(activity);
        // Button 4 opens the settings screen, and the started intent records MainActivity as the
        // screen it came from.
        panel(activity, 4);
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals("MainActivity", intent.getStringExtra("fromActivity"));
        AppSettingActivity settings = open(shadowOf(activity).getNextStartedActivity());
        assertFalse(Jobs.shown(settings).isEmpty());

        shadowOf(activity).clickMenuItem(R.id.idMenuCommonSetting);
        assertEquals(AppSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.idMenuCommonHelp);
        HelpActivity help = open(shadowOf(activity).getNextStartedActivity());
        assertNotNull(help);

        // back from the settings with another theme: the board list starts again in it
        activity.getSharedPreferences("preferences", 0).edit().putString("designTheme", "black").commit();
        // Returning from the settings with the request code of the first intent and a changed
        // theme finishes the board list and starts it again.
        shadowOf(activity).receiveResult(intent, 601, null);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs each service that the board list asked for, as the system would, until it stops itself. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void runStartedServices() throws Exception {
        // Each intent is drained as it arrives, so services that start others during creation are
        // built too.
        ShadowApplication app = shadowOf(getApplication());
        List<Service> services = new ArrayList<>();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            // Each service is created and sent one start command, with start ids 1, 2, 3 and so
            // on.
            services.add((Service) Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName()), intent)
                .create().startCommand(0, services.size() + 1).get());
        }
        // The board list must have started exactly four services.
        assertEquals(4, services.size());
        // Waits until every service has stopped itself, so its trimming is done before the
        // database and files are read.
        Jobs.waitUntil(() -> services.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()));
    }

    /** Tabs and history rows (updated at 1, 2, ...), cached thread pages and image files of the given megabytes. */
    private static File seedForCleaning(int intTabs, int intHistory, int intThreadMb, int intImageMb) throws Exception {
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        // One million single-byte characters make each cached page about one megabyte.
        String strMb = "x".repeat(1000 * 1000);
        // Page i belongs to thread res/i.
        for (int i = 1; i <= intThreadMb; i++) dbQuery.insertThreadCache(i, "http://may.2chan.net/b/res/" + i + ".htm", i, strMb);
        dbQuery.close();
        // Tabs and history rows get update time i, so lower numbers are older and are trimmed
        // first.
        for (int i = 1; i <= intTabs; i++) tab("b", "http://may.2chan.net/b/res/" + i + ".htm", "T" + i, i);
        for (int i = 1; i <= intHistory; i++) history("b", "http://may.2chan.net/b/res/" + i + ".htm", "H" + i, i);
        File cache = getApplication().getCacheDir();
        File images = new File(cache, "picasso-cache");
        images.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(images, "big"), "rw")) {
            // The big file is 10 bytes short of the total, so with the 10-byte small file the
            // images come to exactly intImageMb × 1,000,000 bytes.
            file.setLength(intImageMb * 1000L * 1000L - 10);
        }
        Files.write(new File(images, "small").toPath(), new byte[10]);
        // A one-byte file directly in the cache folder, outside picasso-cache.
        Files.write(new File(cache, "cache.txt").toPath(), new byte[1]);
        return images;
    }

    /**
     * Arguments come in key–value pairs and are all stored as strings in the "preferences" file.
     */
    private static void settings(String... keyValues) {
        SharedPreferences.Editor editor = getApplication().getSharedPreferences("preferences", 0).edit();
        for (int i = 0; i < keyValues.length; i += 2) editor.putString(keyValues[i], keyValues[i + 1]);
        editor.commit();
    }

    private static String text(ListView list, int intPosition, int intId) {
        // The position is a child index, so only rows on screen can be read; the text is trimmed
        // of surrounding spaces.
        return ((TextView) list.getChildAt(intPosition).findViewById(intId)).getText().toString().trim();
    }

    /** Long-presses the tab row with the title, ticks "keep favourites" if asked, and picks the menu item. */
    private static void tabMenu(MainActivity activity, ListView list, String strTitle, boolean bolProtect, int intItem) throws Exception {
        // The row is found by title among the visible rows, then long-pressed to open the tab
        // menu.
        BoardJobsTest.longPress(list, row(list, strTitle));
        AlertDialog menu = BoardJobsTest.alert(activity, DrawerTabContextDialogFragment.class);
        // Ticking the protect box must come before the item is picked, since picking an item
        // closes the menu.
        if (bolProtect) menu.findViewById(R.id.idDrawerDialogContextProtect).performClick();
        ((ListView) menu.findViewById(R.id.idDrawerDialogContextListView)).performItemClick(null, intItem, intItem);
        Jobs.waitUntil(() -> BoardJobsTest.alert(activity, DrawerTabContextDialogFragment.class) == null);
        frame(activity);
    }

    /** The position of the row showing the title. */
    private static int row(ListView list, String strTitle) {
        // Titles are split on spaces, so they must contain none; an unknown title gives −1.
        return Arrays.asList(titles(list).split(" ")).indexOf(strTitle);
    }

    /** The titles the list shows, in order. */
    private static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The title view id depends on which panel's list this is; any list other than tabs or
            // history is read as the watcher list.
            titles.append(i == 0 ? "" : " ").append(((TextView) ((ViewGroup) list.getChildAt(i)).findViewById(
                list.getId() == R.id.idDrawerTabFragmentListView ? R.id.idDrawerTabListViewItemTitle
                    : list.getId() == R.id.idDrawerHistoryFragmentListView ? R.id.idDrawerHistoryListViewItemTitle
                    : R.id.idDrawerWatcherListViewItemTitle)).getText());
        }
        return titles.toString();
    }

    /** Drags the row sideways across most of the list's width. */
    private static void swipe(ListView list, int intPosition) throws Exception {
        // The position is an adapter position, converted to a child index by subtracting the first
        // visible position.
        View row = list.getChildAt(intPosition - list.getFirstVisiblePosition());
        // Starts one eighth of the way across the row, at its vertical middle.
        int x = row.getWidth() / 8, y = row.getTop() + row.getHeight() / 2;
        BoardJobsTest.touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of one eighth each, 20 ms apart, carry the finger to seven eighths of the
        // width.
        for (int i = 1; i <= 6; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            BoardJobsTest.touch(list, MotionEvent.ACTION_MOVE, x + row.getWidth() * i / 8, y);
        }
        BoardJobsTest.touch(list, MotionEvent.ACTION_UP, x + row.getWidth() * 6 / 8, y);
        Jobs.waitUntil(() -> true);
        // The extra 500 ms lets work delayed by the swipe run before the list is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Taps the drawer's row with the title, waits for the drawer to close and returns the thread screen's intent. */
    private static Intent openFromDrawer(MainActivity activity, int intListId, String strTitle, String strUrl) throws Exception {
        ListView list = (ListView) activity.findViewById(intListId);
        BoardJobsTest.tap(list, row(list, strTitle));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.idMainDrawerLayoutRoot);
        // Up to 20 frames are drawn while the drawer is still open.
        for (int i = 0; i < 20 && drawer.isDrawerOpen(Gravity.LEFT); i++) frame(activity);
        // The drawer must be fully closed, not merely no longer open.
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ThreadTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(strUrl, intent.getStringExtra("strThreadUrl"));
        return intent;
    }

    /** Presses the drawer toolbar's button at the index: tabs, history, watcher, check, settings. */
    private static void panel(MainActivity activity, int intIndex) throws Exception {
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.idDrawerMultiFragmentCustomToolbar);
        // The index is the child's place in the toolbar: 0 tabs, 1 history, 2 watcher, 3 check, 4
        // settings.
        toolbar.getChildAt(intIndex).performClick();
        Jobs.waitUntil(() -> true);
        frame(activity);
    }

    /** The display shows the next frame: time passes and the window is drawn. */
    private static void frame(MainActivity activity) {
        // Advances the clock by 50 ms, so animations and delayed posts due in that time run.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor view into a bitmap of its own size runs the drawing code that the
        // looper alone does not.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs whatever the drawing posted.
        ShadowLooper.idleMainLooper();
    }

    /** A thread tab as the thread screen records it (active, one reply read). */
    private static void tab(String strBoardKey, String strUrl, String strTitle, int intUpdate) {
        // Tabs and history rows share the same fields and differ only in the table they are
        // written to.
        thread(true, strBoardKey, strUrl, strTitle, intUpdate);
    }

    private static void history(String strBoardKey, String strUrl, String strTitle, int intUpdate) {
        thread(false, strBoardKey, strUrl, strTitle, intUpdate);
    }

    private static void thread(boolean bolTab, String strBoardKey, String strUrl, String strTitle, int intUpdate) {
        ThreadData thread = new ThreadData();
        thread.init();
        // The thread number is taken from the URL, so the URL and the number always agree.
        thread.intNo = U.getThreadNo(strUrl);
        thread.strUrl = strUrl;
        thread.strTitle = strTitle;
        thread.strBoardKey = strBoardKey;
        thread.strBoardName = "二次元裏";
        thread.intActive = 1;
        thread.intUpdate = intUpdate;
        // One reply read, the base that later reply counts are compared against.
        thread.intRes = 1;
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        if (bolTab) dbQuery.insertOrUpdateThreadTab(thread);
        else dbQuery.insertThreadHistory(thread);
        dbQuery.close();
    }

    /** The companion watcher app is installed on the device. */
    private static void watcherApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "jp.zallatro.futabawatcher";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Registering the package makes the package manager report it as installed, which the
        // watcher panel checks.
        shadowOf(getApplication().getPackageManager()).installPackage(info);
    }

    /** A row the watcher app logged for a thread it crawled. */
    private static void watched(String strKey, String strUrl, String strTitle, int intInsert) {
        ContentValues values = new ContentValues();
        values.put("strKey", strKey);
        values.put("intThreadActive", 1);
        values.put("strThreadTitle", strTitle);
        // The reply count is stored as a string here, unlike the app's own rows.
        values.put("strThreadRes", "5");
        values.put("strThreadUrl", strUrl);
        values.put("strThreadImageThumb", "");
        values.put("strBoardName", "二次元裏");
        // Every row has the same update time, so only datInsert decides the newest-first order.
        values.put("datUpdate", 1000);
        values.put("datInsert", intInsert);
        getApplication().getContentResolver().insert(WATCHER, values);
    }
}
