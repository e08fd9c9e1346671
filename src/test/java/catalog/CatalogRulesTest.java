/*
 * Robolectric tests for catalog rules. Extract and ignore words must match thread titles across
 * full-width and half-width forms and letter case. The long-press setting acts at once. Extract
 * words are cut in length, refused when blank or repeated, and capped in number. Each test seeds a
 * board and threads through shared helpers, opens the catalog, drives it, and checks the rows, the
 * shown text or the latest toast.
 */
package catalog;

import static jp.zallatro.futabaviewer.CatalogJobsTest.board;
import static jp.zallatro.futabaviewer.CatalogJobsTest.key;
import static jp.zallatro.futabaviewer.CatalogJobsTest.longPress;
import static jp.zallatro.futabaviewer.CatalogJobsTest.open;
import static jp.zallatro.futabaviewer.CatalogJobsTest.overflow;
import static jp.zallatro.futabaviewer.Jobs.prefs;
import static jp.zallatro.futabaviewer.CatalogJobsTest.rows;
import static jp.zallatro.futabaviewer.CatalogJobsTest.store;
import static jp.zallatro.futabaviewer.CatalogJobsTest.thread;
import static jp.zallatro.futabaviewer.CatalogJobsTest.toast;
import static jp.zallatro.futabaviewer.CatalogListsJobsTest.answer;
import static jp.zallatro.futabaviewer.CatalogListsJobsTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import database.DatabaseQuery;

import java.util.List;

import jp.zallatro.futabaviewer.AppTestRunner;
import jp.zallatro.futabaviewer.CatalogActivity;
import jp.zallatro.futabaviewer.CatalogExtractActivity;
import jp.zallatro.futabaviewer.Jobs;
import jp.zallatro.futabaviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the catalog's jobs rest on: word matching, the long-press modes, the word limits. */
@RunWith(AppTestRunner.class)
public class CatalogRulesTest {

    @Test
    public void extractAndIgnoreWordsMatchTitlesWhateverTheirWidthOrCase() throws Exception {
        board();
        // A full-width lowercase title against a half-width capitalised word, and the reverse for
        // the ignore word, so matching has to fold width and case both ways.
        thread("ｃａｔ画像", 0);
        thread("DOG画像", 0);
        thread("鳥のスレ", 0);
        DatabaseQuery dbQuery = new DatabaseQuery(RuntimeEnvironment.getApplication());
        dbQuery.insertCatalogExtractData(key, "Cat");
        dbQuery.insertCatalogIgnoreData(key, "ｄｏｇ");
        dbQuery.close();
        CatalogActivity catalog = open();
        // The ignore word drops the DOG thread; the cat and bird threads remain, with the matched
        // word shown after the cat row's title.
        assertEquals(2, rows(catalog).getCount());
        assertTrue(Jobs.shown(catalog).startsWith("0\nｃａｔ画\nCat\n0\n鳥のスレ\n"));
    }

    @Test
    public void theLongPressModeActsAtOnceAndADeletionRequestForAGoneThreadShowsTheBoardsAnswer() throws Exception {
        board();
        thread("猫のスレ", 0);
        // The long-tap mode is read when the catalog opens. The first press adds the thread, and
        // the second finds it already added.
        prefs().edit().putString("controlCatalogLongTap", "add").commit();
        CatalogActivity catalog = open();
        longPress(catalog, 0);
        toast("猫のスレ をタブに追加しました");
        longPress(catalog, 0);
        toast("既に追加されています");
        prefs().edit().putString("controlCatalogLongTap", "del").commit();
        // Reopening the catalog picks up the changed mode.
        catalog = open();
        // Clearing store removes the thread from the board the app talks to, so the deletion
        // request gets the board's not-found answer as a toast.
        store.reset();
        longPress(catalog, 0);
        toast("記事がみつかりません");
    }

    @Test
    public void anExtractWordIsCutToTenLettersAndAnEmptyRepeatedOrFiveHundredthOneIsRefused() throws Exception {
        board();
        thread("猫のスレ", 0);
        CatalogActivity catalog = open();
        overflow(catalog, "監視ワード");
        CatalogExtractActivity extract = Jobs.next(catalog);
        shadowOf(extract).clickMenuItem(R.id.idMenuCatalogExtractAdd);
        answer(extract, CatalogExtractAddDialogFragment.class, R.id.idCatalogAddExtractWordEditText, "１２３４５６７８９０ab", DialogInterface.BUTTON_POSITIVE);
        // Twelve characters are typed and the first ten are kept.
        assertEquals(List.of("１２３４５６７８９０"), words(extract));
        shadowOf(extract).clickMenuItem(R.id.idMenuCatalogExtractAdd);
        answer(extract, CatalogExtractAddDialogFragment.class, R.id.idCatalogAddExtractWordEditText, "１２３４５６７８９０", DialogInterface.BUTTON_POSITIVE);
        // The same word again is refused with the duplicate toast.
        toast("登録済みのワードです\n１２３４５６７８９０\n");
        // the refused word comes back in a new dialog; emptied, it is refused again
        answer(extract, CatalogExtractAddDialogFragment.class, R.id.idCatalogAddExtractWordEditText, "　 ", DialogInterface.BUTTON_POSITIVE);
        toast("ワードを入力してください\n");
        assertEquals(1, words(extract).size());
        DatabaseQuery dbQuery = new DatabaseQuery(extract);
        // The one stored word plus these 498 makes 499, so the single add below reaches 500.
        for (int i = 0; i < 498; i++) dbQuery.insertCatalogExtractData(extract.getIntent().getStringExtra("strBoardKey"), "w" + i);
        dbQuery.close();
        shadowOf(extract).clickMenuItem(R.id.idMenuCatalogExtractAdd);
        answer(extract, CatalogExtractAddDialogFragment.class, R.id.idCatalogAddExtractWordEditText, "五百", DialogInterface.BUTTON_POSITIVE);
        // 500 words are accepted.
        assertEquals(500, words(extract).size());
        shadowOf(extract).clickMenuItem(R.id.idMenuCatalogExtractAdd);
        // At 500, pressing the add menu item alone raises the limit toast.
        toast("監視ワードはこれ以上登録できません");
    }
}
