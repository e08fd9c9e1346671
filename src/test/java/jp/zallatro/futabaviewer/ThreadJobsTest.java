package jp.zallatro.futabaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import thread.ThreadTabFragment;

@RunWith(RobolectricTestRunner.class)
public class ThreadJobsTest {

    static final String BOARD = "http://may.2chan.net/b/";
    Store store;
    Store.Board board;
    Store.Post op;

    @Before
    public void thread() throws Exception {
        store = Jobs.standIns();
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        board = store.addBoard(BOARD, "二次元裏", 10000);
        op = store.post(board, 0, "", "", "", "スレ本文", "pw", "a.png", png());
        store.post(board, op.no, "としあき", "", "", ">スレ本文\n返事", "pw", null, null);
    }

    @Test
    public void opensAThreadAndShowsItsCachedCopyOnceGone() throws Exception {
        store.soudane(board, op.no);
        ThreadTabActivity activity = openFromStart();
        String shown = shown(activity);
        assertTrue(shown, shown.contains("0 無題 名無し") && shown.contains("1レス") && shown.contains("そうだねx1")
                && shown.contains("No." + op.no) && shown.contains("1 無題 としあき") && shown.contains(">スレ本文\n返事"));
        assertTrue(shown, shown.contains("消滅：") && shown.contains("1人") && shown.contains("1レス　"));
        ImageView thumb = (ImageView) row(activity, "No." + op.no).findViewById(R.id.idThreadListItemThumb);
        Jobs.waitUntil(() -> thumb.getDrawable() != null);
        store.erase(board, op.no, "pw", false);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_reload).performClick();
        Jobs.waitUntil(() -> !fragment(activity).bolRequestLoader);
        assertEquals("スレッドは落ちています", ShadowToast.getTextOfLatestToast());
        shown = shown(activity);
        assertTrue(shown, shown.contains("落ちました") && shown.contains(">スレ本文\n返事"));
    }

    @Test
    public void reloadsWithTheNewResponsesBannerAndTheReplyToYouToast() throws Exception {
        ThreadTabActivity activity = openFromStart();
        store.post(board, op.no, "", "", "", "二つ目", "", null, null);
        store.post(board, op.no, "", "", "", "三つ目", "", null, null);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_reload).performClick();
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.size() == 4);
        assertEquals("新着レス2件", ShadowToast.getTextOfLatestToast());
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_bottom).performClick();
        assertTrue(shown(activity).contains("新着レス 2件"));
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_top).performClick();
        pullDown(fragment(activity).mPullToRefreshListView);
        Jobs.waitUntil(() -> "新着なし".equals(ShadowToast.getTextOfLatestToast()));
        // posting from the reply screen comes back with 303
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_post).performClick();
        PostResponseActivity post = Jobs.next(activity);
        ((TextView) post.findViewById(R.id.idPostEditTextComment)).setText("わたしの書き込み");
        ((TextView) post.findViewById(R.id.idPostEditTextDeleteKey)).setText("key");
        clickSend(post);
        Jobs.waitUntil(() -> post.isFinishing());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(post).getResultCode(), null);
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.size() == 5);
        store.post(board, op.no, "", "", "", ">わたしの書き込み\nそれな", "", null, null);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_reload).performClick();
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.size() == 6);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("返信あり 1レス"));
    }


    @Test
    public void keepsSeveralThreadsInTabsToSwitchAndClose() throws Exception {
        store.post(board, 0, "", "", "", "二つ目のスレ", "pw", null, null);
        CatalogActivity catalog = catalog();
        openFromCatalog(catalog, 0);
        Thread.sleep(1000); // a tab's order is its opening time in seconds
        ThreadTabActivity activity = openFromCatalog(catalog, 1);
        assertEquals(2, activity.arrThreadTabList.size());
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_tab).performClick();
        com.devsmart.android.ui.HorizontalListView selector = (com.devsmart.android.ui.HorizontalListView)
                activity.findViewById(R.id.idThreadTabSelector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        int other = activity.mThreadTabViewPager.getCurrentItem() == 0 ? 1 : 0;
        selector.performItemClick(null, other, other);
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.size() > 0);
        assertTrue(shown(activity).contains("二つ目のスレ"));
        selector.getOnItemLongClickListener().onItemLongClick(selector, null, other, other);
        AlertDialog menu = (AlertDialog) dialog(activity, thread.ThreadTabSelectorContextDialogFragment.class).getDialog();
        assertEquals(4, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(3);
        assertEquals(1, activity.arrThreadTabList.size());
        assertTrue(shown(activity).contains("スレ本文"));
        overflow(activity, R.id.idMenuThreadToolbarClose);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repliesQuicklyOrWithChosenQuotes() throws Exception {
        ThreadTabActivity activity = openFromStart();
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_post).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PostResponseActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(BOARD + "res/" + op.no + ".htm", reply.getStringExtra("strThreadUrl"));
        context(activity, 1, R.id.idThreadDialogContextQuick);
        PostResponseActivity post = Jobs.next(activity);
        assertEquals(">>スレ本文\n>返事\n", ((TextView) post.findViewById(R.id.idPostEditTextComment)).getText().toString());
        context(activity, 1, R.id.idThreadDialogContextQuote);
        AlertDialog quote = (AlertDialog) dialog(activity, thread.ThreadQuoteDialogFragment.class).getDialog();
        shadowOf(quote).clickOnItem(0);
        press(quote, AlertDialog.BUTTON_NEGATIVE);

        post = Jobs.next(activity);
        assertEquals(">>スレ本文\n>返事\n>No.2\n", ((TextView) post.findViewById(R.id.idPostEditTextComment)).getText().toString());
        context(activity, 1, R.id.idThreadDialogContextCopy);
        quote = (AlertDialog) dialog(activity, thread.ThreadQuoteDialogFragment.class).getDialog();
        shadowOf(quote).clickOnItem(2);
        press(quote, AlertDialog.BUTTON_NEUTRAL);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("返事\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void soudaneRaisesTheShownCount() throws Exception {
        ThreadTabActivity activity = openFromStart();
        store.soudane(board, op.no + 1);
        context(activity, 1, R.id.idThreadDialogContextSoudane);
        Jobs.waitUntil(() -> "そうだねx2".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((TextView) row(activity, "No." + (op.no + 1)).findViewById(R.id.idThreadListItemHeader))
                .getText().toString().contains("そうだねx2"));
    }

    @Test
    public void requestsDeletionAndErasesOwnResponsesWithTheDeleteKey() throws Exception {
        store.post(board, op.no, "", "", "", "画像つき", "mine", "b.png", png());
        store.post(board, op.no, "", "", "", "消すレス", "mine", null, null);
        ThreadTabActivity activity = openFromStart();
        context(activity, 1, R.id.idThreadDialogContextDel);
        Jobs.waitUntil(() -> "送信しました".equals(ShadowToast.getTextOfLatestToast()));
        context(activity, 3, R.id.idThreadDialogContextErase);
        AlertDialog erase = (AlertDialog) dialog(activity, thread.ThreadEraseDialogFragment.class).getDialog();
        ((TextView) erase.findViewById(R.id.idThreadDialogEraseDeleteKeyEditText)).setText("mine");
        press(erase, AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.get(3).strResponseText.contains("書き込みをした人によって削除されました"));
        context(activity, 2, R.id.idThreadDialogContextErase);
        erase = (AlertDialog) dialog(activity, thread.ThreadEraseDialogFragment.class).getDialog();
        ((TextView) erase.findViewById(R.id.idThreadDialogEraseDeleteKeyEditText)).setText("mine");
        ((android.widget.CheckBox) erase.findViewById(R.id.idThreadDialogEraseOnlyImageCheckBox)).setChecked(true);
        press(erase, AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.get(2).strSrcUrl.isEmpty());
        assertEquals("画像つき", fragment(activity).arrThreadResponseList.get(2).strResponseText);
    }


    @Test
    public void registersANgHeaderWordFromAResponseAndHidesItsMatches() throws Exception {
        store.post(board, op.no, "なまえ", "", "", "消えるレス", "", null, null);
        ThreadTabActivity activity = openFromStart();
        context(activity, 2, R.id.idThreadDialogContextNg);
        AlertDialog words = (AlertDialog) dialog(activity, thread.ThreadNgRegisterDialogFragment.class).getDialog();
        assertEquals("なまえ", words.getListView().getAdapter().getItem(0).toString());
        shadowOf(words).clickOnItem(0);
        assertEquals("なまえ\n登録しました", ShadowToast.getTextOfLatestToast());
        Jobs.waitUntil(() -> !fragment(activity).arrThreadResponseList.get(2).bolDisplay);
        String shown = shown(activity);
        assertTrue(shown, !shown.contains("消えるレス") && shown.contains("1 無題 としあき"));
        overflow(activity, R.id.idMenuThreadToolbarNgDisable);
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.get(2).bolDisplay);
        shown(activity);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_bottom).performClick();
        assertTrue(shown(activity).contains("消えるレス"));
    }

    @Test
    public void managesTheNgWordListsAddEditDeleteClear() throws Exception {
        ThreadTabActivity activity = openFromStart();
        overflow(activity, R.id.idMenuThreadToolbarIgnore);
        ThreadIgnoreActivity ignore = Jobs.next(activity);
        ignore.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.idMenuThreadIgnoreAdd));
        AlertDialog add = (AlertDialog) dialog(ignore, thread.ThreadIgnoreAddDialogFragment.class).getDialog();
        ((TextView) add.findViewById(R.id.idThreadAddIgnoreWordEditText)).setText("返");
        press(add, AlertDialog.BUTTON_POSITIVE);
        ListView words = (ListView) ignore.findViewById(android.R.id.list);
        assertEquals("返", words.getAdapter().getItem(0));
        shadowOf(words).performItemClick(0);
        AlertDialog edit = (AlertDialog) dialog(ignore, thread.ThreadIgnoreEditDialogFragment.class).getDialog();
        ((TextView) edit.findViewById(R.id.idThreadEditIgnoreWordEditText)).setText("返事");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("返事", words.getAdapter().getItem(0));
        assertTrue(shown(ignore).contains(" 1個"));
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_reload).performClick();
        Jobs.waitUntil(() -> !fragment(activity).arrThreadResponseList.get(1).bolDisplay);
        shadowOf(words).performItemClick(0);
        press((AlertDialog) dialog(ignore, thread.ThreadIgnoreEditDialogFragment.class).getDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, words.getAdapter().getCount());

        overflow(activity, R.id.idMenuThreadToolbarRefuse);
        ThreadRefuseActivity refuse = Jobs.next(activity);
        for (String word : new String[] {"あき", "ID:"}) {
            refuse.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.idMenuThreadRefuseAdd));
            add = (AlertDialog) dialog(refuse, thread.ThreadRefuseAddDialogFragment.class).getDialog();
            ((TextView) add.findViewById(R.id.idThreadAddRefuseWordEditText)).setText(word);
            press(add, AlertDialog.BUTTON_POSITIVE);
        }
        words = (ListView) refuse.findViewById(android.R.id.list);
        assertEquals(2, words.getAdapter().getCount());
        refuse.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.idMenuThreadRefuseClear));
        press((AlertDialog) dialog(refuse, thread.ThreadNgKeywordClearDialogFragment.class).getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, words.getAdapter().getCount());
    }

    @Test
    public void extractsResponsesIntoPopups() throws Exception {
        board.ids = true;
        store.post(board, op.no, "", "", "", "画像のレス", "pw", "b.png", png());
        ThreadTabActivity activity = openFromStart();
        row(activity, "No." + op.no).findViewById(R.id.idThreadListItemHeader).performLongClick();
        AlertDialog menu = (AlertDialog) dialog(activity, thread.ThreadExtractionDialogFragment.class).getDialog();
        assertEquals(2, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(0);
        assertEquals("返信レス No." + op.no, popupTitle());
        shadowOf(menu).clickOnItem(1);
        assertTrue(popupTitle().startsWith("ID:"));
        assertEquals(3, popupList().getCount());
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_extract).performClick();
        PopupMenu extract = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(extract).getOnMenuItemClickListener().onMenuItemClick(extract.getMenu().findItem(R.id.idMenuThreadToolbarExtractImage));
        assertEquals("画像レス", popupTitle());
        assertEquals(2, popupList().getCount());
        overflow(activity, R.id.idMenuThreadToolbarExtractSoudane);
        assertEquals("該当するレスが見つかりません", ShadowToast.getTextOfLatestToast());
        overflow(activity, R.id.idMenuThreadToolbarExtractKeyword);
        AlertDialog keyword = (AlertDialog) dialog(activity, thread.ThreadExtractionKeywordDialogFragment.class).getDialog();
        ((TextView) keyword.findViewById(R.id.idThreadExtractionKeywordEditText)).setText(" 返事 ");
        press(keyword, AlertDialog.BUTTON_POSITIVE);
        assertEquals("キーワード:返事", popupTitle());
        assertEquals(1, popupList().getCount());
    }

    @Test
    public void followsQuotesThreadLinksAndOtherLinks() throws Exception {
        store.post(board, op.no, "", "", "", "続き " + BOARD + "res/" + op.no + ".htm\nhttp://example.com/page", "", null, null);
        ThreadTabActivity activity = openFromStart();
        TextView reply = (TextView) row(activity, "No." + (op.no + 1)).findViewById(R.id.idThreadListItemResponse);
        tapLink(reply, ">スレ本文");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(((TextView) popup.findViewById(R.id.idThreadPopupWindowHeader)).getText().toString().contains("No." + op.no));
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_bottom).performClick();
        TextView links = (TextView) row(activity, "No." + (op.no + 2)).findViewById(R.id.idThreadListItemResponse);
        tapLink(links, "http://example.com/page");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/page", browser.getDataString());
        tapLink(links, BOARD + "res/");
        assertTrue(activity.isFinishing());
        Intent thread = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadTabActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(BOARD + "res/" + op.no + ".htm", thread.getStringExtra("strThreadUrl"));
    }

    @Test
    public void searchesWithinTheThreadAndScrolls() throws Exception {
        for (int i = 0; i < 6; i++) store.post(board, op.no, "", "", "", "返事その" + i, "", null, null);
        ThreadTabActivity activity = openFromStart();
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_search).performClick();
        android.widget.SearchView search = find(activity.getWindow().getDecorView(), android.widget.SearchView.class);
        search.setQuery("返事", false);
        assertTrue(shown(activity).contains("1/7件"));
        ViewGroup bar = (ViewGroup) search.getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertTrue(shown(activity).contains("2/7件"));
        bar.getChildAt(bar.getChildCount() - 2).performClick();
        bar.getChildAt(bar.getChildCount() - 2).performClick();
        assertTrue(shown(activity).contains("7/7件"));
        ListView list = fragment(activity).mPullToRefreshListView.getRefreshableView();
        assertTrue(list.getFirstVisiblePosition() > 1 && list.getLastVisiblePosition() >= 8);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_top).performClick();
        shown(activity);
        assertTrue(list.getFirstVisiblePosition() <= 1);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_bottom).performClick();
        shown(activity);
        assertTrue(list.getLastVisiblePosition() >= 8);
    }

    @Test
    public void searchesTheWebForChosenWords() throws Exception {
        store.post(board, op.no, "", "", "", "ネコ と イヌ", "", null, null);
        ThreadTabActivity activity = openFromStart();
        context(activity, 2, R.id.idThreadDialogContextGoogle);
        AlertDialog words = (AlertDialog) dialog(activity, thread.ThreadWebSearchDialogFragment.class).getDialog();
        shadowOf(words).clickOnItem(0);
        shadowOf(words).clickOnItem(1);
        press(words, AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.google.co.jp/search?q=ネコ + イヌ", browser.getData().toString());
    }

    @Test
    public void opensImagesInTheViewerAndGallery() throws Exception {
        for (int i = 0; i < 6; i++) store.post(board, op.no, "", "", "", "レス" + i, "", null, null);
        ThreadTabActivity activity = openFromStart();
        ImageView thumb = (ImageView) row(activity, "No." + op.no).findViewById(R.id.idThreadListItemThumb);
        thumb.performClick();
        ViewerActivity viewer = Jobs.next(activity);
        assertEquals(1, ((java.util.ArrayList<?>) viewer.getIntent().getSerializableExtra("arrGalleryData")).size());
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_gallery).performClick();
        GalleryActivity galleryScreen = Jobs.next(activity);
        GridView images = find(galleryScreen.getWindow().getDecorView(), GridView.class);
        assertEquals(1, images.getCount());
        Intent gallery = galleryScreen.getIntent();
        shadowOf(activity).receiveResult(gallery, 304, new Intent().putExtra("intRequestPosition", 0));
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(gallery, 301, new Intent().putExtra("intRequestPosition", 1));
        shown(activity);
        assertEquals(2, fragment(activity).mPullToRefreshListView.getRefreshableView().getFirstVisiblePosition());
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_top).performClick();
        shown(activity);
        thumb.performLongClick();
        AlertDialog menu = (AlertDialog) dialog(activity, thread.ThreadImageContextDialogFragment.class).getDialog();
        shadowOf(menu).clickOnItem(1);
        String src = fragment(activity).arrThreadResponseList.get(0).strSrcUrl;
        assertTrue(src.startsWith(BOARD + "src/"));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(src, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        thumb.performLongClick();
        shadowOf((AlertDialog) dialog(activity, thread.ThreadImageContextDialogFragment.class).getDialog()).clickOnItem(2);
        assertEquals(src, shadowOf(activity).getNextStartedActivity().getDataString());
    }


    @Test
    @Config(shadows = ArchivingWebView.class)
    public void savesTheThreadAsHtmlInFourModesAndAsMhtml() throws Exception {
        store.post(board, op.no, "", "", "", "画像のレス", "", "b.png", png());
        java.io.File dir = java.nio.file.Files.createTempDirectory("save").toFile();
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putString("commonDownLoadDirUri", android.net.Uri.fromFile(dir).toString()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ThreadTabActivity activity = openFromStart();
        java.io.File saved = new java.io.File(dir, "二次元裏 スレ本文 " + op.no);
        // per mode: what the folder, thumb/ and src/ hold afterwards
        int[] items = {R.id.idMenuThreadToolbarSaveHtml, R.id.idMenuThreadToolbarSaveImage, R.id.idMenuThreadToolbarSaveThumb,
            R.id.idMenuThreadToolbarSaveAll};
        int[][] counts = {{3, 1, 0}, {3, 1, 2}, {3, 3, 2}, {3, 3, 2}};
        for (int i = 0; i < items.length; i++) {
            if (i == 3) org.apache.commons.io.FileUtils.deleteDirectory(saved);
            ShadowToast.reset();
            overflow(activity, items[i]);
            Jobs.waitUntil(() -> "保存しました".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(counts[i][0], saved.list().length);
            assertEquals(counts[i][1], new java.io.File(saved, "thumb").list().length);
            assertEquals(counts[i][2], new java.io.File(saved, "src").list().length);
        }
        String html = new String(java.nio.file.Files.readAllBytes(new java.io.File(saved, "index.html").toPath()), "UTF-8");
        assertTrue(html, html.contains("src='thumb/") && html.contains("href=\"src/") && html.contains("画像のレス"));

        overflow(activity, R.id.idMenuThreadToolbarSaveMhtml);
        Jobs.waitUntil(() -> "保存しました".equals(ShadowToast.getTextOfLatestToast()) && dir.list().length == 2);
        java.io.File mht = dir.listFiles((d, name) -> name.startsWith("二次元裏_スレ本文_" + op.no + "_"))[0];
        assertTrue(new String(java.nio.file.Files.readAllBytes(mht.toPath()), "UTF-8").contains("画像のレス"));
    }

    /** The web renderer's part: a page's archive holds the HTML it was given. */
    @Implements(android.webkit.WebView.class)
    public static class ArchivingWebView extends org.robolectric.shadows.ShadowWebView {
        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            new android.os.Handler().post(() -> getWebViewClient().onPageFinished(null, "data:" + mimeType));
        }

        @Implementation
        protected void saveWebArchive(String file, boolean autoname, android.webkit.ValueCallback<String> callback) {
            try {
                java.nio.file.Files.write(new java.io.File(file).toPath(), getLastLoadData().data.getBytes("UTF-8"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            callback.onReceiveValue(file);
        }
    }


    @Test
    public void readsTheResponsesAloud() throws Exception {
        ThreadTabActivity activity = openFromStart();
        overflow(activity, R.id.idMenuThreadToolbarSpeech);
        Jobs.waitUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        android.speech.tts.TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speech).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS); // the engine is ready
        assertEquals("スレ本文\n", shadowOf(speech).getLastSpokenText());
        shadowOf(speech).getUtteranceProgressListener().onDone("0");
        assertEquals("返事\n", shadowOf(speech).getLastSpokenText());
        android.app.Dialog shown = dialog(activity, thread.ThreadSpeechDialogFragment.class).getDialog();
        Jobs.waitUntil(() -> ((TextView) shown.findViewById(R.id.idThreadDialogSpeechHeader)).getText().toString().contains("としあき"));
        dialog(activity, thread.ThreadSpeechDialogFragment.class).dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(speech).isStopped());
    }

    @Test
    public void switchesPrivacyAndTheCacheServerBypass() throws Exception {
        Store.Post lone = store.post(board, 0, "", "", "", "ひとりスレ", "pw", "c.png", png());
        ThreadTabActivity activity = openFromStart();
        overflow(activity, R.id.idMenuThreadToolbarPrivacy);
        assertEquals("プライバシー表示", ShadowToast.getTextOfLatestToast());
        ImageView thumb = (ImageView) row(activity, "No." + lone.no).findViewById(R.id.idThreadListItemThumb);
        assertEquals(51, thumb.getImageAlpha());
        overflow(activity, R.id.idMenuThreadToolbarPrivacy);
        assertEquals(255, ((ImageView) row(activity, "No." + lone.no).findViewById(R.id.idThreadListItemThumb)).getImageAlpha());

        android.content.SharedPreferences prefs = activity.getSharedPreferences("preferences", 0);
        Jobs.waitUntil(() -> prefs.getBoolean("networkCacheServerAvailable", false));
        overflow(activity, R.id.idMenuThreadToolbarBypass);
        assertEquals("通信の軽量化オン", ShadowToast.getTextOfLatestToast());
        store.post(board, lone.no, "", "", "", "キャッシュから", "", null, null);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_reload).performClick();
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.size() == 2);
        Jobs.waitUntil(() -> threadCache(activity).startsWith("{\""));
    }

    @Test
    public void downloadsAGoneThreadFromTheCacheServer() throws Exception {
        store.post(board, op.no, "", "", "", "三つ目", "", null, null);
        CatalogActivity catalog = catalog();
        android.content.SharedPreferences prefs = catalog.getSharedPreferences("preferences", 0);
        Jobs.waitUntil(() -> prefs.getBoolean("networkCacheServerAvailable", false)
                && find(catalog.getWindow().getDecorView(), GridView.class) != null
                && find(catalog.getWindow().getDecorView(), GridView.class).getCount() > 0);
        store.erase(board, op.no, "pw", false);
        shadowOf(find(catalog.getWindow().getDecorView(), GridView.class)).performItemClick(0);
        ThreadTabActivity activity = Jobs.next(catalog);
        Jobs.waitUntil(() -> dialog(activity, thread.ThreadDownloadCacheConfirmDialogFragment.class) != null);
        AlertDialog confirm = (AlertDialog) dialog(activity, thread.ThreadDownloadCacheConfirmDialogFragment.class).getDialog();
        assertTrue(shadowOf(confirm).getMessage().toString(), shadowOf(confirm).getMessage().toString().contains("2"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> fragment(activity).arrThreadResponseList.size() == 3);
        assertEquals(activity.getString(R.string.thread_dialog_download_cache_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity).contains("落ちました"));
        ShadowToast.reset();
        overflow(activity, R.id.idMenuThreadToolbarCache);
        Jobs.waitUntil(() -> activity.getString(R.string.thread_dialog_download_cache_complete).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changesThreadSettingsAndTheToolbar() throws Exception {
        store.soudane(board, op.no);
        for (int i = 0; i < 6; i++) store.post(board, op.no, "", "", "", "レス" + i, "", null, null);
        ThreadTabActivity activity = openFromStart();
        shadowOf(activity).clickMenuItem(R.id.idMenuThreadSetting);
        ThreadSettingActivity setting = Jobs.next(activity);
        ((android.preference.CheckBoxPreference) ((android.preference.PreferenceFragment) setting.getFragmentManager()
                .findFragmentByTag("ThreadSettingFragment")).findPreference("threadHeaderSoudaneSimple")).setChecked(true);
        setting.finish();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, shadowOf(setting).getResultCode(), null);
        String shown = shown(activity);
        assertTrue(shown, shown.contains(" x1 ") && !shown.contains("そうだね"));

        shadowOf(activity).clickMenuItem(R.id.idMenuThreadToolbar);
        ThreadToolbarActivity toolbar = Jobs.next(activity);
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ListView keys = find(toolbar.getWindow().getDecorView(), ListView.class);
        keys.setSelection(10);
        shown(toolbar);
        for (int i = 0; i < keys.getChildCount(); i++) {
            View key = keys.getChildAt(i);
            if (((TextView) key.findViewById(R.id.idThreadToolbarListViewItemName)).getText().toString().equals("スクロールバー")) {
                key.findViewById(R.id.idThreadToolbarListViewItemCheckBox).performClick();
            }
        }
        toolbar.finish();
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_scroll).performClick();
        View scroll = dialog(activity, thread.ThreadContextDialogFragment.class).getDialog().getWindow().getDecorView();
        scroll.findViewById(R.id.idThreadDialogScrollBottom).performClick();
        shown(activity);
        assertTrue(fragment(activity).mPullToRefreshListView.getRefreshableView().getFirstVisiblePosition() > 1);
    }

    // ---- helpers shared by the thread job tests ----

    /** Board list → catalog → first thread, as a user taps them; waits for the thread to load. */
    static ThreadTabActivity openFromStart() throws Exception {
        return openFromCatalog(catalog(), 0);
    }

    static CatalogActivity catalog() throws Exception {
        Jobs.appBoard("二次元裏", BOARD);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.zallatro.futabaviewer");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ListView boards = (ListView) main.findViewById(android.R.id.list);
        Jobs.waitUntil(() -> boards.getCount() > 0);
        shadowOf(boards).performItemClick(0);
        return Jobs.next(main);
    }

    static ThreadTabActivity openFromCatalog(CatalogActivity catalog, int position) throws Exception {
        Jobs.waitUntil(() -> find(catalog.getWindow().getDecorView(), GridView.class) != null
                && find(catalog.getWindow().getDecorView(), GridView.class).getCount() > position);
        shadowOf(find(catalog.getWindow().getDecorView(), GridView.class)).performItemClick(position);
        ThreadTabActivity activity = Jobs.next(catalog);
        Jobs.waitUntil(() -> activity.mThreadTabViewPagerAdapter != null
                && activity.getThreadFragmentByCurrent().arrThreadResponseList.size() > 0
                && !activity.getThreadFragmentByCurrent().bolRequestLoader);
        return activity;
    }

    /** What the screen shows once it has drawn a frame. */
    static String shown(android.app.Activity activity) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return Jobs.shown(activity);
    }

    static String threadCache(ThreadTabActivity activity) {
        database.DatabaseQuery db = new database.DatabaseQuery(activity);
        String cache = db.getThreadCacheByUrl(fragment(activity).mThreadData.strUrl);
        db.close();
        return cache;
    }

    static ThreadTabFragment fragment(ThreadTabActivity activity) {
        return activity.getThreadFragmentByCurrent();
    }

    /** The toolbar button showing the given icon. */
    static ImageButton toolbar(ThreadTabActivity activity, int drawable) {
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.idThreadCustomToolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            ImageButton button = (ImageButton) bar.getChildAt(i);
            if (shadowOf(button.getDrawable()).getCreatedFromResId() == drawable) return button;
        }
        throw new AssertionError("no toolbar button " + drawable);
    }

    /** Taps the toolbar's "other" button and the overflow item. */
    static void overflow(ThreadTabActivity activity, int item) {
        toolbar(activity, R.drawable.menu_ico_thread_toolbar_other).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The shown row whose header holds the text. */
    static View row(ThreadTabActivity activity, String header) {
        shown(activity);
        ListView list = fragment(activity).mPullToRefreshListView.getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.idThreadListItemHeader);
            if (text != null && text.getText().toString().contains(header)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + header);
    }

    /** Long-presses the response at the data index and taps a button of its context menu. */
    static void context(ThreadTabActivity activity, int index, int button) throws Exception {
        ListView list = fragment(activity).mPullToRefreshListView.getRefreshableView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, index + 1, index + 1);
        Jobs.waitUntil(() -> dialog(activity, thread.ThreadContextDialogFragment.class) != null);
        dialog(activity, thread.ThreadContextDialogFragment.class).getDialog().findViewById(button).performClick();
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static DialogFragment dialog(android.app.Activity activity, Class<?> type) {
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** Taps the link in a shown text that covers the given text. */
    static void tapLink(TextView text, String link) {
        Spanned spanned = (Spanned) text.getText();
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
        for (int y = 0; y <= 1200; y += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN
                    : y == 1200 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, 20 + y / 2f, 0));
        }
    }

    static void clickSend(PostResponseActivity post) {
        LinearLayout bar = (LinearLayout) post.findViewById(R.id.idPostResponseCustomToolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            ImageButton button = (ImageButton) bar.getChildAt(i);
            if (shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.menu_ico_post_send) {
                button.performClick();
                post.getFragmentManager().executePendingTransactions();
                DialogFragment confirm = (DialogFragment) post.getFragmentManager().findFragmentByTag("PostConfirmDialogFragment");
                ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return;
            }
        }
        throw new AssertionError("no send button");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String popupTitle() {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.idThreadExtractWindowTitle)).getText().toString();
    }

    static ListView popupList() {
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return (ListView) popup.findViewById(R.id.idThreadExtractWindowListView);
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
