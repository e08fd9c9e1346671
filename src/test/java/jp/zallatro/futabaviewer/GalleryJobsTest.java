/*
 * Robolectric tests that drive the gallery screen of a thread. Each test opens the gallery through
 * the thread toolbar's "gallery" button and waits for one grid cell per file. The tests then check
 * the cell labels, opening the viewer with a tap, saving in save mode, and each entry of the
 * long-press menu. Setup and several helpers come from ViewerJobsTest. The static helpers
 * openGallery, grid and menu can be called from other tests as well.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.ViewerJobsTest.file;
import static jp.zallatro.futabaviewer.ViewerJobsTest.md5;
import static jp.zallatro.futabaviewer.ViewerJobsTest.openThread;
import static jp.zallatro.futabaviewer.Jobs.prefs;
import static jp.zallatro.futabaviewer.ViewerJobsTest.settle;
import static jp.zallatro.futabaviewer.ViewerJobsTest.srcUrl;
import static jp.zallatro.futabaviewer.ViewerJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import database.DatabaseQuery;
import gallery.GalleryContextDialogFragment;

@RunWith(AppTestRunner.class)
@Config(shadows = ViewerJobsTest.RealResponseCache.class)
public class GalleryJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs the viewer tests' setup on a throwaway instance. Only its effects on the shared
        // environment carry over, so every gallery test starts from the same state as a viewer
        // test.
        new ViewerJobsTest().setUp();
    }

    // the grid of the thread's images with their labels; a tap opens the viewer at that image
    @Test
    public void listsTheThreadsImagesAndOpensTheTappedOne() throws Exception {
        // Four files with four extensions, so each kind of extension label can be checked.
        GalleryActivity gallery = openGallery("a.png", "b.gif", "c.webm", "d.mp4");
        // The subtitle reports the image count: four files give "4枚", and the save-mode test below
        // sees "2枚" for two.
        assertEquals("4枚", gallery.getActionBar().getSubtitle().toString());
        GridView grid = grid(gallery);
        assertEquals(4, grid.getCount());
        // Child 1 is b.gif, the second file. Its cell shows number 1, the extension GIF and its
        // response label.
        View cell = grid.getChildAt(1);
        assertEquals("1", text(cell, R.id.idGalleryListItemNo));
        assertEquals("GIF", text(cell, R.id.idGalleryListItemExt));
        assertEquals("レス1", text(cell, R.id.idGalleryListItemRes));
        assertEquals("WebM", text(grid.getChildAt(2), R.id.idGalleryListItemExt));
        assertEquals("MP4", text(grid.getChildAt(3), R.id.idGalleryListItemExt));
        // The PNG cell hides its extension label, while the GIF, WebM and MP4 cells show theirs.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.idGalleryListItemExt).getVisibility());

        // Taps position 2, which is c.webm.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        ViewerActivity viewer = Jobs.next(gallery);
        assertEquals(2, ViewerJobsTest.pager(viewer).getCurrentItem());
        // The zero-based position 2 is shown as "3/4" after the file's name.
        assertTrue(viewer.getActionBar().getSubtitle().toString().endsWith(".webm (3/4)"));
        // back to the response goes on through the gallery to the thread
        ViewerJobsTest.tool(viewer, "back").performClick();
        // The viewer's result is handed back by hand, with code 301. The gallery must pass it on:
        // it finishes with the same code and puts the tapped position in intRequestPosition.
        shadowOf(gallery).receiveResult(viewer.getIntent(), 301, shadowOf(viewer).getResultIntent());
        assertTrue(gallery.isFinishing());
        assertEquals(301, shadowOf(gallery).getResultCode());
        assertEquals(2, shadowOf(gallery).getResultIntent().getIntExtra("intRequestPosition", -1));
    }

    // save mode: a tap saves the image instead of opening it
    @Test
    public void savesTheTappedImageInSaveMode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved");
        folder.mkdirs();
        // Points the app's download folder at a folder inside the app's files directory, so a save
        // has somewhere to go.
        prefs().edit().putString("commonDownLoadDirUri", Uri.fromFile(folder).toString()).commit();
        GalleryActivity gallery = openGallery("a.png", "b.png");
        // The menu item switches save mode on, and the subtitle changes to say so.
        shadowOf(gallery).clickMenuItem(R.id.idMenuGalleryDownloadMode);
        assertEquals("保存モード", gallery.getActionBar().getSubtitle().toString());
        grid(gallery).performItemClick(grid(gallery).getChildAt(1), 1, 1);
        // In save mode a tap starts no activity. Instead it queues a download request for the
        // cell's source URL.
        assertEquals(null, shadowOf(gallery).getNextStartedActivity());
        DownloadManager manager = (DownloadManager) gallery.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(srcUrl(gallery, 1), shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());

        // Pressing the same item again leaves save mode, and the subtitle goes back to the image
        // count.
        shadowOf(gallery).clickMenuItem(R.id.idMenuGalleryDownloadMode);
        assertEquals("2枚", gallery.getActionBar().getSubtitle().toString());
    }

    // the long-press menu: URL copy, browser, URL and file sharing, image searches, back to the response
    @Test
    public void actsOnALongPressedImage() throws Exception {
        GalleryActivity gallery = openGallery("a.png", "b.jpg", "c.png");
        String jpg = srcUrl(gallery, 1);
        // Menu item indexes as these calls use them: 2 copies the URL to the clipboard, 3 opens it
        // as intent data, 4 shares it as EXTRA_TEXT, 5 shares the file itself, 6 and 7 are image
        // searches, and 0 goes back to the response.
        menu(gallery, 1, 2);
        ClipboardManager clipboard = (ClipboardManager) gallery.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(jpg, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(gallery, 1, 3);
        assertEquals(jpg, shadowOf(gallery).getNextStartedActivity().getDataString());
        menu(gallery, 1, 4);
        assertEquals(jpg, shadowOf(gallery).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(gallery, 1, 5);
        // Sharing the file works in the background. The test waits until an activity has been
        // started, while a toast reports that the file is being fetched.
        settle(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        assertEquals("ファイルを取得しています", ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals("image/jpeg", share.getType());
        // The shared stream must hold exactly the bytes of b.jpg.
        try (InputStream in = gallery.getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(file("b.jpg"), in.readAllBytes());
        }

        menu(gallery, 1, 6);
        assertTrue(shadowOf(gallery).getNextStartedActivity().getDataString().endsWith("&image_url=" + jpg));
        // Item 7 is pressed once before ViewerJobsTest.register and once after it. The activity
        // then checked carries a search URL that ends in the MD5 of the file's bytes.
        menu(gallery, 1, 7);
        ViewerJobsTest.register(gallery);
        menu(gallery, 1, 7);
        settle(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        assertEquals("https://ascii2d.net/search/color/" + md5(file("b.jpg")), shadowOf(gallery).getNextStartedActivity().getDataString());

        // Item 0 on cell 2 works like the viewer's back button: result 301 with position 2.
        menu(gallery, 2, 0);
        assertTrue(gallery.isFinishing());
        assertEquals(301, shadowOf(gallery).getResultCode());
        assertEquals(2, shadowOf(gallery).getResultIntent().getIntExtra("intRequestPosition", -1));
    }

    /** The app from its start to the gallery button of the thread with these files. */
    static GalleryActivity openGallery(String... files) throws Exception {
        // Opens the thread with these files. The gallery button's index is then read from the
        // stored toolbar key list, so the click follows whatever order the database holds.
        ThreadTabActivity thread = openThread(files);
        DatabaseQuery dbQuery = new DatabaseQuery(thread);
        int i = dbQuery.getThreadToolbarKeyList().indexOf("gallery");
        // The query is closed before the click, and it is not used again.
        dbQuery.close();
        ((LinearLayout) thread.findViewById(R.id.idThreadCustomToolbar)).getChildAt(i).performClick();
        GalleryActivity gallery = Jobs.next(thread);
        // Waits on the child count rather than the adapter count, because the helpers read cells
        // through getChildAt.
        Jobs.waitUntil(() -> grid(gallery).getChildCount() == files.length);
        return gallery;
    }

    static GridView grid(GalleryActivity gallery) {
        // Takes the first GridView under the window's decor view, so the screen is expected to
        // hold only one.
        return (GridView) ViewerJobsTest.all(gallery.getWindow().getDecorView(), v -> v instanceof GridView).get(0);
    }

    /** Long-presses the i-th cell and picks an item of its menu. */
    static void menu(GalleryActivity gallery, int i, int item) {
        GridView grid = grid(gallery);
        // Calls the long-click listener directly, passing i as both the position and the id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
        // Idling the looper lets the dialog fragment be added before it is looked up by its class
        // name tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) gallery.getFragmentManager().findFragmentByTag(GalleryContextDialogFragment.class.getSimpleName());
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(item);
        // Idles again so that work posted by the chosen item runs before the caller checks it.
        ShadowLooper.idleMainLooper();
    }
}
