/*
 * Robolectric tests of the drawing screen, reached from the reply form and the new-thread form.
 * Strokes are dispatched as touch events on the drawing view, then checked by reading single
 * pixels of its bitmap through undo, redo, clear, a palette change, saving, attaching and sending.
 * The run uses native graphics mode so bitmaps hold real pixels. A SurfaceView shadow supplies a
 * holder whose lockCanvas returns a working Canvas. The second test covers the alert shown when no
 * save folder is set and the confirmation needed to close. Board setup, clicks, menus and dialog
 * answers come from PostJobsTest.
 */
package jp.zallatro.futabaviewer;

import static jp.zallatro.futabaviewer.PostJobsTest.answer;
import static jp.zallatro.futabaviewer.PostJobsTest.click;
import static jp.zallatro.futabaviewer.PostJobsTest.edit;
import static jp.zallatro.futabaviewer.Jobs.find;
import static jp.zallatro.futabaviewer.PostJobsTest.fragment;
import static jp.zallatro.futabaviewer.PostJobsTest.menu;
import static jp.zallatro.futabaviewer.PostJobsTest.openCatalog;
import static jp.zallatro.futabaviewer.PostJobsTest.openThread;
import static jp.zallatro.futabaviewer.PostJobsTest.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import post.PostDrawingClearDialogFragment;
import post.PostDrawingCloseDialogFragment;
import post.PostDrawingPalleteDialogFragment;
import post.PostDrawingPalletePickerDialog;
import post.PostDrawingSaveDialogFragment;
import post.PostDrawingSurfaceView;

/** Drawing a picture for a post, from the app's start, against the board site stand-in. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PostDrawingJobsTest.ShadowCanvasSurfaceView.class)
public class PostDrawingJobsTest {
    /**
     * The colour the drawing view shows where nothing is drawn. The asserts after undo and clear
     * rely on it.
     */
    private static final int BACKGROUND = Color.rgb(240, 224, 214);

    /**
     * PostJobsTest.standIns creates a "save" folder in here and makes it the app's download
     * folder. The saved picture is read back from that folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        PostJobsTest.standIns(folder);
        prefs = Jobs.prefs();
    }

    @Test
    public void pictureIsDrawnUndoneRedoneClearedColouredSavedAndSentAsAReply() throws Exception {
        // With confirmation off, sending posts the reply at once, with no dialog to answer.
        prefs.edit().putBoolean("controlPostConfirm", false).commit();
        ThreadTabActivity thread = openThread(openCatalog());
        // click returns the activity it tapped, so Jobs.next can build the screen that the tap
        // started.
        PostResponseActivity reply = Jobs.next(click(thread, R.id.idThreadCustomToolbar, R.drawable.menu_ico_thread_toolbar_post));
        PostDrawingActivity drawing = Jobs.next(click(reply, R.id.idPostResponseCustomToolbar, R.drawable.menu_ico_post_pallete));
        PostDrawingSurfaceView canvas = surface(drawing);
        // The colour a stroke gets before the palette is touched, as the next assert shows.
        int intMain = Color.rgb(128, 0, 0);
        // A horizontal stroke at half height passes through the middle pixel that middle reads.
        stroke(canvas, 0.5f);
        assertEquals(intMain, middle(canvas.getBitmap(), 0.5f));
        menu(drawing, R.id.idPostDrawingMenuUndo);
        assertEquals(BACKGROUND, middle(canvas.getBitmap(), 0.5f));
        menu(drawing, R.id.idPostDrawingMenuRedo);
        assertEquals(intMain, middle(canvas.getBitmap(), 0.5f));
        menu(drawing, R.id.idPostDrawingMenuClear);
        // After a confirmed clear, the undo below still leaves the background, so the cleared
        // stroke does not come back.
        answer(drawing, PostDrawingClearDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        assertEquals(BACKGROUND, middle(canvas.getBitmap(), 0.5f));
        menu(drawing, R.id.idPostDrawingMenuUndo);
        assertEquals(BACKGROUND, middle(canvas.getBitmap(), 0.5f));

        // the palette: a colour from its picker, and a brush two steps of the size slider thinner
        menu(drawing, R.id.idPostDrawingMenuPalette);
        // The palette dialog appears asynchronously, so the test waits for its fragment before
        // using it.
        Jobs.waitUntil(() -> fragment(drawing, PostDrawingPalleteDialogFragment.class) != null);
        Dialog palette = fragment(drawing, PostDrawingPalleteDialogFragment.class).getDialog();
        palette.findViewById(R.id.idPostDrawingPalleteDialogBrushPickerButton).performClick();
        Jobs.waitUntil(() -> fragment(drawing, PostDrawingPalletePickerDialog.class) != null);
        // The picker's third row of swatches; the test taps that row's second child.
        ViewGroup swatches = (ViewGroup) fragment(drawing, PostDrawingPalletePickerDialog.class).getDialog()
                .findViewById(R.id.idPostDrawingPalletePickerDialogLinearLayoutThirdLine);
        swatches.getChildAt(1).performClick();
        // The picker closes itself once a swatch is tapped, and the palette then shows the
        // swatch's green value.
        Jobs.waitUntil(() -> fragment(drawing, PostDrawingPalletePickerDialog.class) == null);
        assertEquals("145", text(palette, R.id.idPostDrawingPalleteDialogBrushColorGreenTextView));
        SeekBar size = (SeekBar) palette.findViewById(R.id.idPostDrawingPalleteDialogBrushSizeSeekBar);
        // Each DPAD_LEFT press lowers the slider by its key increment.
        for (int i = 0; i < 2; i++) size.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The expected size assumes the brush starts at 6. With an increment of 1, two presses
        // give 4. The label shows the size, and the progress is the size minus 1.
        int intSize = 6 - 2 * size.getKeyProgressIncrement();
        assertEquals(String.valueOf(intSize), text(palette, R.id.idPostDrawingPalleteDialogBrushSizeTextView));
        assertEquals(intSize - 1, size.getProgress());
        // The palette is dismissed so the next touches reach the drawing view with the new colour
        // and size.
        palette.dismiss();
        // The second stroke is drawn at 0.3 of the height, away from the cleared first one.
        stroke(canvas, 0.3f);

        menu(drawing, R.id.idPostDrawingMenuSave);
        // A confirmed save finishes the drawing screen with result code 710, which the reply form
        // must accept as an attachment.
        answer(drawing, PostDrawingSaveDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        assertTrue(drawing.isFinishing());
        assertEquals(710, shadowOf(drawing).getResultCode());
        returnTo(reply, drawing);
        String strName = ((TextView) reply.findViewById(R.id.idPostAttachFileName)).getText().toString();
        // The attached name must match drawing_, eight digits, an underscore, six digits, then
        // .png.
        assertTrue(strName, strName.matches("drawing_\\d{8}_\\d{6}\\.png"));
        // The picture is read back from the save folder under the name the form shows.
        Bitmap saved = BitmapFactory.decodeFile(new File(new File(folder.getRoot(), "save"), strName).getPath());
        assertEquals(344, saved.getWidth());
        assertEquals(135, saved.getHeight());
        // The saved file keeps the swatch colour of the second stroke, while the cleared middle
        // row stays background.
        assertEquals(Color.rgb(7, 145, 204), middle(saved, 0.3f));
        assertEquals(BACKGROUND, middle(saved, 0.5f));

        edit(reply, R.id.idPostEditTextComment).setText("お絵かき");
        edit(reply, R.id.idPostEditTextDeleteKey).setText("key123");
        click(reply, R.id.idPostResponseCustomToolbar, R.drawable.menu_ico_post_send);
        Jobs.waitUntil(reply::isFinishing);
        returnTo(thread, reply);
        Jobs.waitUntil(() -> Jobs.shown(thread).contains("お絵かき"));
        // The thread must show a .png file name line directly above the sent comment.
        assertTrue(Jobs.shown(thread).matches("(?s).*\\d+\\.png\nお絵かき.*"));
    }

    @Test
    public void drawingNeedsASaveFolderAndClosesOnlyWhenConfirmed() throws Exception {
        // The current save folder is kept so it can be restored halfway through the test.
        String strFolder = prefs.getString("commonDownLoadDirUri", "");
        prefs.edit().remove("commonDownLoadDirUri").commit();
        PostBuildActivity post = Jobs.next(click(openCatalog(), R.id.idCatalogCustomToolbar, R.drawable.menu_ico_catalog_toolbar_post));
        click(post, R.id.idPostBuildCustomToolbar, R.drawable.menu_ico_post_pallete);
        // With no save folder, the palette button shows this alert and starts no activity.
        assertEquals("保存先を設定してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(post).peekNextStartedActivity());

        prefs.edit().putString("commonDownLoadDirUri", strFolder).commit();
        PostDrawingActivity drawing = Jobs.next(click(post, R.id.idPostBuildCustomToolbar, R.drawable.menu_ico_post_pallete));
        stroke(surface(drawing), 0.5f);
        // The home button and the back key below both ask for confirmation when the picture has a
        // stroke.
        drawing.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The negative answer keeps the screen open.
        answer(drawing, PostDrawingCloseDialogFragment.class, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(drawing.isFinishing());
        drawing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The positive answer closes it with RESULT_CANCELED. The form shows no attachment and the
        // save folder stays empty.
        answer(drawing, PostDrawingCloseDialogFragment.class, AlertDialog.BUTTON_POSITIVE);
        assertTrue(drawing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(drawing).getResultCode());
        returnTo(post, drawing);
        assertEquals(View.GONE, post.findViewById(R.id.idPostAttachFileName).getVisibility());
        assertEquals(0, new File(folder.getRoot(), "save").listFiles().length);
    }

    /** The window surface under the drawing view: Robolectric's holder has no canvas to draw on. */
    @Implements(SurfaceView.class)
    public static class ShadowCanvasSurfaceView extends ShadowSurfaceView {
        /**
         * A holder whose lockCanvas returns a new Canvas over one shared 1×1 bitmap. The tests
         * never read that bitmap; they read the view's own bitmap.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Bitmap screen = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            // The same holder is returned on every call, so callbacks the view adds reach the
            // holder that surface() reads.
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /** The drawing view once the system has made its surface. */
    private static PostDrawingSurfaceView surface(PostDrawingActivity drawing) {
        // Only a shown PostDrawingSurfaceView is accepted.
        PostDrawingSurfaceView canvas = find(drawing.getWindow().getDecorView(), PostDrawingSurfaceView.class, View::isShown);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(canvas)).getFakeSurfaceHolder();
        // Calls each registered surfaceCreated by hand. The shadow creates no surface, so nothing
        // else would call them.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return canvas;
    }

    /** A finger drawn across the middle half of the view, at a height given as a fraction. */
    private static void stroke(View canvas, float height) {
        // The stroke runs from a quarter to three quarters of the width at the given height. For a
        // width of 400 the points are 100, 200 and 300, so the centre column is crossed.
        float y = canvas.getHeight() * height;
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, canvas.getWidth() / 4f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, canvas.getWidth() / 2f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, canvas.getWidth() * 3 / 4f, y, 0));
    }

    private static int middle(Bitmap bitmap, float height) {
        // Reads the pixel at the horizontal centre and at the given fraction of the height. For a
        // height of 135 and 0.3, that is row 40.
        return bitmap.getPixel(bitmap.getWidth() / 2, (int) (bitmap.getHeight() * height));
    }

    private static String text(Dialog dialog, int intId) {
        return ((TextView) dialog.findViewById(intId)).getText().toString();
    }
}
