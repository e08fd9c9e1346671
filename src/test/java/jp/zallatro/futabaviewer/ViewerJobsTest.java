/*
 * Robolectric tests that drive the image viewer the way a user reaches it: openThread fills the
 * shared store with a board and posts carrying generated files, starts MainActivity and taps
 * through the board list and catalog to the thread, then openViewer taps a thumbnail. Each test
 * then works the viewer through its toolbar (tool), the overflow menu (overflow) and synthesized
 * touches (drag, pinch), and checks results through Robolectric's shadows. Background work such as
 * Picasso loading is awaited with settle, which polls while advancing the main looper's clock.
 * setUp must run before each test because it replaces the store and resets process-wide caches
 * that earlier tests leave behind.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.Jobs.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import common.Ascii2dRegisterDialogFragment;
import database.DatabaseQuery;
import gallery.GalleryData;
import stubserver.Store;
import utility.U;
import viewer.ViewerImageView;
import viewer.ViewerSearchSelectorDialogFragment;
import viewer.ViewerUrlImageView;
import viewer.ViewerViewPager;

/**
 * Registering the empty RealResponseCache shadow in place of Robolectric's own lets
 * HttpResponseCache run its real code, so Picasso's cache files actually appear on disk.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ViewerJobsTest.RealResponseCache.class)
public class ViewerJobsTest {

    /** The device's HTTP cache, which Picasso fills (cache/picasso-cache); Robolectric's shadow keeps nothing. */
    @Implements(HttpResponseCache.class)
    public static class RealResponseCache {
    }

    /**
     * Static so the static helpers reach it; setUp replaces it before each test and openThread
     * writes its board and posts into it.
     */
    static Store store;

    /**
     * The cache installed below is 50L << 20 bytes, that is 50 × 1,048,576 = 52,428,800 bytes, and
     * lives under this run's application cache folder.
     */
    @Before
    public void setUp() throws Exception {
        // the platform's HTTP stack (OkHttp) sets up the cache's internals when it loads
        new com.android.okhttp.OkHttpClient();
        // Each test starts with the store that Jobs.standIns returns, so boards added by one test
        // are not read by the next.
        store = Jobs.standIns();
        // the public folders (Download) lie in the external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the folders of the first test's device for the process
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Picasso installs the cache once per process; point it at this run's cache folder
        HttpResponseCache.install(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picasso-cache"), 50L << 20);
    }

    // a thread's images full screen: Picasso for pictures, the WebView page for GIF and video
    @Test
    public void showsTheTappedImageFullScreenWithItsTitleAndPosition() throws Exception {
        // A PNG, a GIF and a WebM, so each of the three display paths is met once.
        ThreadTabActivity thread = openThread("a.png", "b.gif", "c.webm");
        ViewerActivity viewer = openViewer(thread, 0);
        // The title is the text of the image's post; "スレ本文" is the opening post's text set in
        // openThread.
        assertEquals("スレ本文", viewer.getActionBar().getTitle().toString());
        // The subtitle is the file name plus the position among all images: index 0 of 3 shows
        // "(1/3)".
        assertEquals(U.getFileNameByPath(srcUrl(viewer, 0)) + " (1/3)", viewer.getActionBar().getSubtitle().toString());
        // Picasso decodes in the background, so the drawable is polled for; 40 is the width that
        // file() gives every PNG and JPEG.
        settle(() -> pager(viewer).mViewerImageView.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) pager(viewer).mViewerImageView.getDrawable()).getBitmap().getWidth());

        // Idling the main looper lets the page change reach the action bar before the title is
        // read.
        pager(viewer).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // "レス1" is the reply text that openThread gives the post with the second file (loop index
        // 1).
        assertEquals("レス1", viewer.getActionBar().getTitle().toString());
        assertEquals(U.getFileNameByPath(srcUrl(viewer, 1)) + " (2/3)", viewer.getActionBar().getSubtitle().toString());
        // A GIF is not shown by the image view but written into the WebView as an img tag pointing
        // at its URL.
        String gif = shadowOf(pager(viewer).mViewerWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(gif, gif.contains("<img src=\"" + srcUrl(viewer, 1) + "\""));

        pager(viewer).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        String webm = shadowOf(pager(viewer).mViewerWebView).getLastLoadDataWithBaseURL().data;
        // The poster is the thumbnail URL derived from the source one, e.g. ".../src/123.webm"
        // becomes ".../thumb/123s.jpg".
        String poster = srcUrl(viewer, 2).replace("src/", "thumb/").replace(".webm", "s.jpg");
        assertTrue(webm, webm.contains("<video id=\"player\" poster=\"" + poster + "\""));
        assertTrue(webm, webm.contains("<source src=\"" + srcUrl(viewer, 2) + "\" type=\"video/webm\" />"));
    }

    // paging by the toolbar's arrows and by swipe; a zoomed image pans instead of paging
    @Test
    public void pagesByButtonsAndSwipeButPansAZoomedImage() throws Exception {
        ThreadTabActivity thread = openThread("a.png", "b.png", "c.png");
        ViewerActivity viewer = openViewer(thread, 1);
        ViewerViewPager pager = pager(viewer);
        // Starting at index 1 of 3, the first right tap reaches the last page and the second
        // leaves it at 2.
        tool(viewer, "right").performClick();
        assertEquals(2, pager.getCurrentItem());
        tool(viewer, "right").performClick();
        assertEquals(2, pager.getCurrentItem());
        // Two left taps step 2 → 1 → 0.
        tool(viewer, "left").performClick();
        tool(viewer, "left").performClick();
        assertEquals(0, pager.getCurrentItem());

        settle(() -> pager.getCurrentItem() == 0 && pager.mViewerImageView.getDrawable() != null);
        // A leftward drag of 200 px on an unzoomed image pages forward, here to index 1.
        drag(pager, 250, 200, 50, 200);
        assertEquals(1, pager.getCurrentItem());
        settle(() -> pager.mViewerImageView.getDrawable() != null);

        ViewerImageView image = pager.mViewerImageView;
        float[] before = matrix(image);
        // The first finger rests at x 60 while the second moves 260 → 310, so their distance grows
        // from 200 to 250 and the image zooms in; matrix value 0 is the x scale.
        pinch(pager, 60, 260, 310);
        // While zoomed, the image tells the pager not to take the scroll.
        assertFalse(image.isPagerScrollAvailable());
        assertTrue(matrix(image)[0] > before[0]);
        float[] zoomed = matrix(image);
        // The same kind of leftward drag, now 100 px, moves the image instead: the page stays 1
        // and the x translation (matrix value 2) drops.
        drag(pager, 250, 200, 150, 200);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(matrix(image)[2] < zoomed[2]);
    }

    // a downward drag past 100dp closes the viewer, unless controlViewerSwipeClose is off
    @Test
    public void swipingDownClosesTheViewerUnlessTurnedOff() throws Exception {
        ThreadTabActivity thread = openThread("a.png", "b.png");
        ViewerActivity viewer = openViewer(thread, 0);
        // The drag is sent to the pager's parent, which handles the vertical gesture.
        View frame = (View) pager(viewer).getParent();
        // A 60 px downward drag is too short: the viewer stays open and the pager returns to top
        // 0.
        drag(frame, 160, 100, 160, 160);
        assertFalse(viewer.isFinishing());
        assertEquals(0, pager(viewer).getTop());
        // A 300 px drag passes the threshold and finishes the viewer.
        drag(frame, 160, 100, 160, 400);
        assertTrue(viewer.isFinishing());

        prefs().edit().putBoolean("controlViewerSwipeClose", false).commit();
        // The same thread opens a new viewer, which reads the changed preference.
        viewer = openViewer(thread, 0);
        drag((View) pager(viewer).getParent(), 160, 100, 160, 400);
        assertFalse(viewer.isFinishing());
    }

    // saving: without a folder the dialog leads to the settings; a cached image is copied from
    // Picasso's cache, anything else goes through DownloadManager and DownloadReceiver, and a file
    // already saved is not fetched again
    @Test
    public void savesFromTheCacheOrThroughTheDownloadManager() throws Exception {
        // Saving writes to external storage, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ThreadTabActivity thread = openThread("a.jpg", "b.webm");
        ViewerActivity viewer = openViewer(thread, 0);
        // No commonDownLoadDirUri is set yet, so the download button shows the dialog instead of
        // saving.
        tool(viewer, "download").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存先を設定してください", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppSettingActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

        // The save folder is given to the app as a file: URI in the commonDownLoadDirUri
        // preference.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved");
        folder.mkdirs();
        prefs().edit().putString("commonDownLoadDirUri", Uri.fromFile(folder).toString()).commit();
        String jpg = srcUrl(viewer, 0);
        // The image must already be in Picasso's cache file for the copy path to be chosen.
        settle(() -> new File(U.getPicassoCachePath(viewer, jpg)).isFile());
        tool(viewer, "download").performClick();
        settle(() -> "キャッシュからコピーしました".equals(ShadowToast.getTextOfLatestToast()));
        // The saved copy carries the URL's file name and exactly the generated bytes.
        assertArrayEquals(file("a.jpg"), Files.readAllBytes(new File(folder, U.getFileNameByPath(jpg)).toPath()));

        // The WebM is shown in the WebView, not Picasso, so saving it takes the DownloadManager
        // path.
        tool(viewer, "right").performClick();
        overflow(viewer, R.id.idMenuViewerToolbarDownload);
        DownloadManager manager = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        // Request 0 matches the EXTRA_DOWNLOAD_ID of 0 sent in the broadcast below.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);  // the first id Robolectric's DownloadManager gives
        String webm = srcUrl(viewer, 1);
        assertEquals(webm, shadowOf(request).getUri().toString());
        // the system's part: it fetches the file, then announces the finished download
        File downloaded = new File(shadowOf(request).getDestination().getPath());
        // The file is fetched from the server URL into the destination the request named, as the
        // system would.
        downloaded.getParentFile().mkdirs();
        try (InputStream in = new URL(webm).openStream()) {
            Files.write(downloaded.toPath(), in.readAllBytes());
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // DownloadReceiver looks up the finished file through the "downloads" authority, served by
        // SystemDownloads.
        Robolectric.setupContentProvider(SystemDownloads.class, "downloads");
        SystemDownloads.path = downloaded.getPath();
        // The broadcast carries id 0, the request made above.
        viewer.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The downloaded file disappears once it has been moved into the save folder.
        settle(() -> !downloaded.exists());
        assertArrayEquals(file("b.webm"), Files.readAllBytes(new File(folder, U.getFileNameByPath(webm)).toPath()));

        // a file the folder holds already is not fetched again
        overflow(viewer, R.id.idMenuViewerToolbarDownload);
        // Saving the WebM again finds its name in the folder, so only a toast appears.
        assertEquals("ダウンロード済みです", ShadowToast.getTextOfLatestToast());
        // One request in total proves the second save never reached DownloadManager.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    /** The system's downloads provider: where a finished download lies. */
    public static class SystemDownloads extends ContentProvider {
        /**
         * Set by the test before the completion broadcast; query hands it out for any id.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Every query answers one row: the path, then the URI's last segment. MatrixCursor.addRow
         * throws unless the caller's projection has exactly two columns, and they get these values
         * in that order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path, uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // the image file goes out through the FileProvider; the URL is copied, shared or opened
    @Test
    public void sharesTheImageFileAndCopiesSharesOrOpensTheUrl() throws Exception {
        // Sharing reads the cached file, so the test waits for Picasso's cache file before using
        // the menu.
        ThreadTabActivity thread = openThread("a.jpg", "b.jpg");
        ViewerActivity viewer = openViewer(thread, 0);
        String jpg = srcUrl(viewer, 0);
        settle(() -> new File(U.getPicassoCachePath(viewer, jpg)).isFile());
        overflow(viewer, R.id.idMenuViewerToolbarShareImage);
        // The share intent is started only after the file is prepared, so its start is polled for.
        settle(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI belongs to the app's FileProvider authority.
        assertEquals("jp.zallatro.futabaviewer.provider", stream.getAuthority());
        // Reading through the content resolver shows the provider maps the URI to a file holding
        // the original bytes.
        try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(file("a.jpg"), in.readAllBytes());
        }

        // Copy puts the source URL into the clipboard's primary clip.
        overflow(viewer, R.id.idMenuViewerToolbarCopy);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(jpg, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Sharing the URL sends it as EXTRA_TEXT; opening in the browser puts it in the intent's
        // data.
        overflow(viewer, R.id.idMenuViewerToolbarShareUrl);
        assertEquals(jpg, shadowOf(viewer).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        overflow(viewer, R.id.idMenuViewerToolbarBrowser);
        assertEquals(jpg, shadowOf(viewer).getNextStartedActivity().getDataString());
    }

    // ascii2d asks to be registered first, then searches at the https stand-in and opens the
    // result; Google opens in the browser
    @Test
    public void searchesTheImageAtAscii2dAfterRegisteringAndAtGoogle() throws Exception {
        ThreadTabActivity thread = openThread("a.png", "b.gif");
        ViewerActivity viewer = openViewer(thread, 0);
        // No ascii2d address is registered yet, so choosing ascii2d opens the registration dialog
        // instead of searching.
        search(viewer, 1);
        register(viewer);
        assertEquals("ascii2d検索を登録しました", ShadowToast.getTextOfLatestToast());

        // Once registered, the same choice searches and starts an activity, awaited by polling.
        search(viewer, 1);
        settle(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        // The ascii2d URL ends with the lowercase MD5 hex of the image bytes, 32 characters.
        assertEquals("https://ascii2d.net/search/color/" + md5(file("a.png")), shadowOf(viewer).getNextStartedActivity().getDataString());

        // Google search is opened directly with the image's source URL as image_url.
        search(viewer, 0);
        assertEquals("https://www.google.co.jp/searchbyimage?hl=ja&safe=off&site=search&image_url=" + srcUrl(viewer, 0),
                shadowOf(viewer).getNextStartedActivity().getDataString());
        // Moving to the GIF and choosing ascii2d is refused with a toast and starts nothing.
        tool(viewer, "right").performClick();
        search(viewer, 1);
        assertEquals("GIF･WebM･MP4は検索できません", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(viewer).getNextStartedActivity());
    }

    // back to the response in the thread (301) and to the gallery (304)
    @Test
    public void goesBackToTheResponseOrToTheGallery() throws Exception {
        // Six posts, so the last lies below the visible rows until the viewer sends the thread
        // back to it.
        ThreadTabActivity thread = openThread("a.png", "b.png", "c.png", "d.png", "e.png", "f.png");
        ViewerActivity viewer = openViewer(thread, 0);
        // After one right tap the viewer is at index 1, which the gallery button hands on with
        // result 304.
        tool(viewer, "right").performClick();
        tool(viewer, "gallery").performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(304, shadowOf(viewer).getResultCode());
        // Delivering 304 to the thread makes it start the gallery at the same position.
        shadowOf(thread).receiveResult(viewer.getIntent(), 304, shadowOf(viewer).getResultIntent());
        Intent gallery = shadowOf(thread).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("intRequestPosition", -1));

        viewer = openViewer(thread, 0);
        // Jumping to index 5 without animation, then back, returns 301 with position 5.
        pager(viewer).setCurrentItem(5, false);
        tool(viewer, "back").performClick();
        assertEquals(301, shadowOf(viewer).getResultCode());
        assertEquals(5, shadowOf(viewer).getResultIntent().getIntExtra("intRequestPosition", -1));
        ListView list = thread.getThreadFragmentByCurrent().mPullToRefreshListView.getRefreshableView();
        // Before the result arrives the sixth post (row 6) is not yet in view.
        assertTrue(list.getLastVisiblePosition() < 6);
        // Delivering 301 and idling lets the thread scroll the list to the post.
        shadowOf(thread).receiveResult(viewer.getIntent(), 301, shadowOf(viewer).getResultIntent());
        ShadowLooper.idleMainLooper();
        // the list's first row is the pull-to-refresh header, so the sixth post is row 6
        assertTrue(list.getLastVisiblePosition() >= 6);
    }

    // the details popup (text, name, size, EXIF of the cached file); full screen; privacy
    @Test
    public void showsDetailsWithExifTogglesFullScreenAndDimsForPrivacy() throws Exception {
        // exif.jpg is first so the details popup has camera tags to show.
        ThreadTabActivity thread = openThread("exif.jpg", "b.png");
        ViewerActivity viewer = openViewer(thread, 0);
        String jpg = srcUrl(viewer, 0);
        // The details read EXIF from the cached file, so the cache file must exist first.
        settle(() -> new File(U.getPicassoCachePath(viewer, jpg)).isFile());
        tool(viewer, "info").performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("スレ本文\n", text(popup, R.id.idViewerInfoPopupWindowResponse));
        String details = text(popup, R.id.idViewerInfoPopupWindowImageProperty);
        // The size uses grouping, e.g. 1234 bytes shows as "1,234 B" with a grouping locale.
        assertTrue(details, details.startsWith("ファイル名: " + U.getFileNameByPath(jpg) + "\nサイズ: "
                + String.format("%1$,3d", file("exif.jpg").length) + " B\n"));
        // The stored EXIF 2.8 shows as "f/2.8" and exposure 0.004 s as "1/250 秒", since 1 / 0.004
        // = 250.
        assertTrue(details, details.endsWith("撮影日時: 2020:01:02 03:04:05\n絞り値: f/2.8\n露出時間: 1/250 秒\nメーカー: Zallatro\nモデル: Z1"));

        // The framework's action bar container is found by its system id, as the app has no id of
        // its own for it.
        View bar = viewer.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // Full screen hides both the action bar and the custom toolbar.
        overflow(viewer, R.id.idMenuViewerToolbarScreen);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.idViewerCustomToolbar).getVisibility());
        // In full screen, a back press restores both bars instead of finishing the viewer.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(viewer.isFinishing());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.idViewerCustomToolbar).getVisibility());

        // With privacy on and its alpha setting at "30", the veil is expected at an alpha of 0.7.
        prefs().edit().putBoolean("commonPrivacy", true).putString("commonPrivacyAlpha", "30").commit();
        ViewerActivity dimmed = openViewer(thread, 1);
        View veil = dimmed.findViewById(R.id.idViewerPrivacy);
        assertEquals(View.VISIBLE, veil.getVisibility());
        assertEquals(0.7f, veil.getAlpha(), 0.001f);
    }

    // reloading the current image, also the first one with preloading off
    @Test
    public void reloadsTheFirstImageWithPreloadingOff() throws Exception {
        // The preference is set before opening so the first viewer already loads without
        // preloading.
        prefs().edit().putString("viewerPreloadMode", "none").commit();
        ThreadTabActivity thread = openThread("a.png", "b.png");
        ViewerActivity viewer = openViewer(thread, 0);
        settle(() -> page(viewer, 0).getViewerImageView().getDrawable() != null);
        // The page object is kept so the reload can be shown to replace it.
        ViewerUrlImageView before = page(viewer, 0);
        overflow(viewer, R.id.idMenuViewerToolbarReload);
        assertEquals("再読み込み", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager(viewer).getCurrentItem());
        // A different page object at index 0 means the reload rebuilt the pages while keeping the
        // position.
        assertTrue(page(viewer, 0) != before);
        settle(() -> page(viewer, 0).getViewerImageView().getDrawable() != null);
    }

    // the viewer settings (result 203 reloads with the new preloading) and the toolbar's buttons
    @Test
    public void changesViewerSettingsAndTheToolbar() throws Exception {
        ThreadTabActivity thread = openThread("a.png", "b.png", "c.png");
        ViewerActivity viewer = openViewer(thread, 0);
        // With default preloading the neighbouring page 1 is already loaded when the viewer opens.
        assertTrue(page(viewer, 1).bolLoaded);
        shadowOf(viewer).clickMenuItem(R.id.idMenuViewerSetting);
        ViewerSettingActivity settings = Jobs.next(viewer);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The third row of the settings list is tapped; option 2 of its dialog stores "none".
        list.performItemClick(list.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("none", prefs().getString("viewerPreloadMode", ""));
        assertTrue(Jobs.shown(settings).contains("利用しない"));
        // The home button finishes the settings with result 203, which the test then hands to the
        // viewer.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals(203, shadowOf(settings).getResultCode());
        shadowOf(viewer).receiveResult(new Intent(viewer, ViewerSettingActivity.class), 203, null);
        assertEquals("再読み込み", ShadowToast.getTextOfLatestToast());
        // After the reload with preloading off, page 1 is no longer loaded ahead.
        assertFalse(page(viewer, 1).bolLoaded);
        settle(() -> page(viewer, 0).getViewerImageView().getDrawable() != null);

        shadowOf(viewer).clickMenuItem(R.id.idMenuViewerToolbar);
        ViewerToolbarActivity toolbar = Jobs.next(viewer);
        ListView rows = (ListView) toolbar.findViewById(android.R.id.list);
        LinearLayout enabled = (LinearLayout) toolbar.findViewById(R.id.idViewerToolbarEnable);
        // Eight buttons are enabled at first; unchecking the first row leaves seven.
        assertEquals(8, enabled.getChildCount());
        rows.getChildAt(0).findViewById(R.id.idViewerToolbarListViewItemCheckBox).performClick();
        assertEquals(7, enabled.getChildCount());
        // "back" (third row) dragged by its handle to the top
        View handle = rows.getChildAt(2).findViewById(R.id.idViewerToolbarListViewItemDragHandle);
        // The drag starts 5 px inside the handle of the third row and ends at y 1, the list's top.
        drag(rows, handle.getLeft() + 5, rows.getChildAt(2).getTop() + handle.getTop() + 5, rows.getWidth() / 2f, 1);
        // The viewer rebuilds its toolbar on resume, picking up the new order and count.
        new Instrumentation().callActivityOnResume(viewer);
        LinearLayout buttons = (LinearLayout) viewer.findViewById(R.id.idViewerCustomToolbar);
        assertEquals(7, buttons.getChildCount());
        // The first button is now "back", so tapping it finishes with 301.
        buttons.getChildAt(0).performClick();
        assertEquals(301, shadowOf(viewer).getResultCode());
    }

    // ---- the way there: board list → catalog → thread → a thumbnail

    /** The app from its start: the board list, its catalog, then the thread whose posts carry these files. */
    static ThreadTabActivity openThread(String... files) throws Exception {
        Store.Board board = store.addBoard("http://may.2chan.net/b/", "二次元裏", 10000);
        // The opening post has parent 0, text "スレ本文" and the first file, stored under that file's
        // name.
        Store.Post op = store.post(board, 0, "", "", "", "スレ本文", "", files[0], file(files[0]));
        // Each further file gets a reply to the opening post with text "レス" plus its index, e.g.
        // "レス1".
        for (int i = 1; i < files.length; i++) store.post(board, op.no, "", "", "", "レス" + i, "", files[i], file(files[i]));
        Jobs.appBoard("二次元裏", board.url);
        // Starting from the launcher intent runs MainActivity as the user would open the app.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.zallatro.futabaviewer");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ListView boards = (ListView) main.findViewById(android.R.id.list);
        Jobs.waitUntil(() -> boards.getChildCount() > 0);
        boards.performItemClick(boards.getChildAt(0), 0, 0);
        CatalogActivity catalog = Jobs.next(main);
        // The catalog's grid has no id used here, so it is found as the first GridView in the
        // window.
        GridView grid = (GridView) all(catalog.getWindow().getDecorView(), v -> v instanceof GridView).get(0);
        Jobs.waitUntil(() -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ThreadTabActivity thread = Jobs.next(catalog);
        // The thread is ready once it has read one response per file and shows more than one
        // thumbnail.
        Jobs.waitUntil(() -> thread.getThreadFragmentByCurrent().arrThreadResponseList != null
                && thread.getThreadFragmentByCurrent().arrThreadResponseList.size() == files.length && thumbs(thread).size() > 1);
        return thread;
    }

    /** Taps the thumbnail of the i-th post with a file and opens the viewer it starts. */
    static ViewerActivity openViewer(ThreadTabActivity thread, int i) throws Exception {
        // Index i counts thumbnails in layout order, which matches the posts since every post
        // carries a file.
        thumbs(thread).get(i).performClick();
        return Jobs.next(thread);
    }

    /**
     * Collects every view with the thumbnail id anywhere in the thread's window.
     */
    static List<View> thumbs(ThreadTabActivity thread) {
        return all(thread.getWindow().getDecorView(), v -> v.getId() == R.id.idThreadListItemThumb);
    }

    /**
     * A small picture in the named format (PNG or JPEG by Bitmap.compress; exif.jpg carries a
     * camera's EXIF), or a few bytes of GIF or video.
     */
    static byte[] file(String name) throws Exception {
        // A GIF name returns a few fixed bytes rather than a decodable picture.
        if (name.endsWith(".gif")) return new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
        // .webm and .mp4 both return the same four fixed bytes.
        if (name.endsWith(".webm") || name.endsWith(".mp4")) return new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};
        // Names beginning with "a" are red and others blue, so a.png and b.png differ; every
        // picture is 40 × 30.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(name.startsWith("a") ? Color.RED : Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
        bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        if (!name.equals("exif.jpg")) return out.toByteArray();
        // ExifInterface writes tags into a file, so the JPEG goes to a temp file, gets its tags
        // saved there and is read back.
        File jpg = File.createTempFile("exif", ".jpg");
        Files.write(jpg.toPath(), out.toByteArray());
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Zallatro");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Z1");
        exif.saveAttributes();
        return Files.readAllBytes(jpg.toPath());
    }

    // ---- the viewer's parts

    static ViewerViewPager pager(ViewerActivity viewer) {
        return (ViewerViewPager) viewer.findViewById(R.id.idViewerGalleryViewPager);
    }

    /** The i-th image's URL in the list that the viewer or the gallery was given. */
    static String srcUrl(Activity activity, int i) {
        // The list is the Serializable "arrGalleryData" extra, so this works for any activity
        // started with it.
        return ((ArrayList<GalleryData>) activity.getIntent().getSerializableExtra("arrGalleryData")).get(i).strSrcUrl;
    }

    /** Taps the toolbar's search button and picks Google (0) or ascii2d (1). */
    static void search(ViewerActivity viewer, int which) {
        tool(viewer, "search").performClick();
        // Idling lets the selector dialog fragment be committed before it is looked up by its
        // class's simple name.
        ShadowLooper.idleMainLooper();
        DialogFragment selector = (DialogFragment) viewer.getFragmentManager().findFragmentByTag(ViewerSearchSelectorDialogFragment.class.getSimpleName());
        shadowOf((AlertDialog) selector.getDialog()).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    /** Fills in the ascii2d registration dialog that is showing and confirms it. */
    static void register(Activity activity) {
        // The dialog fragment is found by its class's simple name as tag; the address typed is
        // what later searches start with.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(Ascii2dRegisterDialogFragment.class.getSimpleName())).getDialog();
        ((EditText) dialog.findViewById(R.id.idCommonAscii2dUrlEditText)).setText("https://ascii2d.net/");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives 32
        // characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks an item of the toolbar's overflow menu. */
    static void overflow(ViewerActivity viewer, int id) {
        // The overflow button sits after all active keys, which tool resolves for "other".
        tool(viewer, "other").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu's item, so no popup click is needed.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** The pager's page that shows the i-th image. */
    static ViewerUrlImageView page(ViewerActivity viewer, int i) {
        // Only pages the pager currently holds as children are searched; if none shows the i-th
        // URL the result is null.
        for (int c = 0; c < pager(viewer).getChildCount(); c++) {
            ViewerUrlImageView page = (ViewerUrlImageView) pager(viewer).getChildAt(c);
            if (page.strTargetImageUrl.equals(srcUrl(viewer, i))) return page;
        }
        return null;
    }

    /** The viewer's toolbar button for a key; the buttons follow the active keys, the overflow last. */
    static View tool(ViewerActivity viewer, String key) {
        DatabaseQuery dbQuery = new DatabaseQuery(viewer);
        // "other" maps to the index after the last active key, e.g. 8 keys give child 8; an
        // inactive key gives indexOf -1, for which getChildAt returns null.
        int i = key.equals("other") ? dbQuery.getViewerToolbarKeyList().size() : dbQuery.getViewerToolbarKeyList().indexOf(key);
        // The query is closed before returning, after the index is computed.
        dbQuery.close();
        return ((LinearLayout) viewer.findViewById(R.id.idViewerCustomToolbar)).getChildAt(i);
    }

    /** Waits for background work as Jobs.waitUntil does, letting the clock run so that delayed hand-offs arrive. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        // Each poll advances the main looper's clock by 100 ms, so runnables posted with a delay
        // get to run.
        Jobs.waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    public static float[] matrix(ViewerImageView image) {
        // The matrix's nine values come row by row: value 0 is the x scale, value 2 the x
        // translation.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /** One finger from (x0, y0) to (x1, y1) in twenty steps. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        // All events share one down time; moves come every 10 ms and the up at 210 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            // Step i is i/20 of the way, e.g. 250 → 50 moves x by −10 per step.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 210, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers: the first rests at x0, the second moves from x1 to x2, both at mid height. */
    public static void pinch(View view, float x0, float x1, float x2) {
        // Timeline: first finger down at 0, second at 10 ms, ten moves up to 110 ms, second up at
        // 120 ms, first up at 130 ms.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, y, x0));
        // The pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, so the
        // event names the second finger.
        view.dispatchTouchEvent(event(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, x0, x1));
        for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(event(down, down + 10 + i * 10, MotionEvent.ACTION_MOVE, y, x0, x1 + (x2 - x1) * i / 10));
        view.dispatchTouchEvent(event(down, down + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, x0, x2));
        view.dispatchTouchEvent(event(down, down + 130, MotionEvent.ACTION_UP, y, x0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds one event with a pointer per x value; pointer ids follow the array index and all
     * share the height y.
     */
    private static MotionEvent event(long down, long time, int action, float y, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        // Beyond the pointers it passes meta state 0, button state 0, precision 1 in x and y,
        // device 0, no edge flags, source 0 and flags 0.
        return MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The views under `view` that pass the test, in layout order. */
    static List<View> all(View view, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // Depth first: a parent is added before its children, which keeps layout order.
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), test));
        }
        return found;
    }
}
