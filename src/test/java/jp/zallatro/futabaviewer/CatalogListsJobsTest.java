/*
 * Robolectric tests that drive the catalog's list screens for hidden threads, extract words and
 * ignore words through their menu items and dialogs, then check both the list rows and the catalog
 * rows those lists change. The helpers words, tapRow and answer read the screen's ListView, click
 * a row by its text, and fill in and confirm a dialog. Board and thread setup, opening the catalog
 * and waiting for it come from CatalogJobsTest, so each test calls board() before anything else.
 * Each list test also stores a row under the board key "other" and checks that clearing the list
 * leaves that row in place.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.CatalogJobsTest.board;
import static jp.zallatro.futabaviewer.CatalogJobsTest.dialog;
import static jp.zallatro.futabaviewer.Jobs.find;
import static jp.zallatro.futabaviewer.CatalogJobsTest.loaded;
import static jp.zallatro.futabaviewer.CatalogJobsTest.longPress;
import static jp.zallatro.futabaviewer.CatalogJobsTest.open;
import static jp.zallatro.futabaviewer.CatalogJobsTest.overflow;
import static jp.zallatro.futabaviewer.CatalogJobsTest.rows;
import static jp.zallatro.futabaviewer.CatalogJobsTest.tap;
import static jp.zallatro.futabaviewer.CatalogJobsTest.thread;
import static jp.zallatro.futabaviewer.CatalogJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import catalog.CatalogContextDialogFragment;
import catalog.CatalogExtractAddDialogFragment;
import catalog.CatalogExtractClearDialogFragment;
import catalog.CatalogExtractEditDialogFragment;
import catalog.CatalogIgnoreAddDialogFragment;
import catalog.CatalogIgnoreClearDialogFragment;
import catalog.CatalogIgnoreEditDialogFragment;
import catalog.CatalogRefuseClearDialogFragment;
import catalog.CatalogRefuseDeleteDialogFragment;
import database.DatabaseQuery;

/** The catalog's hidden-thread, extract and ignore lists, each reached from the catalog's toolbar, and every list screen when recreated. */
@RunWith(AppTestRunner.class)
public class CatalogListsJobsTest {

    /** The list screen's rows. */
    public static List<String> words(Activity activity) {
        // The predicate accepts any ListView, so the first one found under the decor view is the
        // list that is read.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, v -> true);
        List<String> words = new ArrayList<>();
        // Rows come from the adapter, not from the visible children, so rows scrolled off screen
        // still count; a hidden-thread row's toString gives the title, a newline, then the thread
        // URL.
        for (int i = 0; i < list.getAdapter().getCount(); i++) words.add(list.getAdapter().getItem(i).toString());
        return words;
    }

    /** Taps the list screen's row with this text. */
    public static void tapRow(Activity activity, String text) {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, v -> true);
        // The adapter position is reused as the child index, which matches only while the list's
        // first row is on screen.
        int i = words(activity).indexOf(text);
        list.performItemClick(list.getChildAt(i), i, i);
    }

    /** Types the word (if any) into the dialog of this class and presses the button. */
    public static void answer(Activity activity, Class<? extends DialogFragment> cls, int intEdit, String word, int intButton)
            throws Exception {
        // The dialog belonging to this fragment class, as found by CatalogJobsTest.dialog.
        AlertDialog dialog = dialog(activity, cls);
        // Callers pass null, with 0 as the id, for confirmation dialogs that have no text field.
        if (word != null) ((EditText) dialog.findViewById(intEdit)).setText(word);
        dialog.getButton(intButton).performClick();
        // Waiting for the dismissal lets the button's action finish, so the next assertion sees
        // the updated list.
        until(() -> !dialog.isShowing());
    }

    /**
     * Each list screen is built, recreated as on a configuration change, and must then still be
     * open and show its clear dialog from the menu.
     */
    @Test
    public void listScreensStayOpenAndUsableWhenTheSystemRecreatesThem() throws Exception {
        // Stores the board whose key, CatalogJobsTest.key, is passed to every screen as the
        // strBoardKey extra.
        board();
        // Pairs of a screen class and the clear menu item that screen must still answer after
        // recreation.
        Object[][] screens = {{CatalogExtractActivity.class, R.id.idMenuCatalogExtractClear}, {CatalogIgnoreActivity.class, R.id.idMenuCatalogIgnoreClear},
            {CatalogRefuseActivity.class, R.id.idMenuCatalogRefuseClear}, {ThreadIgnoreActivity.class, R.id.idMenuThreadIgnoreClear},
            {ThreadRefuseActivity.class, R.id.idMenuThreadRefuseClear}};
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0], new Intent().putExtra("strBoardKey", CatalogJobsTest.key))
                .setup().recreate().get();
            // The screen's class name is the failure message, so a failing run names the screen
            // that finished itself.
            assertFalse(activity.getLocalClassName(), activity.isFinishing());
            // Counts the dialogs already shown so the check below needs exactly one new one, even
            // though earlier screens left theirs open.
            int intShown = ShadowDialog.getShownDialogs().size();
            shadowOf(activity).clickMenuItem((Integer) screen[1]);
            until(() -> ShadowDialog.getShownDialogs().size() == intShown + 1);
        }
    }

    /**
     * Hides two of three threads from the catalog's row menu, then deletes one entry from the
     * hidden list and clears the rest.
     */
    @Test
    public void theHiddenThreadListDeletesOneAndClearsAll() throws Exception {
        board();
        thread("猫のスレ", 0);
        thread("犬のスレ", 0);
        thread("鳥のスレ", 0);
        CatalogActivity catalog = open();
        // Each pass long-presses the top row and picks the first menu item; the list below shows
        // that res/2 and res/3 are hidden, leaving res/1.
        for (int i = 0; i < 2; i++) {
            longPress(catalog, 0);
            shadowOf((AlertDialog) dialog(catalog, CatalogContextDialogFragment.class)).clickOnItem(0);
            loaded(catalog);
        }
        // Two of the three threads are hidden, so one catalog row is left.
        assertEquals(1, rows(catalog).getCount());
        overflow(catalog, "ＮＧスレッド");
        CatalogRefuseActivity refuse = Jobs.next(catalog);
        // The title counts the entries: two hidden threads give "2個".
        assertEquals("ＮＧスレッド 2個", refuse.getActionBar().getTitle().toString());
        String dog = "犬のスレ\n" + CatalogJobsTest.URL + "res/2.htm";
        assertTrue(words(refuse).contains(dog));
        tapRow(refuse, dog);
        // The delete confirmation has no text field, hence id 0 and a null word.
        answer(refuse, CatalogRefuseDeleteDialogFragment.class, 0, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("鳥のスレ\n" + CatalogJobsTest.URL + "res/3.htm"), words(refuse));
        assertEquals("ＮＧスレッド 1個", refuse.getActionBar().getTitle().toString());
        DatabaseQuery db = new DatabaseQuery(refuse);
        // An entry for another board, which clearing this board's list must not touch.
        db.insertCatalogRefuseData("other", "他の板のスレ", "http://img.2chan.net/b/res/1.htm");
        shadowOf(refuse).clickMenuItem(R.id.idMenuCatalogRefuseClear);
        answer(refuse, CatalogRefuseClearDialogFragment.class, 0, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, words(refuse).size());
        assertEquals(1, db.getCatalogRefuseListByBoardKey("other").size());
        db.close();
        // With the hidden list cleared, a reload brings all three threads back.
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_reload);
        until(() -> rows(catalog).getCount() == 3);
    }

    /**
     * Adds, edits, deletes and clears extract words, and checks that a thread matching a word is
     * moved to the top of the catalog.
     */
    @Test
    public void extractWordsAreAddedEditedDeletedAndClearedAndPutTheirThreadsFirst() throws Exception {
        board();
        thread("猫のスレ", 0);
        thread("犬のスレ", 0);
        CatalogActivity catalog = open();
        overflow(catalog, "監視ワード");
        CatalogExtractActivity extract = Jobs.next(catalog);
        shadowOf(extract).clickMenuItem(R.id.idMenuCatalogExtractAdd);
        // The typed "ね こ" is stored as "ねこ", so the space is removed before saving.
        answer(extract, CatalogExtractAddDialogFragment.class, R.id.idCatalogAddExtractWordEditText, "ね こ", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("ねこ"), words(extract));
        tapRow(extract, "ねこ");
        answer(extract, CatalogExtractEditDialogFragment.class, R.id.idCatalogEditExtractWordEditText, "猫", DialogInterface.BUTTON_POSITIVE);
        assertEquals("監視ワード 1個", extract.getActionBar().getTitle().toString());
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_reload);
        loaded(catalog);
        // After the edit to "猫" and a reload, the matching thread comes first and its row also
        // shows the word that matched, ahead of "犬のスレ".
        assertTrue(Jobs.shown(catalog).startsWith("0\n猫のスレ\n猫\n0\n犬のスレ\n"));

        shadowOf(extract).clickMenuItem(R.id.idMenuCatalogExtractAdd);
        answer(extract, CatalogExtractAddDialogFragment.class, R.id.idCatalogAddExtractWordEditText, "犬", DialogInterface.BUTTON_POSITIVE);
        tapRow(extract, "犬");
        // In the edit dialog the neutral button deletes the word instead of saving it.
        answer(extract, CatalogExtractEditDialogFragment.class, 0, null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(List.of("猫"), words(extract));
        DatabaseQuery db = new DatabaseQuery(extract);
        db.insertCatalogExtractData("other", "鳥");
        shadowOf(extract).clickMenuItem(R.id.idMenuCatalogExtractClear);
        answer(extract, CatalogExtractClearDialogFragment.class, 0, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, words(extract).size());
        // The clear removed only this board's words; the word stored for "other" is still there.
        assertEquals(1, db.getCatalogExtractListByBoardKey("other").size());
        db.close();
    }

    /**
     * Ignore words: one is added and edited, hides its thread until NG is switched off and on
     * again, then ignore words are deleted and cleared.
     */
    @Test
    public void ignoreWordsHideTheirThreadsWhileNgIsOnAndAreEditedDeletedAndCleared() throws Exception {
        board();
        thread("猫のスレ", 0);
        thread("犬のスレ", 0);
        CatalogActivity catalog = open();
        overflow(catalog, "ＮＧワード");
        CatalogIgnoreActivity ignore = Jobs.next(catalog);
        shadowOf(ignore).clickMenuItem(R.id.idMenuCatalogIgnoreAdd);
        answer(ignore, CatalogIgnoreAddDialogFragment.class, R.id.idCatalogAddIgnoreWordEditText, "鳥", DialogInterface.BUTTON_POSITIVE);
        tapRow(ignore, "鳥");
        // The edit replaces "鳥" with "犬", so the list holds one word and the title counts 1.
        answer(ignore, CatalogIgnoreEditDialogFragment.class, R.id.idCatalogEditIgnoreWordEditText, "犬", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("犬"), words(ignore));
        assertEquals("カタログＮＧワード 1個", ignore.getActionBar().getTitle().toString());
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_reload);
        // The reload hides "犬のスレ", leaving one of the two rows.
        until(() -> rows(catalog).getCount() == 1);
        // Turning NG off shows both rows again, and turning it back on hides the matching thread
        // once more.
        overflow(catalog, "ＮＧを無効にする");
        until(() -> rows(catalog).getCount() == 2);
        overflow(catalog, "ＮＧを有効にする");
        until(() -> rows(catalog).getCount() == 1);

        tapRow(ignore, "犬");
        // The neutral button deletes "犬", leaving the list empty before "猫" is added for the
        // clear.
        answer(ignore, CatalogIgnoreEditDialogFragment.class, 0, null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, words(ignore).size());
        shadowOf(ignore).clickMenuItem(R.id.idMenuCatalogIgnoreAdd);
        answer(ignore, CatalogIgnoreAddDialogFragment.class, R.id.idCatalogAddIgnoreWordEditText, "猫", DialogInterface.BUTTON_POSITIVE);
        DatabaseQuery db = new DatabaseQuery(ignore);
        db.insertCatalogIgnoreData("other", "鳥");
        shadowOf(ignore).clickMenuItem(R.id.idMenuCatalogIgnoreClear);
        answer(ignore, CatalogIgnoreClearDialogFragment.class, 0, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, words(ignore).size());
        assertEquals(1, db.getCatalogIgnoreListByBoardKey("other").size());
        db.close();
        // The clear removed "猫" as well, so both threads are shown after the reload.
        tap(catalog, R.drawable.menu_ico_catalog_toolbar_reload);
        until(() -> rows(catalog).getCount() == 2);
    }
}
