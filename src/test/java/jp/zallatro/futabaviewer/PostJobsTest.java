/*
 * Robolectric tests of posting, each starting from MainActivity and running against the stub board
 * server and uploader. They cover new threads and replies: the comment counter and alerts,
 * confirmation, a refusal from the board, attachments with their type, size and compression
 * checks, drafts, quoting, uploads to the uploader, voice input and info lines, and editing the
 * post toolbar. Each test starts from standIns, which resets the store, adds one board with one
 * thread to the store and to the app, allows storage and sets a save folder. The static helpers
 * below drive the screens by their toolbar icons, options menus, dialog fragments and the picker
 * result. Other test classes use them too.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.Jobs.find;
import static jp.zallatro.futabaviewer.Jobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import common.SimpleDialogFragment;
import common.WaitingDialogFragment;
import post.PostAttachPreviewDialogFragment;
import post.PostConfirmDialogFragment;
import post.PostDiscardDialogFragment;
import post.PostImageCompressDialogFragment;
import post.PostUpsUploadByUriDialogFragment;
import stubserver.Store;
import thread.ThreadContextDialogFragment;
import thread.ThreadQuoteDialogFragment;

/** The posting jobs from the app's start, against the board site and uploader stand-ins. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostJobsTest {

    /**
     * The same URL is registered both in the store and in the app, and new thread URLs are built
     * from it, as in res/2.htm.
     */
    static final String BOARD = "http://img.2chan.net/b/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Store store;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        store = standIns(folder);
        prefs = prefs();
    }

    /**
     * The stand-ins with a board holding one thread, the board in the app, storage allowed and a
     * save folder chosen.
     */
    static Store standIns(TemporaryFolder folder) throws Exception {
        Store store = Jobs.standIns();
        // The board's one thread. openCatalog waits for the start of its text, and openThread
        // waits for all of it.
        store.post(store.addBoard(BOARD, "二次元裏", 10000), 0, "", "", "", "最初のスレ", "", null, null);
        Jobs.appBoard("二次元裏", BOARD);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The "save" folder under the temporary root. Tests list it afterwards to see exactly what
        // the app wrote.
        prefs().edit().putString("commonDownLoadDirUri", Uri.fromFile(folder.newFolder("save")).toString()).commit();
        return store;
    }

    @Test
    public void newThreadWithTextIsConfirmedPostedAndOpenedFromTheCatalog() throws Exception {
        CatalogActivity catalog = openCatalog();
        PostBuildActivity post = Jobs.next(click(catalog, R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        EditText comment = edit(post, R.id.idPostEditTextComment);
        TextView count = (TextView) post.findViewById(R.id.idPostCommentCount);
        TextView alert = (TextView) post.findViewById(R.id.idPostAlert);
        comment.setText("あいう\nabc");
        // From these counts, a kana counts as two bytes. The second line "abc" adds 3, so of the
        // 11, 3 kana give 6 and the line break counts 2. Likewise 501 kana later give 1002.
        assertEquals("2行 11バイト", count.getText().toString());
        // Sixteen lines trigger the too-many-lines alert.
        comment.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16");
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals("※改行が多すぎます", alert.getText().toString());
        // 501 characters trigger the too-many-characters alert.
        comment.setText(new String(new char[501]).replace('\0', 'あ'));
        assertEquals("※文字数が多すぎます", alert.getText().toString());
        assertEquals("1行 1002バイト", count.getText().toString());
        comment.setText("新しいスレです");
        // Ordinary text hides the alert again.
        assertEquals(View.GONE, alert.getVisibility());
        edit(post, R.id.idPostEditTextDeleteKey).setText("key123");

        // cancelling the confirmation sends nothing; confirming sends
        click(post, R.id.idPostBuildCustomToolbar, R.drawable.menu_ico_post_send);
        // The negative answer sends nothing: the form stays open and its title is unchanged.
        answer(post, PostConfirmDialogFragment.class, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(post.isFinishing());
        assertEquals("スレ立て", post.getActionBar().getTitle().toString());
        click(post, R.id.idPostBuildCustomToolbar, R.drawable.menu_ico_post_send);
        answer(post, PostConfirmDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        // Once confirmed, the title shows the sending state and the comment field is disabled
        // until the answer comes.
        assertEquals("送信中･･･", post.getActionBar().getTitle().toString());
        assertFalse(comment.isEnabled());
        Jobs.waitUntil(post::isFinishing);
        // Success finishes the form with result code 1. The working delete key is stored, and
        // commonPostBuildNo holds the new thread's number.
        assertEquals(1, shadowOf(post).getResultCode());
        assertEquals("key123", prefs.getString("commonPostDeleteKey", ""));
        assertEquals("2", prefs.getString("commonPostBuildNo", ""));

        // Handing result 1 to the catalog makes it start the thread screen for the new number.
        ThreadTabActivity thread = Jobs.next(returnTo(catalog, post));
        assertEquals(BOARD + "res/2.htm", thread.getIntent().getStringExtra("strThreadUrl"));
        Jobs.waitUntil(() -> Jobs.shown(thread).contains("新しいスレです"));
        // The stored thread number is cleared once the new thread has been opened.
        assertEquals("", prefs.getString("commonPostBuildNo", ""));
        // the next form starts with the key that worked
        PostBuildActivity next = Jobs.next(click(catalog, R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        assertEquals("key123", edit(next, R.id.idPostEditTextDeleteKey).getText().toString());
    }

    @Test
    public void aRefusalFromTheBoardIsShownAndTheFormStaysOpen() throws Exception {
        // With fileRequired set, the store refuses a post that has no file.
        store.board("img.2chan.net", "b").fileRequired = true;
        PostBuildActivity post = Jobs.next(click(openCatalog(), R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        edit(post, R.id.idPostEditTextComment).setText("画像なしで立てる");
        edit(post, R.id.idPostEditTextDeleteKey).setText("key123");
        click(post, R.id.idPostBuildCustomToolbar, R.drawable.menu_ico_post_send);
        answer(post, PostConfirmDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        // The refusal message shows both in a dialog and on the form. The title switches to the
        // failed state and the form stays usable.
        Jobs.waitUntil(() -> fragment(post, SimpleDialogFragment.class) != null);
        AlertDialog dialog = (AlertDialog) fragment(post, SimpleDialogFragment.class).getDialog();
        assertEquals("画像がありません", shadowOf(dialog).getMessage().toString());
        TextView message = (TextView) post.findViewById(R.id.idPostSystemMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("画像がありません", message.getText().toString());
        assertEquals("送信失敗", post.getActionBar().getTitle().toString());
        assertTrue(edit(post, R.id.idPostEditTextComment).isEnabled());
        assertFalse(post.isFinishing());
        // The delete key is stored only after a successful post.
        assertEquals("", prefs.getString("commonPostDeleteKey", ""));
    }

    @Test
    public void newThreadWithAnAttachedImageIsCheckedPreviewedAndPosted() throws Exception {
        CatalogActivity catalog = openCatalog();
        PostBuildActivity post = Jobs.next(click(catalog, R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        TextView name = (TextView) post.findViewById(R.id.idPostAttachFileName);
        // the types and the size the form refuses before anything is sent
        pick(post, Uri.fromFile(write("memo.txt", new byte[] {'a'})));
        assertEquals("対応しないフォーマットです\ntxt", ShadowToast.getTextOfLatestToast());
        // An empty file is refused as having size 0, and no attachment name appears.
        pick(post, Uri.fromFile(write("empty.png", new byte[0])));
        assertEquals("ファイルサイズが0です", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, name.getVisibility());

        // A small flat PNG is accepted, and its name is shown.
        pick(post, image("cat.png", 320, 240, false));
        assertEquals("cat.png", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        // the attachment preview opens full size and closes with a tap
        post.findViewById(R.id.idPostButtonAttach).performClick();
        Jobs.waitUntil(() -> fragment(post, PostAttachPreviewDialogFragment.class) != null);
        DialogFragment preview = fragment(post, PostAttachPreviewDialogFragment.class);
        View picture = preview.getDialog().findViewById(R.id.idPostAttachPreivewDialogImageView);
        assertNotNull(((android.widget.ImageView) picture).getDrawable());
        picture.performClick();
        // A tap on the picture closes the preview, which the test checks by the fragment going
        // away.
        Jobs.waitUntil(() -> fragment(post, PostAttachPreviewDialogFragment.class) == null);

        edit(post, R.id.idPostEditTextComment).setText("画像つきのスレ");
        edit(post, R.id.idPostEditTextDeleteKey).setText("key123");
        click(post, R.id.idPostBuildCustomToolbar, R.drawable.menu_ico_post_send);
        answer(post, PostConfirmDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(post::isFinishing);
        ThreadTabActivity thread = Jobs.next(returnTo(catalog, post));
        Jobs.waitUntil(() -> Jobs.shown(thread).contains("画像つきのスレ"));
        // The post number No.2 comes first, then the file name line, then the comment.
        assertTrue(Jobs.shown(thread).matches("(?s).*No\\.2\n\\d+\\.png\n画像つきのスレ.*"));
    }

    @Test
    public void anImageTooBigIsShrunkThenAttached() throws Exception {
        PostBuildActivity post = Jobs.next(click(openCatalog(), R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        // Noise keeps the PNG above the 3072000-byte limit that the form enforces.
        Uri big = image("big.png", 2000, 1000, true);
        assertTrue(new File(big.getPath()).length() > 3072000);
        pick(post, big);
        // The oversized file is refused with a toast, and a compression dialog is offered.
        assertEquals("ファイルサイズ超過です\n3MBまで", ShadowToast.getTextOfLatestToast());
        TextView name = (TextView) post.findViewById(R.id.idPostAttachFileName);
        assertEquals(View.GONE, name.getVisibility());
        // Accepting compression writes a file whose name starts with compressed_ and attaches it.
        answer(post, PostImageCompressDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> name.getText().toString().startsWith("compressed_"));
        // Exactly one file lands in the save folder, and it is the attached one.
        File[] saved = new File(folder.getRoot(), "save").listFiles();
        assertEquals(1, saved.length);
        assertEquals(saved[0].getName(), name.getText().toString());
        assertTrue(saved[0].getName().endsWith(".png"));
        assertTrue(saved[0].length() < 3072000);
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(saved[0].getPath(), size);
        // The 2000×1000 image is scaled to 1920×960, keeping its 2:1 ratio.
        assertEquals(1920, size.outWidth);
        assertEquals(960, size.outHeight);
    }

    @Test
    public void replyQuotedFromTheThreadIsSentWithoutConfirmationAndTheThreadReloads() throws Exception {
        // Confirmation is off, so the later assert that no PostConfirmDialogFragment exists shows
        // the post went straight out.
        prefs.edit().putBoolean("controlPostConfirm", false).commit();
        ThreadTabActivity thread = openThread(openCatalog());
        PostResponseActivity reply = quick(thread);
        EditText comment = edit(reply, R.id.idPostEditTextComment);
        // A quick reply starts with the post's text quoted with a leading '>' and a line break.
        assertEquals(">最初のスレ\n", comment.getText().toString());
        comment.append("同意");
        // the email shortcuts
        EditText email = edit(reply, R.id.idPostEditTextEmail);
        // Each email button replaces the field rather than adding to it, so only the last one,
        // sage, remains.
        reply.findViewById(R.id.idPostButtonEmailId).performClick();
        assertEquals("id表示", email.getText().toString());
        reply.findViewById(R.id.idPostButtonEmailIp).performClick();
        assertEquals("ip表示", email.getText().toString());
        reply.findViewById(R.id.idPostButtonEmailSage).performClick();
        assertEquals("sage", email.getText().toString());
        edit(reply, R.id.idPostEditTextDeleteKey).setText("key123");
        click(reply, R.id.idPostResponseCustomToolbar, R.drawable.menu_ico_post_send);
        assertNull(fragment(reply, PostConfirmDialogFragment.class));
        Jobs.waitUntil(reply::isFinishing);
        // A sent reply finishes with result 303. The reloaded thread shows the reply under the
        // default name with the sage mark.
        assertEquals(303, shadowOf(reply).getResultCode());
        assertEquals("key123", prefs.getString("commonPostDeleteKey", ""));
        returnTo(thread, reply);
        Jobs.waitUntil(() -> Jobs.shown(thread).contains("同意"));
        assertTrue(Jobs.shown(thread).contains("名無し [sage]"));
    }

    @Test
    public void draftIsKeptOnBackRestoredWithQuotesResetAndDiscarded() throws Exception {
        ThreadTabActivity thread = openThread(openCatalog());
        PostResponseActivity reply = Jobs.next(click(thread, R.id.idThreadCustomToolbar, R.drawable.menu_ico_thread_toolbar_post));
        edit(reply, R.id.idPostEditTextComment).setText("下書き\n");
        edit(reply, R.id.idPostEditTextName).setText("としあき");
        // The back key keeps the draft and finishes with result 302.
        reply.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reply.isFinishing());
        assertEquals(302, shadowOf(reply).getResultCode());

        // a quote from the thread goes under the kept draft
        PostResponseActivity again = quote(thread);
        EditText comment = edit(again, R.id.idPostEditTextComment);
        assertEquals("下書き\n>最初のスレ\n", comment.getText().toString());
        assertEquals("としあき", edit(again, R.id.idPostEditTextName).getText().toString());

        // reset goes back to the draft as the form opened with it, every time
        comment.setText("書き換え");
        // Reset goes back to the text the form opened with, including the quote, not to an empty
        // form.
        other(again, R.id.idPostResponseCustomToolbar, R.id.idMenuPostToolbarReset);
        assertEquals("下書き\n>最初のスレ\n", comment.getText().toString());
        pick(again, R.id.idPostResponseCustomToolbar, image("cat.png", 320, 240, false));
        assertEquals("cat.png", ((TextView) again.findViewById(R.id.idPostAttachFileName)).getText().toString());
        // Reset also drops the attachment.
        other(again, R.id.idPostResponseCustomToolbar, R.id.idMenuPostToolbarReset);
        assertEquals(View.GONE, again.findViewById(R.id.idPostAttachFileName).getVisibility());
        // Home keeps the opening draft, so the next form shows the quote but no attachment.
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(again.isFinishing());
        PostResponseActivity kept = Jobs.next(click(thread, R.id.idThreadCustomToolbar, R.drawable.menu_ico_thread_toolbar_post));
        assertEquals("下書き\n>最初のスレ\n", edit(kept, R.id.idPostEditTextComment).getText().toString());
        assertEquals(View.GONE, kept.findViewById(R.id.idPostAttachFileName).getVisibility());

        // discarding forgets the draft
        click(kept, R.id.idPostResponseCustomToolbar, R.drawable.menu_ico_post_discard);
        // A confirmed discard forgets the draft, and the next form opens empty.
        answer(kept, PostDiscardDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        assertTrue(kept.isFinishing());
        PostResponseActivity empty = Jobs.next(click(thread, R.id.idThreadCustomToolbar, R.drawable.menu_ico_thread_toolbar_post));
        assertEquals("", edit(empty, R.id.idPostEditTextComment).getText().toString());
    }

    @Test
    public void fileIsUploadedToTheUploaderAndItsNameAddedToTheComment() throws Exception {
        PostBuildActivity post = Jobs.next(click(openCatalog(), R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        Uri file = image("up.png", 64, 64, false);
        // Without a delete key, the upload stops with a toast, and the waiting dialog must be gone
        // before the second try.
        upload(post, file, "");
        Jobs.waitUntil(() -> "削除キーを入力してください".equals(ShadowToast.getTextOfLatestToast()));
        Jobs.waitUntil(() -> fragment(post, WaitingDialogFragment.class) == null);
        upload(post, file, "upkey");
        // the waiting dialog stays up while the file goes and is looked for a second later
        Jobs.waitUntil(() -> fragment(post, WaitingDialogFragment.class) != null);
        // Each pass advances the main looper's clock by 100 ms, so the delayed lookup after the
        // upload can run.
        Jobs.waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return fragment(post, WaitingDialogFragment.class) == null;
        });
        assertEquals("fu10001.pngを追記しました", ShadowToast.getTextOfLatestToast());
        // The uploaded name is appended to the comment as a line of its own.
        assertEquals("fu10001.png\n", edit(post, R.id.idPostEditTextComment).getText().toString());
    }

    /** Picks the file for the uploader from the "other" popup, then sends it with the key. */
    private static void upload(PostBuildActivity post, Uri file, String strKey) throws Exception {
        // The uploader entry lives in the "other" popup.
        other(post, R.id.idPostBuildCustomToolbar, R.id.idMenuPostToolbarUps);
        answerPicker(post, file);
        Jobs.waitUntil(() -> fragment(post, PostUpsUploadByUriDialogFragment.class) != null);
        android.app.Dialog dialog = fragment(post, PostUpsUploadByUriDialogFragment.class).getDialog();
        // The file name is asserted as up.png, so this helper only suits files with that name.
        assertEquals("up.png", ((TextView) dialog.findViewById(R.id.idThreadUpsUploadFilePathTextView)).getText().toString());
        ((EditText) dialog.findViewById(R.id.idThreadUpsUploadCommentEditText)).setText("うｐ");
        ((EditText) dialog.findViewById(R.id.idThreadUpsUploadDeleteKeyEditText)).setText(strKey);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void voiceConnectionAndDeviceInfoGoIntoTheComment() throws Exception {
        // The network-info item is expected to append a line ending in the last two labels of this
        // host name.
        store.clientHost = "p1234-ipbf01.tokyo.ocn.ne.jp";
        PostBuildActivity post = Jobs.next(click(openCatalog(), R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        EditText comment = edit(post, R.id.idPostEditTextComment);
        comment.setText("こんにちは  ");
        other(post, R.id.idPostBuildCustomToolbar, R.id.idMenuPostToolbarVoiceInput);
        Intent voice = shadowOf(post).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("今日は晴れ、改行いい天気。", "今日は腫れ"));
        // Only the first candidate reaches the comment. The expected text shows the trailing
        // spaces trimmed, the spoken line-break word turned into a line break and the punctuation
        // dropped.
        shadowOf(post).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("こんにちは\n今日は晴れ\nいい天気\n", comment.getText().toString());

        other(post, R.id.idPostBuildCustomToolbar, R.id.idMenuPostToolbarNetworkInfo);
        // Network info is fetched in the background, so the test waits for the line to appear.
        Jobs.waitUntil(() -> comment.getText().toString().endsWith("\nocn.ne.jp\n"));
        other(post, R.id.idPostBuildCustomToolbar, R.id.idMenuPostToolbarModelInfo);
        // The model info line holds the app name, the version from the package manager, and the
        // brand, model and release joined with '/'.
        assertTrue(comment.getText().toString().endsWith("\nocn.ne.jp\n\nふたばビューア for Android "
                + post.getPackageManager().getPackageInfo(post.getPackageName(), 0).versionName + " "
                + Build.BRAND + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE));
    }

    @Test
    public void postToolbarIsTickedDraggedPreviewedAndTheFormFollows() throws Exception {
        // The controller is kept so the form can later be taken through pause, stop and restart as
        // if the toolbar editor had covered it.
        ActivityController<PostBuildActivity> form = Robolectric.buildActivity(PostBuildActivity.class,
                shadowOf(click(openCatalog(), R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post)).getNextStartedActivity()).setup();
        PostBuildActivity post = form.get();
        // The toolbar editor opens as its own activity while the form stays open.
        menu(post, R.id.idMenuPostToolbar);
        PostToolbarActivity toolbar = Jobs.next(post);
        assertFalse(post.isFinishing());
        LinearLayout enabled = (LinearLayout) toolbar.findViewById(R.id.idPostToolbarEnable);
        LinearLayout disabled = (LinearLayout) toolbar.findViewById(R.id.idPostToolbarDisable);
        assertEquals(5, enabled.getChildCount());   // send, attach, drawing, discard and "other"
        // At first, five buttons are disabled as well as five enabled.
        assertEquals(5, disabled.getChildCount());

        ListView list = find(toolbar.getWindow().getDecorView(), ListView.class, View::isShown);
        // Row 4 of the list is voice input.
        View voice = list.getChildAt(4);
        assertEquals("音声入力", ((TextView) voice.findViewById(R.id.idPostToolbarListViewItemName)).getText().toString());
        // Ticking it moves it from the disabled bar to the enabled one, giving 6 and 4.
        voice.findViewById(R.id.idPostToolbarListViewItemCheckBox).performClick();
        assertEquals(6, enabled.getChildCount());
        assertEquals(4, disabled.getChildCount());
        // dragged by its handle to the top
        View handle = voice.findViewById(R.id.idPostToolbarListViewItemDragHandle);
        // Touch coordinates relative to the list: the handle's centre, offset by its parent's left
        // and by the row's top.
        float x = handle.getLeft() + ((View) handle.getParent()).getLeft() + handle.getWidth() / 2f;
        float y = voice.getTop() + handle.getTop() + handle.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving to y = 5 drags the row to the top of the list.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 5, 0));
        // A condition that is always true just idles the main looper once so the drop is applied.
        Jobs.waitUntil(() -> true);
        assertEquals("音声入力", ((TextView) list.getChildAt(0).findViewById(R.id.idPostToolbarListViewItemName)).getText().toString());
        assertEquals(R.drawable.menu_ico_post_voice_input, icon(enabled.getChildAt(0)));
        toolbar.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(toolbar.isFinishing());

        // back on the form, the toolbar follows and "other" keeps only the unticked
        form.pause().stop().restart().start().resume();
        LinearLayout bar = (LinearLayout) post.findViewById(R.id.idPostBuildCustomToolbar);
        assertEquals(R.drawable.menu_ico_post_voice_input, icon(bar.getChildAt(0)));
        assertEquals(6, bar.getChildCount());
        click(post, R.id.idPostBuildCustomToolbar, R.drawable.menu_ico_post_toolbar_other);
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The popup hides items the toolbar already shows, such as voice input and send, and keeps
        // the unticked ones such as the uploader and reset.
        assertFalse(popup.findItem(R.id.idMenuPostToolbarVoiceInput).isVisible());
        assertFalse(popup.findItem(R.id.idMenuPostToolbarSend).isVisible());
        assertTrue(popup.findItem(R.id.idMenuPostToolbarUps).isVisible());
        assertTrue(popup.findItem(R.id.idMenuPostToolbarReset).isVisible());
    }

    // --- the app's screens, driven as a user would ---

    /** The board list at the app's start, then the board's catalog once it shows its thread. */
    static CatalogActivity openCatalog() throws Exception {
        // MainActivity is built fresh. The board list fills asynchronously, and the first row is
        // tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView boards = (ListView) main.findViewById(android.R.id.list);
        Jobs.waitUntil(() -> boards.getCount() > 0);
        boards.performItemClick(boards.getChildAt(0), 0, 0);
        CatalogActivity catalog = Jobs.next(main);
        // The catalog is ready once the thread's text shows.
        Jobs.waitUntil(() -> Jobs.shown(catalog).contains("最初"));
        return catalog;
    }

    /** Taps the toolbar button that shows the icon, and returns the activity. */
    static <T extends Activity> T click(T activity, int intBar, int intIcon) {
        LinearLayout bar = (LinearLayout) activity.findViewById(intBar);
        // Buttons are matched by the resource their icon was created from, so the lookup does not
        // depend on the stored toolbar order.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (icon(bar.getChildAt(i)) == intIcon) {
                bar.getChildAt(i).performClick();
                // The tapped activity is returned so Jobs.next can take what it started.
                return activity;
            }
        }
        // Fails when the toolbar shows no button with that icon.
        throw new AssertionError("no toolbar button " + intIcon);
    }

    /** Picks an item of the options menu as the screen builds it. */
    static void menu(Activity activity, int intId) {
        // The menu is built by the screen's own onCreateOptionsMenu, so findItem finds only items
        // the screen adds.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(intId));
    }

    private static int icon(View button) {
        // Every child of a toolbar bar is expected to be an ImageButton.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    static DialogFragment fragment(Activity activity, Class<?> cls) {
        // Dialogs are looked up by the simple class name of their fragment, used as the tag.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(cls.getSimpleName());
    }

    /** Waits for the dialog and presses one of its buttons. */
    static void answer(Activity activity, Class<?> cls, int intButton) throws Exception {
        // Waits for the dialog as well as the fragment, because the dialog exists only once the
        // fragment has been shown.
        Jobs.waitUntil(() -> fragment(activity, cls) != null && fragment(activity, cls).getDialog() != null);
        ((AlertDialog) fragment(activity, cls).getDialog()).getButton(intButton).performClick();
        // Waiting for the fragment to go keeps a later answer to the same class from finding the
        // old one.
        Jobs.waitUntil(() -> fragment(activity, cls) == null);
    }

    /** Taps the attach button and answers the picker that it opens with the file. */
    private static void pick(Activity post, Uri uri) throws Exception {
        pick(post, R.id.idPostBuildCustomToolbar, uri);
    }

    private static void pick(Activity post, int intBar, Uri uri) throws Exception {
        click(post, intBar, R.drawable.menu_ico_post_attach);
        answerPicker(post, uri);
    }

    /** Picks an item of the toolbar's "other" popup, which holds what the toolbar leaves out. */
    private static void other(Activity activity, int intBar, int intItem) {
        // Asserts that the item is visible, so a test fails if the toolbar already shows it. The
        // click listener is called directly.
        click(activity, intBar, R.drawable.menu_ico_post_toolbar_other);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(intItem);
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** Taps the catalog's thread and waits for the thread to show. */
    static ThreadTabActivity openThread(CatalogActivity catalog) throws Exception {
        // Taps the first cell of the shown catalog grid.
        GridView grid = find(catalog.getWindow().getDecorView(), GridView.class, View::isShown);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ThreadTabActivity thread = Jobs.next(catalog);
        Jobs.waitUntil(() -> Jobs.shown(thread).contains("最初のスレ"));
        return thread;
    }

    /** Long-taps the thread's first post and picks an entry of its menu. */
    private static void context(ThreadTabActivity thread, int intButton) throws Exception {
        ListView list = find(thread.getWindow().getDecorView(), ListView.class, View::isShown);
        // Passes list child 1, with position 1 and id 0, to the long-click listener.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        Jobs.waitUntil(() -> fragment(thread, ThreadContextDialogFragment.class) != null);
        fragment(thread, ThreadContextDialogFragment.class).getDialog().findViewById(intButton).performClick();
        // An always-true condition idles the looper once so the pressed button's work runs.
        Jobs.waitUntil(() -> true);
    }

    /** The quick reply of the first post: its text quoted into the reply form. */
    private static PostResponseActivity quick(ThreadTabActivity thread) throws Exception {
        context(thread, R.id.idThreadDialogContextQuick);
        return Jobs.next(thread);
    }

    /** Quotes the first post's text line and adds it to the reply form's draft. */
    private static PostResponseActivity quote(ThreadTabActivity thread) throws Exception {
        context(thread, R.id.idThreadDialogContextQuote);
        Jobs.waitUntil(() -> fragment(thread, ThreadQuoteDialogFragment.class) != null);
        AlertDialog dialog = (AlertDialog) fragment(thread, ThreadQuoteDialogFragment.class).getDialog();
        ListView lines = dialog.getListView();
        // Ticks each line whose text is the quoted line.
        for (int i = 0; i < lines.getCount(); i++) {
            if (lines.getItemAtPosition(i).toString().equals(">最初のスレ")) shadowOf(lines).performItemClick(i);
        }
        // Here BUTTON_NEGATIVE is the button that adds the ticked lines. The test then waits for
        // the reply form to be started.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.waitUntil(() -> shadowOf(thread).peekNextStartedActivity() != null);
        return Jobs.next(thread);
    }

    /** The picker's answer to the request the form made last. */
    private static void answerPicker(Activity post, Uri uri) throws Exception {
        Intent picker = shadowOf(post).getNextStartedActivity();
        // The attach button must have asked for GET_CONTENT, and the file's Uri comes back as the
        // result data.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(post).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Jobs.waitUntil(() -> true);
    }

    /** Hands the finished screen's result to the one that started it, and returns that one. */
    static <T extends Activity> T returnTo(T to, Activity from) {
        // The finished screen's own intent serves as the request, together with its result code
        // and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        return to;
    }

    static EditText edit(Activity activity, int intId) {
        return (EditText) activity.findViewById(intId);
    }

    private File write(String strName, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), strName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A PNG made by the device's own encoder: flat colour, or noise that barely compresses. */
    Uri image(String strName, int w, int h, boolean noise) throws Exception {
        int[] pixels = new int[w * h];
        // A fixed seed makes the noise the same on every run, so the file sizes are stable.
        Random random = new Random(1);
        // Noise ORs a random 24-bit colour with full alpha. The flat colour compresses to a small
        // file.
        for (int i = 0; i < pixels.length; i++) pixels[i] = noise ? 0xff000000 | random.nextInt(0x1000000) : 0xff3366cc;
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        File file = new File(folder.getRoot(), strName);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
