/*
 * Robolectric tests for the board list screen from launch. They cover listing, adding with input
 * checks, renaming and deleting through the long-press menu, quick delete, and drag sorting with
 * back leaving each mode. They also cover importing boards from a site page and opening a catalog.
 * Boards are seeded in the database, and activities are built through controllers kept in fields
 * so tearDown can destroy them. Static helpers drive menus, dialogs, touches and back presses, and
 * each action is followed by a wait before the screen is read. Several helpers are package-visible
 * for other test classes.
 */
package jp.zallatro.futabaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import board.BoardAddDialogFragment;
import board.BoardContextDialogFragment;
import board.BoardData;
import board.BoardDeleteDialogFragment;
import board.BoardEditDialogFragment;
import board.BoardUpdateDialogFragment;
import database.DatabaseQuery;
import post.PostData;
import stubserver.Store;
import thread.ThreadData;

/** The board list: see, add, rename, delete, sort, import and open boards, from the launcher on. */
@RunWith(AppTestRunner.class)
public class BoardJobsTest {

    /**
     * Held so that tearDown can close them; catalog is set only by the test that opens one.
     */
    private ActivityController<MainActivity> controller;
    private ActivityController<CatalogActivity> catalog;

    @After
    public void tearDown() {
        // The catalog, started on top, is taken down first.
        if (catalog != null) catalog.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Called with a condition that is already true, as the settle step these tests take after
        // each action.
        Jobs.waitUntil(() -> true);
        return controller.get();
    }

    @Test
    public void seesTheRegisteredBoards() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("二次元裏may", "http://may.2chan.net/b/");
        Jobs.appBoard("二次元裏img", "http://img.2chan.net/b/");
        Intent launcher = getApplication().getPackageManager().getLaunchIntentForPackage("jp.zallatro.futabaviewer");
        // The launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = start(launcher);
        String shown = Jobs.shown(activity);
        // Names and URLs appear in the order the boards were added.
        assertTrue(shown, shown.contains("二次元裏may\nhttp://may.2chan.net/b/\n二次元裏img\nhttp://img.2chan.net/b/\n"));
        View row = list(activity).getChildAt(0);
        assertNotNull(((ImageView) row.findViewById(R.id.idBoardListViewItemIcon)).getDrawable());
        // The drag handle is hidden outside sort mode.
        assertEquals(View.GONE, row.findViewById(R.id.idBoardListViewItemDragHandle).getVisibility());
    }

    @Test
    public void addsABoardByNameAndUrl() throws Exception {
        Jobs.standIns();
        MainActivity activity = start(null);
        // Spaces in and around the name are removed, and the https page address is reduced to the
        // http board root.
        add(activity, " 二次元 裏 ", " https://may.2chan.net/b/futaba.htm ");
        assertEquals("二次元裏を追加しました", ShadowToast.getTextOfLatestToast());
        assertEquals("http://may.2chan.net/b/", boards().get(0).strUrl);
        assertTrue(Jobs.shown(activity).contains("二次元裏\nhttp://may.2chan.net/b/\n"));
    }

    @Test
    public void refusedInputGivesItsToastAndReopensTheDialogFilledIn() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        MainActivity activity = start(null);
        // a blank name and a board already there are told at once; the cleaned URL is kept
        add(activity, " \u3000", "https://may.2chan.net/b/res/123.htm");
        // Both problems are told in one toast, the blank name first.
        assertEquals("板名を入力してください。同じ板が登録済みです。", ShadowToast.getTextOfLatestToast());
        assertEquals("", field(activity, R.id.idBoardAddBoardNameEditText));
        // The dialog reopens with the name trimmed to empty and the URL already cut to the board
        // root.
        assertEquals("http://may.2chan.net/b/", field(activity, R.id.idBoardAddBoardUrlEditText));
        add(activity, "外", "http://may.example.com/b/");
        assertEquals("板のURLではありません。", ShadowToast.getTextOfLatestToast());
        assertEquals("外", field(activity, R.id.idBoardAddBoardNameEditText));
        add(activity, "外", "http://may.2chan.net/abcdefg/");
        // A host off the board site and a path that is not a board are both refused with the same
        // message.
        assertEquals("板のURLではありません。", ShadowToast.getTextOfLatestToast());
        add(activity, "外", " ");
        // A blank URL gets the missing-URL message followed by the not-a-board one.
        assertEquals("URLを入力してください。板のURLではありません。", ShadowToast.getTextOfLatestToast());
        // None of the refused inputs reached the database or the list.
        assertEquals(1, boards().size());
        assertEquals(1, list(activity).getCount());
    }

    @Test
    public void addsABoardFromAnOutsideLink() throws Exception {
        Jobs.standIns();
        // A view intent for a thread page opens the add dialog with the board URL cut from it and
        // the name left empty.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://jun.2chan.net/jun/res/42.htm")));
        assertEquals("http://jun.2chan.net/jun/", field(activity, R.id.idBoardAddBoardUrlEditText));
        assertEquals("", field(activity, R.id.idBoardAddBoardNameEditText));
        AlertDialog alert = alert(activity, BoardAddDialogFragment.class);
        ((EditText) alert.findViewById(R.id.idBoardAddBoardNameEditText)).setText("二次元裏jun");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> list(activity).getCount() == 1);
        assertEquals("二次元裏jun", boards().get(0).strName);
        assertEquals("http://jun.2chan.net/jun/", boards().get(0).strUrl);
    }

    @Test
    public void renamesABoardFromItsLongPressMenu() throws Exception {
        Jobs.standIns();
        String strKey = Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        MainActivity activity = start(null);
        longPress(list(activity), 0);
        // Item 0 of the board's context menu is rename.
        shadowOf(alert(activity, BoardContextDialogFragment.class)).clickOnItem(0);
        Jobs.waitUntil(() -> alert(activity, BoardEditDialogFragment.class) != null);
        AlertDialog alert = alert(activity, BoardEditDialogFragment.class);
        EditText name = (EditText) alert.findViewById(R.id.idBoardBoardNameEditText);
        assertEquals("二次元裏", name.getText().toString());
        name.setText("may裏");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> true);
        assertTrue(Jobs.shown(activity).contains("may裏\nhttp://may.2chan.net/b/\n"));
        // Renaming keeps the board's key.
        assertEquals(strKey, boards().get(0).strKey);
        assertEquals("may裏", boards().get(0).strName);
    }

    @Test
    public void deletesABoardWithItsRowsInOtherTablesAfterConfirming() throws Exception {
        Jobs.standIns();
        String strGone = Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        String strKept = Jobs.appBoard("二次元裏img", "http://img.2chan.net/b/");
        // Both boards get a row in every related table, so the delete can be shown to touch only
        // its own.
        seedBoardRows(strGone, "http://may.2chan.net/b/res/1.htm");
        seedBoardRows(strKept, "http://img.2chan.net/b/res/1.htm");
        MainActivity activity = start(null);
        longPress(list(activity), 0);
        // Item 1 is delete, which asks first.
        shadowOf(alert(activity, BoardContextDialogFragment.class)).clickOnItem(1);
        Jobs.waitUntil(() -> alert(activity, BoardDeleteDialogFragment.class) != null);
        // Nothing is removed before confirming.
        assertEquals(2, list(activity).getCount());
        alert(activity, BoardDeleteDialogFragment.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> list(activity).getCount() == 1);
        assertEquals("二次元裏を削除しました", ShadowToast.getTextOfLatestToast());
        // boardRows gives seven presence digits: all zero for the deleted board and all one for
        // the kept board.
        assertEquals("0000000", boardRows(strGone, "http://may.2chan.net/b/res/1.htm"));
        assertEquals("1111111", boardRows(strKept, "http://img.2chan.net/b/res/1.htm"));
    }

    @Test
    public void quickDeleteInDeleteModeRemovesTheRowAtOnce() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        String strKept = Jobs.appBoard("二次元裏img", "http://img.2chan.net/b/");
        MainActivity activity = start(null);
        ListView list = list(activity);
        // Delete buttons stay hidden until delete mode is turned on from the menu.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.idBoardListViewItemDelete).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.idMenuBoardDelete);
        Jobs.waitUntil(() -> true);
        list.getChildAt(0).findViewById(R.id.idBoardListViewItemDelete).performClick();
        Jobs.waitUntil(() -> list.getCount() == 1);
        assertEquals(strKept, boards().get(0).strKey);
        // Quick delete does not go through the confirm dialog.
        assertNull(alert(activity, BoardDeleteDialogFragment.class));
        // a tap in delete mode opens nothing, and back leaves delete mode
        tap(list, 0);
        // A tap in delete mode starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        pressBack(activity);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.idBoardListViewItemDelete).getVisibility());
        // Back only left delete mode, and the activity stays.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reordersBoardsByDraggingTheHandleAndBackLeavesSortMode() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("A", "http://may.2chan.net/b/");
        Jobs.appBoard("B", "http://img.2chan.net/b/");
        Jobs.appBoard("C", "http://dat.2chan.net/b/");
        MainActivity activity = start(null);
        ListView list = list(activity);
        shadowOf(activity).clickMenuItem(R.id.idMenuBoardSort);
        Jobs.waitUntil(() -> true);
        // the finger goes down on the first row's handle and comes up over the third row
        View handle = list.getChildAt(0).findViewById(R.id.idBoardListViewItemDragHandle);
        // The handle's centre is turned into list coordinates by adding each ancestor's offset up
        // to the list.
        int x = handle.getWidth() / 2, y = handle.getHeight() / 2;
        for (View v = handle; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // The drop point is the vertical middle of the third row.
        int intDropY = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A midway move comes before the final one, so the list sees the drag travel rather than
        // jump.
        touch(list, MotionEvent.ACTION_MOVE, x, (y + intDropY) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, intDropY);
        touch(list, MotionEvent.ACTION_UP, x, intDropY);
        Jobs.waitUntil(() -> true);
        // Dropping A on the third row puts it last and moves B and C up.
        assertEquals("B", boards().get(0).strName);
        assertEquals("C", boards().get(1).strName);
        assertEquals("A", boards().get(2).strName);
        assertTrue(Jobs.shown(activity).contains("B\nhttp://img.2chan.net/b/\nC\nhttp://dat.2chan.net/b/\nA\n"));
        // back leaves sort mode and keeps the screen; the next back leaves the app
        pressBack(activity);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.idBoardListViewItemDragHandle).getVisibility());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        // The second back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importsTheBoardListFromTheSitesMenu() throws Exception {
        Store store = Jobs.standIns();
        // The served site lists four boards, three of them under one name.
        store.addBoard("http://may.2chan.net/b/", "二次元裏", 10000);
        store.addBoard("http://zip.2chan.net/12/", "野球", 1000);
        store.addBoard("http://ipv6.2chan.net/b/", "二次元裏", 1000);
        store.addBoard("http://jun.2chan.net/jun/", "二次元裏", 10000);
        Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        MainActivity activity = start(null);
        update(activity, "http://www.2chan.net/");
        // The import runs asynchronously, so this waits for its finish toast.
        Jobs.waitUntil(() -> "板一覧を更新しました".equals(ShadowToast.getTextOfLatestToast()));
        StringBuilder got = new StringBuilder();
        for (BoardData board : boards()) got.append(board.strName).append(' ').append(board.strUrl).append('\n');
        // The registered board keeps first place and its name. Repeated names get a host suffix
        // such as jun, img or dat, and the ipv6 board is absent.
        assertEquals("二次元裏 http://may.2chan.net/b/\n二次元裏jun http://jun.2chan.net/jun/\n二次元裏img http://img.2chan.net/b/\n"
            + "二次元裏dat http://dat.2chan.net/b/\n野球 http://zip.2chan.net/12/\n", got.toString());
        assertEquals(5, list(activity).getCount());
    }

    @Test
    public void importRefusesAnAddressOffTheBoardSite() throws Exception {
        Jobs.standIns();
        MainActivity activity = start(null);
        update(activity, "http://may.2chan.net/");
        // An address other than the site's top page is refused, and the dialog stays open with it
        // filled in.
        assertEquals("更新元のURLが正しくありません", ShadowToast.getTextOfLatestToast());
        EditText url = (EditText) alert(activity, BoardUpdateDialogFragment.class).findViewById(R.id.idBoardUpdateUrlEditText);
        assertEquals("http://may.2chan.net/", url.getText().toString());
        // Nothing was imported.
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void tappingABoardOpensItsCatalog() throws Exception {
        Jobs.standIns();
        Jobs.appBoard("二次元裏", "http://may.2chan.net/b/");
        String strKey = Jobs.appBoard("野球", "http://jun.2chan.net/12/");
        MainActivity activity = start(null);
        // Row 1 is the second board; its key travels in the strBoardKey extra.
        tap(list(activity), 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(strKey, intent.getStringExtra("strBoardKey"));
        // The started intent is built into a catalog, which shows that board's name and not the
        // other's.
        catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup();
        Jobs.waitUntil(() -> true);
        assertTrue(Jobs.shown(catalog.get()).contains("野球"));
        assertFalse(Jobs.shown(catalog.get()).contains("二次元裏"));
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The dialog that the fragment of the class shows, or null. */
    static AlertDialog alert(Activity activity, Class<?> cls) {
        // Fragments are looked up by their class's simple name used as the tag.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(cls.getSimpleName());
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** The boards in their stored order. */
    private static ArrayList<BoardData> boards() {
        // Reads the database directly rather than the screen.
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        ArrayList<BoardData> list = dbQuery.getBoardList();
        dbQuery.close();
        return list;
    }

    /** Opens the add dialog from the menu, types and presses add. */
    private static void add(MainActivity activity, String strName, String strUrl) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.idMenuBoardAdd);
        // Lets the dialog appear before its fields are filled.
        Jobs.waitUntil(() -> true);
        AlertDialog alert = alert(activity, BoardAddDialogFragment.class);
        ((EditText) alert.findViewById(R.id.idBoardAddBoardNameEditText)).setText(strName);
        ((EditText) alert.findViewById(R.id.idBoardAddBoardUrlEditText)).setText(strUrl);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> true);
    }

    private static String field(MainActivity activity, int intId) {
        return ((EditText) alert(activity, BoardAddDialogFragment.class).findViewById(intId)).getText().toString();
    }

    /** Opens the update dialog from the menu, types the address and presses update. */
    private static void update(MainActivity activity, String strUrl) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.idMenuBoardUpdate);
        Jobs.waitUntil(() -> true);
        AlertDialog alert = alert(activity, BoardUpdateDialogFragment.class);
        ((EditText) alert.findViewById(R.id.idBoardUpdateUrlEditText)).setText(strUrl);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitUntil(() -> true);
    }

    /** A word of each kind, a tab, a history row and a draft for the board. */
    private static void seedBoardRows(String strBoardKey, String strThreadUrl) {
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        dbQuery.insertCatalogExtractData(strBoardKey, "抽出");
        dbQuery.insertCatalogRefuseData(strBoardKey, "NG", strThreadUrl);
        dbQuery.insertCatalogIgnoreData(strBoardKey, "無視");
        ThreadData thread = new ThreadData();
        thread.init();
        thread.strUrl = strThreadUrl;
        thread.strBoardKey = strBoardKey;
        dbQuery.insertOrUpdateThreadTab(thread);
        dbQuery.insertThreadHistory(thread);
        // Gives a draft for the thread URL; setting its board key and updating stores a draft row
        // tied to this board.
        PostData draft = dbQuery.getThreadPostByUrl(strThreadUrl);
        draft.strBoardKey = strBoardKey;
        dbQuery.updateThreadPostData(draft);
        dbQuery.close();
    }

    /** 1 or 0 for each of the board itself, its three kinds of words, its tab, history row and draft. */
    private static String boardRows(String strBoardKey, String strThreadUrl) {
        DatabaseQuery dbQuery = new DatabaseQuery(getApplication());
        // Concatenating onto "" turns the counts into digits, and each seeded table holds one row,
        // so a board with all its rows reads 1111111. Absence shows differently per table: a null
        // strKey or strUrl, or an empty strUrl or strBoardKey.
        String rows = "" + (dbQuery.getBoardDataByKey(strBoardKey).strKey == null ? 0 : 1)
            + dbQuery.getCatalogExtractListByBoardKey(strBoardKey).size()
            + dbQuery.getCatalogRefuseListByBoardKey(strBoardKey).size()
            + dbQuery.getCatalogIgnoreListByBoardKey(strBoardKey).size()
            + (dbQuery.getThreadTabByUrl(strThreadUrl).strUrl == null ? 0 : 1)
            + (dbQuery.getThreadHistoryByUrl(strThreadUrl).strUrl.isEmpty() ? 0 : 1)
            + (dbQuery.getThreadPostByUrl(strThreadUrl).strBoardKey.isEmpty() ? 0 : 1);
        dbQuery.close();
        return rows;
    }

    private static void pressBack(MainActivity activity) throws Exception {
        // Down then up, as a real key press arrives, so a handler acting on either one sees it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Jobs.waitUntil(() -> true);
    }

    static void touch(View view, int intAction, int x, int y) {
        // The event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), intAction, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down on the row and up again at once; or, with bolLong, held for the long-press time. */
    static void press(ListView list, int intPosition, boolean bolLong) throws Exception {
        // Children exist only for visible rows, so the adapter position is turned into a child
        // index.
        View row = list.getChildAt(intPosition - list.getFirstVisiblePosition());
        // x is a third of the way across the row and y is the row's middle, in list coordinates.
        int x = row.getWidth() / 3, y = row.getTop() + row.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        if (bolLong) {
            // Advances the main looper past the tap timeout plus the long-press timeout, with 100
            // ms to spare, so the long press fires before the finger lifts.
            ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100,
                TimeUnit.MILLISECONDS);
        }
        touch(list, MotionEvent.ACTION_UP, x, y);
        // After the lift, advances past the pressed-state duration so the click posted on release
        // runs.
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration() + 100, TimeUnit.MILLISECONDS);
    }

    static void tap(ListView list, int intPosition) throws Exception {
        press(list, intPosition, false);
    }

    static void longPress(ListView list, int intPosition) throws Exception {
        press(list, intPosition, true);
    }
}
