/*
 * Drives the catalog screen end to end under Robolectric and checks what it shows, saves to
 * preferences and starts. Each test seeds the Store with a board and threads, then opens the app
 * from its board list. The static helpers share the store, board and key fields, so board() must
 * run before thread() or open(). Every wait goes through until(), which moves the main looper's
 * clock on by 100 ms per poll so that loads, frames and delayed posts can finish. The helpers find
 * controls by icon resource, menu title or fragment tag, not by screen position.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.Jobs.find;
import static jp.zallatro.futabaviewer.Jobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;


import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import catalog.CatalogCacheSearchDialogFragment;
import catalog.CatalogContextDialogFragment;
import catalog.CatalogFragment;
import catalog.CatalogSettingFragment;
import catalog.CatalogTabSelectorContextDialogFragment;

import com.devsmart.android.ui.HorizontalListView;
import com.mobeta.android.dslv.DragSortListView;

import post.PostConfirmDialogFragment;

import stubserver.Store;

import thread.ThreadData;

/** The catalog's jobs, each run from the board list against the board stand-in. */
@RunWith(AppTestRunner.class)
public class CatalogJobsTest {

    /**
     * The same address registers the board in the Store and in the app, and it prefixes every
     * expected thread URL as res/<no>.htm.
     */
    public static final String URL = "http://may.2chan.net/b/";
    /**
     * Shared by all helpers and reassigned by board(), so each test must call board() first.
     */
    public static Store store;
    /**
     * thread() posts to whichever board is held here, so reassigning it sends later threads to
     * another board.
     */
    public static Store.Board board;
    /**
     * Holds what Jobs.appBoard returned when the board was registered in the app.
     */
    public static String key;

    /** The stand-ins with one board on them, also registered in the app. */
    public static void board() throws Exception {
        // Reassigns store on every call, so a test only sees the threads it posts itself.
        store = Jobs.standIns();
        // The 1000 passed here is the limit the reload test depends on when it marks a thread with
        // 950 replies.
        board = store.addBoard(URL, "二次元裏", 1000);
        key = Jobs.appBoard("二次元裏", URL);
    }

    /** Posts a made-up thread with a picture and `replies` sage responses; returns its number. */
    public static int thread(String com, int replies) throws Exception {
        // The 40-pixel width is what the thumbnail test waits for after the image is decoded.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes the blank image as PNG so the post carries real picture bytes.
        ImageIO.write(image, "png", png);
        // Parent 0 starts a new thread. The returned post's number identifies the thread in later
        // URLs.
        Store.Post op = store.post(board, 0, "", "", "", com, "", "a.png", png.toByteArray());
        // Each reply uses "sage" in the second field, carries no file, and gets a numbered
        // comment.
        for (int i = 0; i < replies; i++) store.post(board, op.no, "", "sage", "", "レス" + i, "", null, null);
        return op.no;
    }

    /** The app's start: the board list, a tap on its first board, and that board's catalog once loaded. */
    public static CatalogActivity open() throws Exception {
        // setup() takes the activity through create, start and resume before the list is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView boards = (ListView) main.findViewById(android.R.id.list);
        // The board list fills asynchronously, so the tap waits until it has rows.
        until(() -> boards.getCount() > 0);
        // Position 0 is the first board in the list, which is the one registered by board().
        boards.performItemClick(null, 0, 0);
        // Jobs.next takes the activity that the tap started, and loaded() waits for its first
        // fetch.
        return loaded(Jobs.next(main));
    }

    /** Waits until the catalog's loading spinner has gone. */
    public static CatalogActivity loaded(CatalogActivity catalog) throws Exception {
        // The frame's last child is taken to be the loading indicator.
        FrameLayout frame = (FrameLayout) catalog.findViewById(R.id.idCatalogFrameLayoutMain);
        // A fetch is over once that view stops being VISIBLE. Hidden or gone both count.
        until(() -> frame.getChildAt(frame.getChildCount() - 1).getVisibility() != View.VISIBLE);
        return catalog;
    }

    /** Waits as Jobs.waitUntil does, letting the main looper's clock run on so that frames and delayed posts happen. */
    public static void until(BooleanSupplier condition) throws Exception {
        Jobs.waitUntil(() -> {
            // Without advancing the clock, delayed posts and animations would never run, and the
            // condition could stay false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * The fragment is looked up by a tag equal to its class's simple name.
     */
    public static CatalogFragment fragment(CatalogActivity catalog) {
        return (CatalogFragment) catalog.getFragmentManager().findFragmentByTag(CatalogFragment.class.getSimpleName());
    }

    /** The catalog's grid, or its list in list mode. */
    public static AbsListView rows(CatalogActivity catalog) {
        CatalogFragment fragment = fragment(catalog);
        // Uses the grid while it exists and is still attached. After a switch to list mode it
        // falls back to the list's inner view.
        return fragment.mPullToRefreshGridView != null && fragment.mPullToRefreshGridView.getParent() != null
            ? fragment.mPullToRefreshGridView.getRefreshableView() : fragment.mPullToRefreshListView.getRefreshableView();
    }

    /** The toolbar buttons' icons, in their order. */
    public static List<Integer> icons(Activity activity, int intToolbar) {
        // Each child of the toolbar is treated as an ImageButton, so a child of any other type
        // would break the cast.
        LinearLayout toolbar = (LinearLayout) activity.findViewById(intToolbar);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // getCreatedFromResId turns each icon back into the drawable resource it came from, so
            // the result compares directly with R.drawable ids.
            icons.add(shadowOf(((ImageButton) toolbar.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    /** Taps the button of the activity's toolbar that shows the given icon. */
    public static void tap(Activity activity, int intIcon) {
        // Matches either the catalog toolbar or the post-building toolbar, so tap works on both
        // activities.
        LinearLayout toolbar = find(activity.getWindow().getDecorView(), LinearLayout.class, v -> v.getId() == R.id.idCatalogCustomToolbar
            || v.getId() == R.id.idPostBuildCustomToolbar);
        // The button's index is its icon's index in icons(), because both walk the same children
        // in the same order.
        int i = icons(activity, toolbar.getId()).indexOf(intIcon);
        assertTrue("no such toolbar button", i >= 0);
        toolbar.getChildAt(i).performClick();
    }

    /** Picks the item with this title in the popup menu just shown. */
    public static void pick(String title) {
        // Only the most recently shown popup is searched, so pick must follow the tap that opened
        // it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Hidden items are skipped, so a title that is present but not visible counts as
            // missing.
            if (item.isVisible() && item.getTitle().toString().equals(title)) {
                // Calls the menu's click listener directly, which is what a real selection would
                // trigger.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        fail("no such menu item: " + title);
    }

    /** The toolbar's last button, then an item of its popup. */
    public static void overflow(CatalogActivity catalog, String title) {
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_other);
        pick(title);
    }

    /** Long-presses the catalog row at this position. */
    public static void longPress(CatalogActivity catalog, int position) {
        AbsListView rows = rows(catalog);
        // The position is passed as both position and id. getChildAt counts visible rows, so this
        // assumes the list is scrolled to the top.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position), position, position);
    }

    /** The dialog of the dialog fragment of this class, once it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T dialog(Activity activity, Class<? extends DialogFragment> cls) throws Exception {
        // Dialog fragments are found by their class's simple name used as the tag.
        until(() -> activity.getFragmentManager().findFragmentByTag(cls.getSimpleName()) != null);
        // The caller chooses the dialog type, so asking for the wrong one fails at the cast site.
        return (T) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(cls.getSimpleName())).getDialog();
    }

    public static void toast(String text) throws Exception {
        // Only the latest toast is compared, so a later toast can hide an earlier one before it is
        // seen.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Threads post in order. The expected text puts the newest first, each as its reply count
     * followed by a title cut to four characters.
     */
    @Test
    public void aTappedBoardShowsItsThreadsAsAGridWithReplyCountsAndThumbnails() throws Exception {
        board();
        thread("猫のスレです", 2);
        thread("犬のスレ", 0);
        CatalogActivity catalog = open();
        assertEquals("二次元裏", catalog.getActionBar().getTitle().toString());
        AbsListView grid = rows(catalog);
        assertTrue(grid instanceof GridView);
        assertTrue(Jobs.shown(catalog).contains("0\n犬のスレ\n2\n猫のスレ\n"));
        ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.idCatalogListItemThumb);
        // Waits for the decoded bitmap, whose width of 40 matches the posted image.
        until(() -> thumb.getDrawable() instanceof BitmapDrawable
            && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 40);
    }

    @Test
    public void anHttpErrorShowsItsStatusAsAToast() throws Exception {
        board();
        thread("猫のスレ", 0);
        // The store is reset after the thread is posted, so the catalog fetch is expected to fail
        // with a 404, shown as a toast.
        store.reset();
        open();
        toast("HTTP 404 Error");
    }

    @Test
    public void aTappedThreadOpensAndTheReloadsShowNewThreadsAndOldOnes() throws Exception {
        board();
        int intOld = thread("古いスレ", 950);
        int intDog = thread("犬のスレ", 0);
        CatalogActivity catalog = open();
        // Row 1 is the older thread, because the newest thread comes first.
        rows(catalog).performItemClick(null, 1, 1);
        ThreadTabActivity thread = Jobs.next(catalog);
        assertEquals(URL + "res/" + intOld + ".htm", thread.getIntent().getStringExtra("strThreadUrl"));
        // Opening the thread page lets the app learn the reply count it shows.
        until(() -> Jobs.shown(thread).contains("950レス"));
        thread("鳥のスレ", 0);
        store.post(board, intDog, "", "", "", "わん", "", null, null);
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_reload);
        loaded(catalog);
        // the thread's page taught the board its limit of 1000, so the old thread is marked
        assertTrue(Jobs.shown(catalog).contains("1+1\n犬のスレ\n0\n鳥のスレ\n"));
        assertTrue(Jobs.shown(catalog).contains("落950\n古いスレ"));
        thread("魚のスレ", 0);
        View pull = fragment(catalog).mPullToRefreshGridView;
        // A drag from y=10 down to 600 in 20-pixel steps is the pull-to-refresh gesture that
        // fetches the fish thread.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 20) pull.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 100, 600, 0));
        until(() -> Jobs.shown(catalog).contains("魚のスレ\n"));
    }

    @Test
    public void aSortOrderPickedFromTheToolbarIsSavedShownAndKept() throws Exception {
        board();
        thread("多いスレ", 3);
        thread("少スレ", 0);
        CatalogActivity catalog = open();
        // This subtitle is the sort order shown before any choice is made.
        assertEquals("標準", catalog.getActionBar().getSubtitle().toString());
        tap(catalog, R.drawable.menu_ico_catalog_sort);
        pick("古い順");
        loaded(catalog);
        // The chosen order is stored as the int 2 under catalogSort.
        assertEquals(2, prefs().getInt("catalogSort", 0));
        assertEquals("古い順", catalog.getActionBar().getSubtitle().toString());
        // The older thread comes before the newer one in this order.
        assertTrue(Jobs.shown(catalog).indexOf("多いスレ") < Jobs.shown(catalog).indexOf("少スレ"));
        // A fresh catalog reads the saved order back from preferences.
        CatalogActivity again = open();
        assertEquals("古い順", again.getActionBar().getSubtitle().toString());
        assertTrue(Jobs.shown(again).indexOf("多いスレ") < Jobs.shown(again).indexOf("少スレ"));
    }

    @Test
    public void theSearchViewFiltersTitlesAndShowsHitsOverTotal() throws Exception {
        board();
        thread("ネコ画像", 0);
        thread("猫のスレ", 0);
        thread("犬のスレ", 0);
        CatalogActivity catalog = open();
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_search);
        SearchView search = find(catalog.getWindow().getDecorView(), SearchView.class, v -> true);
        assertTrue(search.isShown());
        // The query is in hiragana. It matches only the katakana title, not the kanji one, so 1 of
        // 3 threads remains.
        search.setQuery("ねこ", false);
        until(() -> rows(catalog).getCount() == 1);
        assertTrue(Jobs.shown(catalog).contains("ネコ画像\n"));
        // The hit count is shown as hits over total.
        assertTrue(Jobs.shown(catalog).contains("1/3件"));
        // A query of only a full-width space counts as empty, so all three threads return and the
        // count label goes away.
        search.setQuery("　", false);
        until(() -> rows(catalog).getCount() == 3);
        assertFalse(Jobs.shown(catalog).contains("件"));
    }

    @Test
    public void theGridSwitchesToAListJumpsToTopAndPagesWithTheVolumeKeys() throws Exception {
        board();
        // Sixty threads are more than one screen, so paging and jumping can move the first visible
        // position.
        for (int i = 0; i < 60; i++) thread("スレ" + i, 0);
        // The "screen" value makes the volume keys page the catalog.
        prefs().edit().putString("controlCatalogVolumeKey", "screen").commit();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        CatalogActivity catalog = open();
        AbsListView grid = rows(catalog);
        catalog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        until(() -> grid.getFirstVisiblePosition() > 0);
        overflow(catalog, "先頭へ");
        until(() -> grid.getFirstVisiblePosition() == 0);
        // Switching the view mode finishes this activity, saves mode 1 and starts a new catalog.
        overflow(catalog, "表示切替");
        assertTrue(catalog.isFinishing());
        assertEquals(1, prefs().getInt("catalogViewMode", 0));
        CatalogActivity list = loaded(Jobs.next(catalog));
        assertTrue(rows(list) instanceof ListView);
        // The list's adapter holds two entries besides the 60 threads.
        assertEquals(60, rows(list).getAdapter().getCount() - 2);
        assertTrue(Jobs.shown(list).contains("スレ59"));
    }

    @Test
    public void aLongPressMenuHidesAThreadRequestsItsDeletionAndAddsItToTheTabs() throws Exception {
        board();
        thread("猫のスレ", 0);
        thread("犬のスレ", 0);
        CatalogActivity catalog = open();
        // Row 0 is the newest thread, so the long press acts on the dog thread.
        longPress(catalog, 0);
        AlertDialog menu = dialog(catalog, CatalogContextDialogFragment.class);
        // Item 1 of the long-press menu sends a deletion request, item 2 adds the thread to the
        // tabs, and item 0 hides it.
        assertEquals("delを送信する", shadowOf(menu).getItems()[1].toString());
        shadowOf(menu).clickOnItem(1);
        toast("送信しました");
        longPress(catalog, 0);
        shadowOf((AlertDialog) dialog(catalog, CatalogContextDialogFragment.class)).clickOnItem(2);
        toast("犬のスレ をタブに追加しました");
        HorizontalListView tabs = (HorizontalListView) catalog.findViewById(R.id.idCatalogTabSelector);
        assertEquals(1, tabs.getAdapter().getCount());
        longPress(catalog, 0);
        shadowOf((AlertDialog) dialog(catalog, CatalogContextDialogFragment.class)).clickOnItem(0);
        // Hiding the thread triggers a reload, after which only one row is left.
        toast("犬のスレ をNGスレッドに登録しました");
        loaded(catalog);
        assertEquals(1, rows(catalog).getCount());
        assertFalse(Jobs.shown(catalog).contains("犬のスレ"));
    }

    @Test
    public void privacyModeFadesTheThumbnailsAndTheDataSaverSwitchesTheCacheServerBypass() throws Exception {
        board();
        thread("猫のスレ", 0);
        CatalogActivity catalog = open();
        ImageView thumb = (ImageView) rows(catalog).getChildAt(0).findViewById(R.id.idCatalogListItemThumb);
        overflow(catalog, "プライバシーモード");
        toast("プライバシー表示");
        assertTrue(prefs().getBoolean("commonPrivacy", false));
        // Privacy mode sets the thumbnail alpha to 20 percent in integer math: 20*255 = 5100, and
        // 5100/100 = 51.
        until(() -> thumb.getImageAlpha() == 20 * 255 / 100);
        overflow(catalog, "プライバシーモード");
        toast("プライバシー解除");
        until(() -> thumb.getImageAlpha() == 255);
        overflow(catalog, "通信軽量化オン");
        toast("通信の軽量化オン");
        // The data-saver items only flip the networkCacheServerBypass preference.
        assertTrue(prefs().getBoolean("networkCacheServerBypass", false));
        overflow(catalog, "通信軽量化オフ");
        toast("通信の軽量化オフ");
        assertFalse(prefs().getBoolean("networkCacheServerBypass", true));
    }

    @Test
    public void theCacheServerSearchFindsAPastThreadAndOpensIt() throws Exception {
        board();
        int intNo = thread("猫の画像スレ", 1);
        thread("犬のスレ", 0);
        open();
        // the first catalog asks the cache server's status; the next one knows it
        until(() -> prefs().getBoolean("networkCacheServerAvailable", false));
        CatalogActivity catalog = open();
        overflow(catalog, "キャッシュ検索");
        Dialog search = dialog(catalog, CatalogCacheSearchDialogFragment.class);
        ((EditText) search.findViewById(R.id.idCatalogCacheSearchEditText)).setText("猫");
        search.findViewById(R.id.idCatalogCacheSearchSubmitButton).performClick();
        ListView results = (ListView) search.findViewById(R.id.idCatalogCacheSearchResultListView);
        // "猫" matches only the cat thread, so the results show a single row.
        until(() -> results.getChildCount() == 1);
        TextView title = (TextView) results.getChildAt(0).findViewById(R.id.idCatalogCacheSearchListItemTitle);
        assertEquals("猫の画像スレ", title.getText().toString());
        // Tapping the result opens that past thread's page.
        results.performItemClick(results.getChildAt(0), 0, 0);
        ThreadTabActivity thread = Jobs.next(catalog);
        assertEquals(URL + "res/" + intNo + ".htm", thread.getIntent().getStringExtra("strThreadUrl"));
    }

    @Test
    public void theBoardPopupSwitchesToAnotherBoardsCatalog() throws Exception {
        board();
        thread("猫のスレ", 0);
        CatalogActivity catalog = open();
        // The second board is added after the catalog is open. Reassigning board sends the next
        // thread() to it.
        board = store.addBoard("http://img.2chan.net/b/", "虹裏img", 1000);
        thread("虹スレ", 0);
        // Registering the board in the app puts it into the board popup.
        Jobs.appBoard("虹裏img", "http://img.2chan.net/b/");
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_board);
        pick("虹裏img");
        // Switching boards finishes this catalog and starts another one for the chosen board.
        assertTrue(catalog.isFinishing());
        CatalogActivity other = loaded(Jobs.next(catalog));
        assertEquals("虹裏img", other.getActionBar().getTitle().toString());
        assertTrue(Jobs.shown(other).contains("虹スレ\n"));
    }

    @Test
    public void theTabStripOpensATabAndItsLongPressMenuClosesOne() throws Exception {
        board();
        thread("猫のスレ", 0);
        thread("犬のスレ", 0);
        CatalogActivity catalog = open();
        // Item 2 of each row's menu adds both threads to the tabs.
        for (int i = 0; i < 2; i++) {
            longPress(catalog, i);
            shadowOf((AlertDialog) dialog(catalog, CatalogContextDialogFragment.class)).clickOnItem(2);
        }
        HorizontalListView tabs = (HorizontalListView) catalog.findViewById(R.id.idCatalogTabSelector);
        // The tab strip stays hidden until its toolbar button is tapped.
        assertFalse(tabs.isShown());
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_tab);
        until(() -> tabs.isShown() && tabs.getChildCount() == 2);
        tabs.performItemClick(tabs.getChildAt(1), 1, 1);
        ThreadTabActivity thread = Jobs.next(catalog);
        // The started thread's URL must match the URL of the tab that was tapped.
        assertEquals(((ThreadData) tabs.getAdapter().getItem(1)).strUrl, thread.getIntent().getStringExtra("strThreadUrl"));
        tabs.getOnItemLongClickListener().onItemLongClick(tabs, tabs.getChildAt(0), 0, 0);
        AlertDialog menu = dialog(catalog, CatalogTabSelectorContextDialogFragment.class);
        assertEquals("スレを閉じる", shadowOf(menu).getItems()[1].toString());
        // Item 1 of a tab's long-press menu closes that tab, leaving one.
        shadowOf(menu).clickOnItem(1);
        until(() -> tabs.getChildCount() == 1);
    }

    @Test
    public void theTabUpdateCheckFindsNewResponses() throws Exception {
        board();
        int intNo = thread("猫のスレ", 0);
        CatalogActivity catalog = open();
        longPress(catalog, 0);
        shadowOf((AlertDialog) dialog(catalog, CatalogContextDialogFragment.class)).clickOnItem(2);
        // The new reply arrives after the thread was added to the tabs, so the check has something
        // to report.
        store.post(board, intNo, "", "", "", "新しいレス", "", null, null);
        overflow(catalog, "タブの更新確認");
        toast("更新がありました");
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_tab_update);
        // After the tab update button, the tab shows the one new reply as "+1".
        until(() -> Jobs.shown(catalog).contains("+1\n"));
        overflow(catalog, "タブの更新確認");
        // A second check with nothing new shows a toast starting with "まだ".
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("まだ"));
    }

    @Test
    public void aThreadPostedFromTheToolbarOpensOnReturn() throws Exception {
        board();
        thread("猫のスレ", 0);
        CatalogActivity catalog = open();
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_post);
        PostBuildActivity post = Jobs.next(catalog);
        ((EditText) post.findViewById(R.id.idPostEditTextComment)).setText("新しいスレです");
        ((EditText) post.findViewById(R.id.idPostEditTextDeleteKey)).setText("key1");
        tap(post, R.drawable.menu_ico_post_send);
        ((AlertDialog) dialog(post, PostConfirmDialogFragment.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());
        // The test hands the result back to the catalog itself, with the same code 1.
        shadowOf(catalog).receiveResult(post.getIntent(), 1, null);
        toast("スレ立てを送信しました");
        ThreadTabActivity thread = Jobs.next(catalog);
        // The new thread is expected as number 2 on this board, after the one seeded thread.
        assertEquals(URL + "res/2.htm", thread.getIntent().getStringExtra("strThreadUrl"));
    }

    @Test
    public void withoutASavedNumberTheNewThreadIsLookedUpInTheCatalog() throws Exception {
        board();
        thread("猫のスレ", 0);
        CatalogActivity catalog = open();
        // A second thread is posted after it, so the match must come from the saved text and not
        // from which thread is newest.
        int intNo = thread("新しいスレです", 0);
        thread("別のスレ", 0);
        // what the posting leaves when the board's answer carries no thread number
        prefs().edit().putString("commonPostBuildNo", "").putString("commonPostBuildText", "新しいスレです").commit();
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_post);
        // The post screen is never run. Its start intent is returned at once with result 1.
        shadowOf(catalog).receiveResult(shadowOf(catalog).getNextStartedActivity(), 1, null);
        // The lookup runs in the background, so the test waits for the thread activity to be
        // started.
        until(() -> shadowOf(catalog).peekNextStartedActivity() != null);
        ThreadTabActivity thread = Jobs.next(catalog);
        assertEquals(URL + "res/" + intNo + ".htm", thread.getIntent().getStringExtra("strThreadUrl"));
    }

    @Test
    public void catalogSettingsRefreshTheViewAndTheToolbarFollowsItsCustomisation() throws Exception {
        board();
        thread("長いタイトルのスレ", 0);
        CatalogActivity catalog = open();
        // By default grid titles are cut to four characters.
        assertTrue(Jobs.shown(catalog).contains("長いタイ\n"));
        shadowOf(catalog).clickMenuItem(R.id.idMenuCatalogSetting);
        CatalogSettingActivity setting = Jobs.next(catalog);
        ListPreference length = (ListPreference) ((PreferenceFragment) setting.getFragmentManager()
            .findFragmentByTag(CatalogSettingFragment.class.getSimpleName())).findPreference("catalogGridViewTitleLength");
        // A title length of "2" must show the summary "2文字" and set result 201, which the catalog
        // acts on by redrawing.
        length.setValue("2");
        assertEquals("2文字", length.getSummary().toString());
        assertEquals(201, shadowOf(setting).getResultCode());
        shadowOf(catalog).receiveResult(setting.getIntent(), 201, null);
        until(() -> Jobs.shown(catalog).contains("長い\n"));

        shadowOf(catalog).clickMenuItem(R.id.idMenuCatalogToolbar);
        CatalogToolbarActivity toolbar = Jobs.next(catalog);
        ListView items = find(toolbar.getWindow().getDecorView(), DragSortListView.class, v -> true);
        View check = find(items, LinearLayout.class, v -> v.getId() == R.id.idCatalogToolbarListViewItemRoot
            && ((TextView) v.findViewById(R.id.idCatalogToolbarListViewItemName)).getText().toString().equals("検索"));
        // Unchecking the search row moves its icon into the disabled toolbar list.
        check.findViewById(R.id.idCatalogToolbarListViewItemCheckBox).performClick();
        assertTrue(icons(toolbar, R.id.idCatalogToolbarDisable).contains(R.drawable.menu_ico_catalog_toolbar_search));
        DragSortListView drag = (DragSortListView) items;
        // Dragging row 0 down to row 2 must leave reload first in the enabled list.
        assertTrue(drag.startDrag(0, items.getChildAt(0).getTop() + 1));
        drag.stopDrag(items.getChildAt(2).getTop() + 1, false);
        assertEquals(R.drawable.menu_ico_catalog_toolbar_reload, (int) icons(toolbar, R.id.idCatalogToolbarEnable).get(0));
        // Resuming the catalog makes it read the toolbar setup again, so the new order and the
        // removed search button appear.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(catalog);
        List<Integer> icons = icons(catalog, R.id.idCatalogCustomToolbar);
        assertEquals(R.drawable.menu_ico_catalog_toolbar_reload, (int) icons.get(0));
        assertEquals(R.drawable.menu_ico_catalog_toolbar_post, (int) icons.get(1));
        assertFalse(icons.contains(R.drawable.menu_ico_catalog_toolbar_search));
    }
}
