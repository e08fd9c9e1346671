/*
 * Drives the app's thread screen end to end under Robolectric, as a user would reach it: board
 * list, then catalog, then a thread tab. Each test seeds the in-process Store with posts, opens
 * the thread through `openFromStart` or `openFromCatalog`, works the toolbar, overflow menu,
 * context dialogs and links, and checks toasts, shown text, list data and started intents. The
 * helpers at the bottom click, wait and read screens, and most of them idle the main looper so
 * that work posted by the app runs before the check. `thread()` runs before every test and leaves
 * a board holding one opening post with an image and one reply that quotes it.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.Jobs.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import database.DatabaseQuery;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import post.PostConfirmDialogFragment;

import stubserver.Store;
import thread.ThreadContextDialogFragment;
import thread.ThreadDownloadCacheConfirmDialogFragment;
import thread.ThreadEraseDialogFragment;
import thread.ThreadExtractionDialogFragment;
import thread.ThreadExtractionKeywordDialogFragment;
import thread.ThreadIgnoreAddDialogFragment;
import thread.ThreadIgnoreEditDialogFragment;
import thread.ThreadImageContextDialogFragment;
import thread.ThreadNgKeywordClearDialogFragment;
import thread.ThreadNgRegisterDialogFragment;
import thread.ThreadQuoteDialogFragment;
import thread.ThreadRefuseAddDialogFragment;
import thread.ThreadResponseData;
import thread.ThreadSaveHtmlDialogFragment;
import thread.ThreadSpeechDialogFragment;
import thread.ThreadTabFragment;
import thread.ThreadTabSelectorContextDialogFragment;
import thread.ThreadWebSearchDialogFragment;

/** The jobs of threads in tabs, from the board list and the catalog, against the stand-ins. */
@RunWith(AppTestRunner.class)
public class ThreadJobsTest {

    /**
     * Board address shared by every test; thread URLs are built from it as BOARD + "res/" + number
     * + ".htm", which several assertions compare against exactly.
     */
    static final String BOARD = "http://may.2chan.net/b/";
    /**
     * Reset by `thread()` before each test, so posts, erasures and soudane counts never carry over
     * from one test to the next.
     */
    Store store;
    Store.Board board;
    /**
     * The opening post; replies are created with op.no as their parent, and the responses that
     * follow are addressed as op.no + 1, op.no + 2 and so on in header lookups.
     */
    Store.Post op;

    @Before
    public void thread() throws Exception {
        // The store comes back from Jobs before anything else uses it, since the board and both
        // posts are added to it.
        store = Jobs.standIns();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger is on the screen
        // A fresh board named as the app will list it; `catalog()` registers the same name and
        // address with the app, so the two must match.
        board = store.addBoard(BOARD, "二次元裏", 30);
        // Parent 0 makes this a new thread, which carries an image from `png()` and the delete key
        // "pw"; some tests later erase it with that key.
        op = store.post(board, 0, "", "", "", "スレ本文", "pw", "a.png", png());
        // Reply number 1, whose first line quotes the opening text, so tests can tap it as a quote
        // link and see it quoted again as ">>スレ本文".
        store.post(board, op.no, "としあき", "", "", ">スレ本文\n返事", "pw", null, null);
    }

    @Test
    public void opensAThreadAndShowsItsCachedCopyOnceGone() throws Exception {
        store.soudane(board, op.no);
        // With the reply already there, 26 more responses make 27, so the last one is numbered 27,
        // as the final assertion expects.
        for (int i = 0; i < 26; i++) store.post(board, op.no, "", "sage", "", "埋め", "", null, null); // the thread grows old
        ThreadTabActivity activity = openFromStart();
        String shown = shown(activity);
        assertTrue(shown, shown.contains("0 無題 名無し") && shown.contains("1レス そうだねx1 No." + op.no)
                && shown.contains("スレ本文\n\nこのスレは古いので、もうすぐ消えます。")
                && shown.contains("1 無題 としあき") && shown.contains(">スレ本文\n返事"));
        // 27 is the response count worked out above: one reply plus 26 filler posts.
        assertTrue(shown, shown.contains("27レス　") && shown.contains("消えます"));
        ImageView thumb = (ImageView) row(activity, "No." + op.no).findViewById(R.id.idThreadListItemThumb);
        // The thumbnail loads in the background, so the test waits for it before jumping to the
        // bottom.
        Jobs.waitUntil(() -> thumb.getDrawable() != null);
        tap(activity, R.drawable.menu_ico_thread_toolbar_bottom);
        shown = shown(activity);
        assertTrue(shown, shown.contains("埋め\n\nこのスレは古いので、もうすぐ消えます。") && shown.matches("(?s).*消滅：.*（あと.*）1人.*"));
        // Removing the thread with its key, then reloading, must leave the saved copy on screen
        // with a notice instead of an empty list; the "消滅：" countdown line must go and response 27
        // must remain.
        store.erase(board, op.no, "pw", false);
        tap(activity, R.drawable.menu_ico_thread_toolbar_reload);
        waitToast("スレッドは落ちています");
        shown = shown(activity);
        assertTrue(shown, shown.contains("落ちました") && shown.contains("27 無題 名無し [sage]") && !shown.contains("消滅："));
    }

    @Test
    public void reloadsWithTheNewResponsesBannerAndTheReplyToYouToast() throws Exception {
        ThreadTabActivity activity = openFromStart();
        // Two responses are added behind the app's back, so the next reload reports exactly two
        // new ones.
        store.post(board, op.no, "", "", "", "二つ目", "", null, null);
        store.post(board, op.no, "", "", "", "三つ目", "", null, null);
        tap(activity, R.drawable.menu_ico_thread_toolbar_reload);
        waitToast("新着レス2件");
        tap(activity, R.drawable.menu_ico_thread_toolbar_bottom);
        assertTrue(shown(activity).contains("新着レス 2件\n2 無題"));
        tap(activity, R.drawable.menu_ico_thread_toolbar_top);
        // A pull gesture from the top triggers another load; nothing changed since the reload, so
        // the toast differs.
        pullDown(fragment(activity).mPullToRefreshListView);
        waitToast("新着なし");
        tap(activity, R.drawable.menu_ico_thread_toolbar_post);
        PostResponseActivity reply = Jobs.next(activity);
        ((TextView) reply.findViewById(R.id.idPostEditTextComment)).setText("わたしの書き込み");
        ((TextView) reply.findViewById(R.id.idPostEditTextDeleteKey)).setText("key");
        button(reply.findViewById(R.id.idPostResponseCustomToolbar), R.drawable.menu_ico_post_send).performClick();
        press(alert(reply, PostConfirmDialogFragment.class), AlertDialog.BUTTON_POSITIVE);
        // The reply screen finishes only after the post went through; its result is then handed to
        // the thread screen, which reloads to five rows: the opening post, the first reply, two
        // others and the user's own.
        Jobs.waitUntil(reply::isFinishing);
        shadowOf(activity).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), null);
        Jobs.waitUntil(() -> list(activity).size() == 5);
        // A response quoting the user's own text must produce the reply-to-you toast that names
        // the quoted line and the count.
        store.post(board, op.no, "", "", "", ">わたしの書き込み\nそれな", "", null, null);
        tap(activity, R.drawable.menu_ico_thread_toolbar_reload);
        waitToast("わたしの書き込み\n\n返信あり 1レス");
    }

    @Test
    public void keepsSeveralThreadsInTabsToSwitchAndClose() throws Exception {
        store.post(board, 0, "", "", "", "二つ目のスレ", "pw", null, null);
        CatalogActivity catalog = catalog();
        openFromCatalog(catalog, 0);
        // Opening times are kept in whole seconds, so without this pause both tabs could share a
        // time and their order would be unclear.
        Thread.sleep(1000); // tabs are ordered by their opening time in seconds
        ThreadTabActivity activity = openFromCatalog(catalog, 1);
        assertEquals(2, activity.arrThreadTabList.size());
        tap(activity, R.drawable.menu_ico_thread_toolbar_tab);
        HorizontalListView selector = (HorizontalListView) activity.findViewById(R.id.idThreadTabSelector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        // With exactly two tabs, 1 minus the current index is the index of the other tab, e.g. 1 -
        // 0 = 1.
        int other = 1 - activity.mThreadTabViewPager.getCurrentItem();
        selector.performItemClick(null, other, other);
        Jobs.waitUntil(() -> list(activity).size() > 0);
        assertTrue(shown(activity).contains("二つ目のスレ"));
        // The listener is called directly with null as the view; only the position matters here.
        selector.getOnItemLongClickListener().onItemLongClick(selector, null, other, other);
        AlertDialog menu = alert(activity, ThreadTabSelectorContextDialogFragment.class);
        assertEquals(4, menu.getListView().getCount());
        // Item 3 of the four-item tab menu closes the chosen tab, which drops the count to 1 and
        // leaves the first thread shown.
        shadowOf(menu).clickOnItem(3);
        assertEquals(1, activity.arrThreadTabList.size());
        assertTrue(shown(activity).contains("スレ本文"));
        // Closing from the overflow menu with one tab left finishes the whole screen.
        overflow(activity, R.id.idMenuThreadToolbarClose);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repliesQuicklyOrWithChosenQuotes() throws Exception {
        ThreadTabActivity activity = openFromStart();
        tap(activity, R.drawable.menu_ico_thread_toolbar_post);
        PostResponseActivity post = Jobs.next(activity);
        assertEquals(BOARD + "res/" + op.no + ".htm", post.getIntent().getStringExtra("strThreadUrl"));
        // Quick reply on response 1 prefixes each of its lines with ">": ">スレ本文" and "返事" become
        // ">>スレ本文\n>返事\n".
        context(activity, 1, R.id.idThreadDialogContextQuick);
        post = Jobs.next(activity);
        assertEquals(">>スレ本文\n>返事\n", text(post.getWindow().getDecorView(), R.id.idPostEditTextComment));
        context(activity, 1, R.id.idThreadDialogContextQuote);
        AlertDialog quote = alert(activity, ThreadQuoteDialogFragment.class);
        // Checking item 0 and pressing the negative button still opens a reply, with a No. line
        // added after the quoted lines.
        shadowOf(quote).clickOnItem(0);
        press(quote, AlertDialog.BUTTON_NEGATIVE);
        post = Jobs.next(activity);
        assertEquals(">>スレ本文\n>返事\n>No.2\n", text(post.getWindow().getDecorView(), R.id.idPostEditTextComment));
        context(activity, 1, R.id.idThreadDialogContextCopy);
        quote = alert(activity, ThreadQuoteDialogFragment.class);
        shadowOf(quote).clickOnItem(2);
        // The neutral button copies the chosen lines, here only item 2, to the clipboard instead
        // of opening a reply.
        press(quote, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("返事\n", clipboard(activity));
    }

    @Test
    public void soudaneRaisesTheShownCount() throws Exception {
        ThreadTabActivity activity = openFromStart();
        // One soudane is already on the server and the context action adds a second, so both the
        // toast and the refreshed header must read x2.
        store.soudane(board, op.no + 1);
        context(activity, 1, R.id.idThreadDialogContextSoudane);
        waitToast("そうだねx2");
        assertTrue(text(row(activity, "No." + (op.no + 1)), R.id.idThreadListItemHeader).contains("そうだねx2"));
    }

    @Test
    public void requestsDeletionAndErasesOwnResponsesWithTheDeleteKey() throws Exception {
        // Both new responses use "mine" as their key; list indexes are 0 for the opening post, 1
        // for the reply, 2 for the one with the image and 3 for the plain one.
        store.post(board, op.no, "", "", "", "画像つき", "mine", "b.png", png());
        store.post(board, op.no, "", "", "", "消すレス", "mine", null, null);
        ThreadTabActivity activity = openFromStart();
        context(activity, 1, R.id.idThreadDialogContextDel);
        waitToast("送信しました");
        // Index 3 goes first and is erased whole; index 2 goes next with only its image checked,
        // so its text stays while its image goes.
        for (int index = 3; index >= 2; index--) {
            context(activity, index, R.id.idThreadDialogContextErase);
            AlertDialog erase = alert(activity, ThreadEraseDialogFragment.class);
            ((TextView) erase.findViewById(R.id.idThreadDialogEraseDeleteKeyEditText)).setText("mine");
            ((CheckBox) erase.findViewById(R.id.idThreadDialogEraseOnlyImageCheckBox)).setChecked(index == 2);
            press(erase, AlertDialog.BUTTON_POSITIVE);
            // The wait also needs the loader to be idle, so the next round does not start while
            // the app is still reloading after an erase.
            Jobs.waitUntil(() -> !fragment(activity).bolRequestLoader && list(activity).get(3).strResponseText.contains("書き込みをした人によって削除されました"));
        }
        Jobs.waitUntil(() -> list(activity).get(2).strSrcUrl.isEmpty());
        assertEquals("画像つき", list(activity).get(2).strResponseText);
        // Only index 3 lost its text, so the count of deleted responses reads 1.
        assertTrue(shown(activity).contains("スレ本文\n削除された記事が1件あります."));
        // Three deletion requests in all on response 1 make the server isolate it. The toast is
        // reset between requests, because `waitToast` only compares the latest text and an old
        // identical toast would pass at once.
        context(activity, 1, R.id.idThreadDialogContextDel); // two more requests isolate the response
        waitToast("送信しました");
        ShadowToast.reset();
        context(activity, 1, R.id.idThreadDialogContextDel);
        waitToast("送信しました");
        tap(activity, R.drawable.menu_ico_thread_toolbar_reload);
        Jobs.waitUntil(() -> list(activity).get(1).bolIsolated);
        assertTrue(shown(activity).contains("削除依頼によって隔離されました"));
    }

    @Test
    public void registersANgHeaderWordFromAResponseAndHidesItsMatches() throws Exception {
        store.post(board, op.no, "なまえ", "", "", "消えるレス", "", null, null);
        ThreadTabActivity activity = openFromStart();
        // Index 2 is the response posted under the name なまえ; the NG dialog's first offered word is
        // that name.
        context(activity, 2, R.id.idThreadDialogContextNg);
        AlertDialog words = alert(activity, ThreadNgRegisterDialogFragment.class);
        assertEquals("なまえ", words.getListView().getAdapter().getItem(0));
        shadowOf(words).clickOnItem(0);
        assertEquals("なまえ\n登録しました", ShadowToast.getTextOfLatestToast());
        // Registration hides the matching response by clearing its display flag, while the other
        // responses stay shown.
        Jobs.waitUntil(() -> !list(activity).get(2).bolDisplay);
        String shown = shown(activity);
        assertTrue(shown, !shown.contains("消えるレス") && shown.contains("1 無題 としあき"));
        overflow(activity, R.id.idMenuThreadToolbarNgDisable);
        Jobs.waitUntil(() -> list(activity).get(2).bolDisplay);
        shown(activity);
        // The list jumps to the bottom because the shown-text check covers only laid-out rows, and
        // the unhidden response must be among them.
        tap(activity, R.drawable.menu_ico_thread_toolbar_bottom);
        assertTrue(shown(activity).contains("消えるレス"));
    }

    @Test
    public void managesTheNgWordListsAddEditDeleteClear() throws Exception {
        ThreadTabActivity activity = openFromStart();
        overflow(activity, R.id.idMenuThreadToolbarIgnore);
        ThreadIgnoreActivity ignore = Jobs.next(activity);
        ignore.onOptionsItemSelected(new RoboMenuItem(R.id.idMenuThreadIgnoreAdd));
        AlertDialog add = alert(ignore, ThreadIgnoreAddDialogFragment.class);
        ((TextView) add.findViewById(R.id.idThreadAddIgnoreWordEditText)).setText("返");
        press(add, AlertDialog.BUTTON_POSITIVE);
        ListView words = (ListView) ignore.findViewById(android.R.id.list);
        shadowOf(words).performItemClick(0);
        AlertDialog edit = alert(ignore, ThreadIgnoreEditDialogFragment.class);
        assertEquals("返", text(edit.getWindow().getDecorView(), R.id.idThreadEditIgnoreWordEditText));
        ((TextView) edit.findViewById(R.id.idThreadEditIgnoreWordEditText)).setText("返事");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("返事", words.getAdapter().getItem(0));
        assertTrue(shown(ignore).contains(" 1個"));
        tap(activity, R.drawable.menu_ico_thread_toolbar_reload);
        Jobs.waitUntil(() -> !list(activity).get(1).bolDisplay);
        shadowOf(words).performItemClick(0);
        // The edit dialog's neutral button removes the word, leaving the list empty.
        press(alert(ignore, ThreadIgnoreEditDialogFragment.class), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, words.getAdapter().getCount());

        overflow(activity, R.id.idMenuThreadToolbarRefuse);
        ThreadRefuseActivity refuse = Jobs.next(activity);
        // Two refuse words are added one by one, then the clear dialog empties the list in one
        // step.
        for (String word : new String[] {"あき", "ID:"}) {
            refuse.onOptionsItemSelected(new RoboMenuItem(R.id.idMenuThreadRefuseAdd));
            add = alert(refuse, ThreadRefuseAddDialogFragment.class);
            ((TextView) add.findViewById(R.id.idThreadAddRefuseWordEditText)).setText(word);
            press(add, AlertDialog.BUTTON_POSITIVE);
        }
        words = (ListView) refuse.findViewById(android.R.id.list);
        assertEquals(2, words.getAdapter().getCount());
        refuse.onOptionsItemSelected(new RoboMenuItem(R.id.idMenuThreadRefuseClear));
        press(alert(refuse, ThreadNgKeywordClearDialogFragment.class), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, words.getAdapter().getCount());
    }

    @Test
    public void extractsResponsesIntoPopups() throws Exception {
        // Turning on both flags gives each post an ID and an IP, which the extraction menu needs
        // for its ID and IP items.
        board.ids = true;
        board.ips = true;
        store.post(board, op.no, "", "", "", "画像のレス", "pw", "b.png", png());
        ThreadTabActivity activity = openFromStart();
        row(activity, "No." + op.no).findViewById(R.id.idThreadListItemHeader).performLongClick();
        AlertDialog menu = alert(activity, ThreadExtractionDialogFragment.class);
        // The header menu offers three extractions; items 0, 1 and 2 give replies to this post,
        // same ID and same IP, and each shows its own popup title.
        assertEquals(3, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(0);
        assertEquals("返信レス No." + op.no, text(popup(), R.id.idThreadExtractWindowTitle));
        shadowOf(menu).clickOnItem(1);
        assertTrue(text(popup(), R.id.idThreadExtractWindowTitle).startsWith("ID:"));
        // All three posts (opening post, reply, image response) share one ID and one IP in this
        // store, hence 3 rows each time.
        assertEquals(3, ((ListView) popup().findViewById(R.id.idThreadExtractWindowListView)).getCount());
        shadowOf(menu).clickOnItem(2);
        assertTrue(text(popup(), R.id.idThreadExtractWindowTitle).startsWith("IP:192.0.2.*("));
        assertEquals(3, ((ListView) popup().findViewById(R.id.idThreadExtractWindowListView)).getCount());
        tap(activity, R.drawable.menu_ico_thread_toolbar_extract);
        PopupMenu extract = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(extract).getOnMenuItemClickListener().onMenuItemClick(extract.getMenu().findItem(R.id.idMenuThreadToolbarExtractImage));
        assertEquals("画像レス", text(popup(), R.id.idThreadExtractWindowTitle));
        // The opening post and the image response carry images, so the image extraction lists 2
        // rows.
        assertEquals(2, ((ListView) popup().findViewById(R.id.idThreadExtractWindowListView)).getCount());
        overflow(activity, R.id.idMenuThreadToolbarExtractSoudane);
        // No response except the opening post has a soudane here, so this extraction finds none
        // and only toasts.
        assertEquals("該当するレスが見つかりません", ShadowToast.getTextOfLatestToast());
        overflow(activity, R.id.idMenuThreadToolbarExtractKeyword);
        AlertDialog keyword = alert(activity, ThreadExtractionKeywordDialogFragment.class);
        ((TextView) keyword.findViewById(R.id.idThreadExtractionKeywordEditText)).setText(" 返事 ");
        press(keyword, AlertDialog.BUTTON_POSITIVE);
        assertEquals("キーワード:返事", text(popup(), R.id.idThreadExtractWindowTitle));
        assertEquals(1, ((ListView) popup().findViewById(R.id.idThreadExtractWindowListView)).getCount());
    }

    @Test
    public void followsQuotesThreadLinksAndOtherLinks() throws Exception {
        // One response holds both a link to this same thread and a link elsewhere, so the test can
        // check each link kind from one row.
        store.post(board, op.no, "", "", "", "続き " + BOARD + "res/" + op.no + ".htm\nhttp://example.com/page", "", null, null);
        ThreadTabActivity activity = openFromStart();
        tapLink((TextView) row(activity, "No." + (op.no + 1)).findViewById(R.id.idThreadListItemResponse), ">スレ本文");
        assertTrue(text(popup(), R.id.idThreadPopupWindowHeader).contains("No." + op.no));
        tap(activity, R.drawable.menu_ico_thread_toolbar_bottom);
        TextView links = (TextView) row(activity, "No." + (op.no + 2)).findViewById(R.id.idThreadListItemResponse);
        tapLink(links, "http://example.com/page");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/page", browser.getDataString());
        // A thread link finishes this screen and starts a new thread screen for the linked address
        // instead of opening a browser.
        tapLink(links, BOARD + "res/");
        assertTrue(activity.isFinishing());
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadTabActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(BOARD + "res/" + op.no + ".htm", thread.getStringExtra("strThreadUrl"));

        // file names on the sio uploaders and the up uploader open in the viewer
        store.put("www.nijibox6.com/futabafiles/001/src/sa12345.png", png());
        // Each uploader path holds the 40-pixel-wide image, so the viewer's bitmap width proves
        // that the right file was fetched for each bare file name.
        store.put("dec.2chan.net/up/src/f1234.png", png());
        store.post(board, op.no, "", "", "", "sa12345.png\nf1234.png", "", null, null);
        // A second trip from the start gives a new screen that loads the new response, since the
        // previous screen has finished.
        activity = openFromStart();
        tap(activity, R.drawable.menu_ico_thread_toolbar_bottom);
        TextView files = (TextView) row(activity, "No." + (op.no + 3)).findViewById(R.id.idThreadListItemResponse);
        for (String file : new String[] {"sa12345.png", "f1234.png"}) {
            tapLink(files, file);
            ViewerActivity viewer = Jobs.next(activity);
            ViewerJobsTest.settle(() -> ViewerJobsTest.pager(viewer).mViewerImageView.getDrawable() != null);
            assertEquals(40, ((BitmapDrawable) ViewerJobsTest.pager(viewer).mViewerImageView.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void searchesWithinTheThreadAndScrolls() throws Exception {
        // Six responses "返事その0" to "返事その5", together with the reply "返事", make the 7 matches
        // counted as "1/7件".
        for (int i = 0; i < 6; i++) store.post(board, op.no, "", "", "", "返事その" + i, "", null, null);
        ThreadTabActivity activity = openFromStart();
        tap(activity, R.drawable.menu_ico_thread_toolbar_search);
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        search.setQuery("返事", false);
        assertTrue(shown(activity).contains("1/7件"));
        ViewGroup bar = (ViewGroup) search.getChildAt(0);
        // The search bar's last child moves from match 1 to 2; two taps on the second-to-last
        // child then land on match 7.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertTrue(shown(activity).contains("2/7件"));
        bar.getChildAt(bar.getChildCount() - 2).performClick();
        bar.getChildAt(bar.getChildCount() - 2).performClick();
        assertTrue(shown(activity).contains("7/7件"));
        ListView rows = fragment(activity).mPullToRefreshListView.getRefreshableView();
        // Match 7 sits near the end of the list, so the view must have scrolled past the top rows.
        assertTrue(rows.getFirstVisiblePosition() > 1 && rows.getLastVisiblePosition() >= 8);
        tap(activity, R.drawable.menu_ico_thread_toolbar_top);
        shown(activity);
        assertTrue(rows.getFirstVisiblePosition() <= 1);
        tap(activity, R.drawable.menu_ico_thread_toolbar_bottom);
        shown(activity);
        assertTrue(rows.getLastVisiblePosition() >= 8);
    }

    @Test
    public void searchesTheWebForChosenWords() throws Exception {
        store.post(board, op.no, "", "", "", "ネコ と イヌ", "", null, null);
        ThreadTabActivity activity = openFromStart();
        // Index 2 is the "ネコ と イヌ" response; items 0 and 1 are checked and the search address
        // joins them with " + ".
        context(activity, 2, R.id.idThreadDialogContextGoogle);
        AlertDialog words = alert(activity, ThreadWebSearchDialogFragment.class);
        shadowOf(words).clickOnItem(0);
        shadowOf(words).clickOnItem(1);
        press(words, AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.google.co.jp/search?q=ネコ + イヌ", browser.getDataString());
    }

    @Test
    public void opensImagesInTheViewerAndGallery() throws Exception {
        // Six text-only responses give the list enough rows to scroll, while the opening post
        // stays the only image.
        for (int i = 0; i < 6; i++) store.post(board, op.no, "", "", "", "レス" + i, "", null, null);
        ThreadTabActivity activity = openFromStart();
        ImageView thumb = (ImageView) row(activity, "No." + op.no).findViewById(R.id.idThreadListItemThumb);
        thumb.performClick();
        ViewerActivity viewer = Jobs.next(activity);
        // The viewer gets the gallery data as an extra; it holds one entry because only the
        // opening post has an image.
        assertEquals(1, ((ArrayList<?>) viewer.getIntent().getSerializableExtra("arrGalleryData")).size());
        tap(activity, R.drawable.menu_ico_thread_toolbar_gallery);
        GalleryActivity gallery = Jobs.next(activity);
        assertEquals(1, find(gallery.getWindow().getDecorView(), GridView.class).getCount());
        // Two result codes from the gallery are tried: the first makes the screen start the
        // gallery again, the second with position 1 scrolls the list so that its first visible
        // position is 2.
        shadowOf(activity).receiveResult(gallery.getIntent(), 304, new Intent().putExtra("intRequestPosition", 0));
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).receiveResult(gallery.getIntent(), 301, new Intent().putExtra("intRequestPosition", 1));
        shown(activity);
        assertEquals(2, fragment(activity).mPullToRefreshListView.getRefreshableView().getFirstVisiblePosition());
        tap(activity, R.drawable.menu_ico_thread_toolbar_top);
        String src = list(activity).get(0).strSrcUrl;
        assertTrue(src.startsWith(BOARD + "src/"));
        // For item 1 the address is read from the clipboard; item 3 sends it as EXTRA_TEXT; items
        // 2 and 5 carry it as the intent data. Each must end with the image's source address.
        for (int item : new int[] {1, 2, 3, 5}) { // copy the URL, browser, share the URL, Google image search
            row(activity, "No." + op.no).findViewById(R.id.idThreadListItemThumb).performLongClick();
            shadowOf(alert(activity, ThreadImageContextDialogFragment.class)).clickOnItem(item);
            Intent started = shadowOf(activity).getNextStartedActivity();
            String used = item == 1 ? clipboard(activity) : item == 3 ? started.getStringExtra(Intent.EXTRA_TEXT) : started.getDataString();
            assertTrue(used, used.endsWith(src));
        }
    }

    @Test
    @Config(shadows = ArchivingWebView.class)
    public void savesTheThreadAsHtmlInFourModesAndAsMhtml() throws Exception {
        store.post(board, op.no, "", "", "", "画像のレス", "", "b.png", png());
        // Saves go to a temp folder set as the download folder in preferences; write permission is
        // granted so saving is not refused.
        File dir = Files.createTempDirectory("save").toFile();
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putString("commonDownLoadDirUri", Uri.fromFile(dir).toString()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ThreadTabActivity activity = openFromStart();
        // The folder name is the board name, the thread's first text and its number, separated by
        // spaces.
        File saved = new File(dir, "二次元裏 スレ本文 " + op.no);
        int[] items = {R.id.idMenuThreadToolbarSaveHtml, R.id.idMenuThreadToolbarSaveImage, R.id.idMenuThreadToolbarSaveThumb,
            R.id.idMenuThreadToolbarSaveAll};
        int[][] counts = {{3, 1, 0}, {3, 1, 2}, {3, 3, 2}, {3, 3, 2}}; // entries in the folder, thumb/ and src/ after each
        for (int i = 0; i < items.length; i++) {
            // The folder is removed before the fourth mode, so that mode's counts show what it
            // writes on its own and not what the earlier modes left.
            if (i == 3) FileUtils.deleteDirectory(saved);
            ShadowToast.reset();
            overflow(activity, items[i]);
            waitToast("保存しました");
            assertEquals(counts[i][0], saved.list().length);
            assertEquals(counts[i][1], new File(saved, "thumb").list().length);
            assertEquals(counts[i][2], new File(saved, "src").list().length);
        }
        // The saved page must point at the local thumb/ and src/ copies and still contain the
        // response text.
        String html = FileUtils.readFileToString(new File(saved, "index.html"), "UTF-8");
        assertTrue(html, html.contains("src='thumb/") && html.contains("href=\"src/") && html.contains("画像のレス"));

        ShadowToast.reset();
        overflow(activity, R.id.idMenuThreadToolbarSaveMhtml);
        assertTrue(dialog(activity, ThreadSaveHtmlDialogFragment.class) instanceof thread.ThreadSaveMhtmlDialogFragment);
        // Pausing while the MHTML save runs checks that the save still finishes; after resume the
        // save dialog must be gone.
        lifecycle(activity, "performPause"); // the user looks away meanwhile
        waitToast("保存しました");
        lifecycle(activity, "performResume");
        assertEquals(null, dialog(activity, ThreadSaveHtmlDialogFragment.class));
        // The MHTML file lies beside the folder, with underscores in its name and a suffix after
        // the number.
        File mht = dir.listFiles((folder, name) -> name.startsWith("二次元裏_スレ本文_" + op.no + "_"))[0];
        assertTrue(FileUtils.readFileToString(mht, "UTF-8").contains("画像のレス"));
    }

    /**
     * The web renderer's part: a page loads at once, and its archive holds the HTML it was given,
     * which ends at the first '#' unless it came base64-encoded (as from Android 10).
     */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        /**
         * Loading finishes on the next main looper pass, not inside loadData, so the app's
         * page-finished step runs after loadData returns, as with a real renderer.
         */
        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            new android.os.Handler().post(() -> getWebViewClient().onPageFinished(null, "data:" + mimeType));
        }

        @Implementation
        protected void saveWebArchive(String file, boolean autoname, ValueCallback<String> callback) throws Exception {
            LoadData page = getLastLoadData();
            // Plain data is cut at its first '#', e.g. "a#b" saves as "a"; base64 data is decoded
            // whole as UTF-8.
            String html = "base64".equals(page.encoding) ? new String(Base64.decode(page.data, Base64.DEFAULT), "UTF-8") : page.data.split("#")[0];
            FileUtils.writeStringToFile(new File(file), html, "UTF-8");
            callback.onReceiveValue(file);
        }
    }

    @Test
    public void readsTheResponsesAloud() throws Exception {
        ThreadTabActivity activity = openFromStart();
        overflow(activity, R.id.idMenuThreadToolbarSpeech);
        Jobs.waitUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine reports ready by hand; the reader then speaks the opening post, and marking
        // utterance "0" done moves it on to the reply.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals("スレ本文\n", shadowOf(speech).getLastSpokenText());
        shadowOf(speech).getUtteranceProgressListener().onDone("0");
        assertEquals("返事\n", shadowOf(speech).getLastSpokenText());
        Dialog shown = dialog(activity, ThreadSpeechDialogFragment.class).getDialog();
        Jobs.waitUntil(() -> text(shown.getWindow().getDecorView(), R.id.idThreadDialogSpeechHeader).contains("としあき"));
        // Dismissing the reading dialog must stop the speech engine once the looper has run.
        dialog(activity, ThreadSpeechDialogFragment.class).dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(speech).isStopped());
        // scrolled down, it starts at the response at the top of the list
        for (int i = 0; i < 12; i++) store.post(board, op.no, "", "", "", "続き" + i + "\n\n\n\n", "", null, null);
        Jobs.waitUntil(() -> { // the reader's own reload may still be running: reload once it is done
            if (list(activity).size() < 14 && !fragment(activity).bolRequestLoader) tap(activity, R.drawable.menu_ico_thread_toolbar_reload);
            return list(activity).size() == 14;
        });
        ListView rows = fragment(activity).mPullToRefreshListView.getRefreshableView();
        // Data index 5 is "続き3": indexes 0 and 1 are the opening post and reply, so 続き0 sits at 2
        // and 続き3 at 5. The reader must start there.
        rows.setSelection(5 + rows.getHeaderViewsCount());
        Jobs.waitUntil(() -> rows.getFirstVisiblePosition() == 5 + rows.getHeaderViewsCount());
        overflow(activity, R.id.idMenuThreadToolbarSpeech);
        // A new speech engine instance is made for the second reading, so the wait compares
        // against the first one.
        Jobs.waitUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != speech);
        TextToSpeech scrolled = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(scrolled).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("続き3\n", shadowOf(scrolled).getLastSpokenText());
    }

    @Test
    public void switchesPrivacyAndTheCacheServerBypass() throws Exception {
        Store.Post lone = store.post(board, 0, "", "", "", "ひとりスレ", "pw", "c.png", png());
        ThreadTabActivity activity = openFromStart();
        overflow(activity, R.id.idMenuThreadToolbarPrivacy);
        assertEquals("プライバシー表示", ShadowToast.getTextOfLatestToast());
        // Privacy mode dims the thumbnail to an alpha of 51 out of 255; a second toggle restores
        // the full 255.
        assertEquals(51, ((ImageView) row(activity, "No." + lone.no).findViewById(R.id.idThreadListItemThumb)).getImageAlpha());
        overflow(activity, R.id.idMenuThreadToolbarPrivacy);
        assertEquals(255, ((ImageView) row(activity, "No." + lone.no).findViewById(R.id.idThreadListItemThumb)).getImageAlpha());

        SharedPreferences prefs = activity.getSharedPreferences("preferences", 0);
        // The cache server bypass can only be switched on once the app has recorded that server as
        // available.
        Jobs.waitUntil(() -> prefs.getBoolean("networkCacheServerAvailable", false));
        overflow(activity, R.id.idMenuThreadToolbarBypass);
        assertEquals("通信の軽量化オン", ShadowToast.getTextOfLatestToast());
        store.post(board, lone.no, "", "", "", "キャッシュから", "", null, null);
        tap(activity, R.drawable.menu_ico_thread_toolbar_reload);
        Jobs.waitUntil(() -> list(activity).size() == 2);
        Jobs.waitUntil(() -> { // the thread's saved copy is the cache server's JSON
            DatabaseQuery db = new DatabaseQuery(activity);
            String cache = db.getThreadCacheByUrl(BOARD + "res/" + lone.no + ".htm");
            db.close();
            // With the bypass on, the thread's saved copy is JSON text, which starts with an
            // object opening brace and a quote.
            return cache.startsWith("{\"");
        });
    }

    @Test
    public void downloadsAGoneThreadFromTheCacheServer() throws Exception {
        store.post(board, op.no, "", "", "", "三つ目", "", null, null);
        CatalogActivity catalog = catalog();
        SharedPreferences prefs = catalog.getSharedPreferences("preferences", 0);
        // The catalog must list the thread, and the cache server must be marked available, before
        // the thread is erased; otherwise the tap could not offer a download.
        Jobs.waitUntil(() -> prefs.getBoolean("networkCacheServerAvailable", false) && grid(catalog) != null && grid(catalog).getCount() > 0);
        store.erase(board, op.no, "pw", false);
        shadowOf(grid(catalog)).performItemClick(0);
        ThreadTabActivity activity = Jobs.next(catalog);
        Jobs.waitUntil(() -> dialog(activity, ThreadDownloadCacheConfirmDialogFragment.class) != null);
        AlertDialog confirm = alert(activity, ThreadDownloadCacheConfirmDialogFragment.class);
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("2"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // After confirming, the downloaded copy restores all three entries: the opening post and
        // two replies.
        Jobs.waitUntil(() -> list(activity).size() == 3);
        String done = activity.getString(R.string.thread_dialog_download_cache_complete);
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity).contains("落ちました"));
        ShadowToast.reset();
        // Asking for the cache download again from the overflow menu ends in the same completion
        // toast.
        overflow(activity, R.id.idMenuThreadToolbarCache);
        waitToast(done);
    }

    @Test
    public void changesThreadSettingsAndTheToolbar() throws Exception {
        store.soudane(board, op.no);
        for (int i = 0; i < 6; i++) store.post(board, op.no, "", "", "", "レス" + i, "", null, null);
        ThreadTabActivity activity = openFromStart();
        shadowOf(activity).clickMenuItem(R.id.idMenuThreadSetting);
        ThreadSettingActivity setting = Jobs.next(activity);
        ((CheckBoxPreference) ((PreferenceFragment) setting.getFragmentManager().findFragmentByTag("ThreadSettingFragment"))
                .findPreference("threadHeaderSoudaneSimple")).setChecked(true);
        setting.finish();
        shadowOf(activity).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), null);
        String shown = shown(activity);
        assertTrue(shown, shown.contains("1レス x1 No.") && !shown.contains("そうだね"));

        shadowOf(activity).clickMenuItem(R.id.idMenuThreadToolbar);
        ThreadToolbarActivity toolbar = Jobs.next(activity);
        // The thread screen is paused while the toolbar list is edited and resumed after, as when
        // the user leaves and returns; the scroll icon must then be in the toolbar, or `tap`
        // throws.
        lifecycle(activity, "performPause");
        ListView keys = find(toolbar.getWindow().getDecorView(), ListView.class);
        // Scrolling down brings the scroll bar entry among the laid-out rows, since only child
        // views are searched.
        keys.setSelection(10);
        shown(toolbar);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (text(keys.getChildAt(i), R.id.idThreadToolbarListViewItemName).equals("スクロールバー")) {
                keys.getChildAt(i).findViewById(R.id.idThreadToolbarListViewItemCheckBox).performClick();
            }
        }
        toolbar.finish();
        lifecycle(activity, "performResume");
        tap(activity, R.drawable.menu_ico_thread_toolbar_scroll);
        // the scroll dialog goes by the context menu's name
        dialog(activity, ThreadContextDialogFragment.class).getDialog().findViewById(R.id.idThreadDialogScrollBottom).performClick();
        shown(activity);
        assertTrue(fragment(activity).mPullToRefreshListView.getRefreshableView().getFirstVisiblePosition() > 1);
    }

    // ---- the user's hands and eyes ----

    /** Board list → catalog, as a user taps them. */
    static CatalogActivity catalog() throws Exception {
        // Registers the board with the app first, so the board list shows it as its first row.
        Jobs.appBoard("二次元裏", BOARD);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.zallatro.futabaviewer");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ListView boards = (ListView) main.findViewById(android.R.id.list);
        Jobs.waitUntil(() -> boards.getCount() > 0);
        shadowOf(boards).performItemClick(0);
        // The screen started by the tap is handed back typed as the catalog.
        return Jobs.next(main);
    }

    /** Taps a thread of the catalog and waits for it to load. */
    static ThreadTabActivity openFromCatalog(CatalogActivity catalog, int position) throws Exception {
        // The tap must wait until the grid exists and has a cell at the given position.
        Jobs.waitUntil(() -> grid(catalog) != null && grid(catalog).getCount() > position);
        shadowOf(grid(catalog)).performItemClick(position);
        ThreadTabActivity activity = Jobs.next(catalog);
        // Returns only when the tab pager exists, the current tab has rows and no load is running,
        // so tests start from a settled list.
        Jobs.waitUntil(() -> activity.mThreadTabViewPagerAdapter != null && list(activity).size() > 0 && !fragment(activity).bolRequestLoader);
        return activity;
    }

    static ThreadTabActivity openFromStart() throws Exception {
        return openFromCatalog(catalog(), 0);
    }

    static GridView grid(CatalogActivity catalog) {
        return find(catalog.getWindow().getDecorView(), GridView.class);
    }

    /** What the screen shows once it has drawn a frame. */
    static String shown(Activity activity) {
        // Runs main looper work due within the next 100 ms, letting posted layout and updates land
        // before the screen is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return Jobs.shown(activity);
    }

    /** The system pauses or resumes the screen, fragments and all. */
    static void lifecycle(Activity activity, String step) {
        // Calls the activity's own pause and resume steps by reflection, so fragments follow too;
        // resume is called with false and "back" as its arguments.
        if (step.equals("performPause")) ReflectionHelpers.callInstanceMethod(Activity.class, activity, step);
        else ReflectionHelpers.callInstanceMethod(Activity.class, activity, step,
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "back"));
        ShadowLooper.idleMainLooper();
    }

    static ThreadTabFragment fragment(ThreadTabActivity activity) {
        // Always the tab currently shown in the pager; after a tab switch or close, this and
        // `list` refer to the new tab.
        return activity.getThreadFragmentByCurrent();
    }

    static ArrayList<ThreadResponseData> list(ThreadTabActivity activity) {
        return fragment(activity).arrThreadResponseList;
    }

    static void waitToast(String text) throws InterruptedException {
        // Compares only the latest toast, so a repeated message needs ShadowToast.reset first, or
        // an old match passes at once.
        Jobs.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String clipboard(Activity activity) {
        return ((ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The button showing the icon in a toolbar. */
    static ImageButton button(View bar, int icon) {
        // Every child of the bar is cast to ImageButton; a button matches when its drawable was
        // created from the given icon resource. A child of another type throws ClassCastException.
        for (int i = 0; i < ((ViewGroup) bar).getChildCount(); i++) {
            ImageButton button = (ImageButton) ((ViewGroup) bar).getChildAt(i);
            if (shadowOf(button.getDrawable()).getCreatedFromResId() == icon) return button;
        }
        throw new AssertionError("no toolbar button " + icon);
    }

    static void tap(ThreadTabActivity activity, int icon) {
        button(activity.findViewById(R.id.idThreadCustomToolbar), icon).performClick();
    }

    /** Taps the toolbar's "other" button and the overflow item. */
    static void overflow(ThreadTabActivity activity, int item) {
        tap(activity, R.drawable.menu_ico_thread_toolbar_other);
        // The overflow is the popup menu opened last, and the item is fired through its click
        // listener.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The shown row whose header holds the text. */
    static View row(ThreadTabActivity activity, String header) {
        // Only rows laid out on screen are searched, so responses further down need a jump to the
        // bottom first; a missing row throws AssertionError.
        shown(activity);
        ListView rows = fragment(activity).mPullToRefreshListView.getRefreshableView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View text = rows.getChildAt(i).findViewById(R.id.idThreadListItemHeader);
            if (text != null && ((TextView) text).getText().toString().contains(header)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + header);
    }

    /** Long-presses the response at the data index and taps a button of its context menu. */
    static void context(ThreadTabActivity activity, int index, int button) {
        ListView rows = fragment(activity).mPullToRefreshListView.getRefreshableView();
        // The list position is the data index plus one, since one row sits ahead of the data; e.g.
        // response index 1 is list position 2.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, index + 1, index + 1);
        dialog(activity, ThreadContextDialogFragment.class).getDialog().findViewById(button).performClick();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static DialogFragment dialog(Activity activity, Class<?> type) {
        // Pending fragment transactions are run first, so a dialog shown just now can be found by
        // its simple class name; if none is found, null comes back.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    static AlertDialog alert(Activity activity, Class<?> type) {
        return (AlertDialog) dialog(activity, type).getDialog();
    }

    /** The content of the popup window shown last. */
    static View popup() {
        // Reads the popup window the app opened last, so each extraction check refers to the
        // newest popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the link in a shown text that covers the given text. */
    static void tapLink(TextView text, String link) {
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span whose covered text contains the given text is tapped, so a
        // prefix such as the board's res path is enough; no match throws AssertionError.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().contains(link)) {
                span.onClick(text);
                return;
            }
        }
        throw new AssertionError("no link " + link);
    }

    /** Drags the list down from its top and lets go, as a pull to refresh. */
    static void pullDown(View view) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Sends 13 touch events at x 50, with y running from 20 to 620 in steps of 50: DOWN at the
        // first, UP at the last and MOVE between them.
        for (int y = 0; y <= 1200; y += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN
                    : y == 1200 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, 20 + y / 2f, 0));
        }
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 image, all black, encoded as PNG; its width of 40 is what the viewer checks.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
