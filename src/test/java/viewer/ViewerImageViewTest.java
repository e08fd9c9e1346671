/*
 * Checks ViewerImageView's matrix in a 320x400 view: the bitmap is fitted and centred, repeated
 * pinches keep the scale between the fit and four times it, and the edge flags and
 * canScrollHorizontally that hand scrolling to the pager change as the zoomed image is dragged to
 * each side. The drag, pinch and matrix helpers come from ViewerJobsTest.
 */
package viewer;

import static jp.zallatro.futabaviewer.ViewerJobsTest.drag;
import static jp.zallatro.futabaviewer.ViewerJobsTest.matrix;
import static jp.zallatro.futabaviewer.ViewerJobsTest.pinch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.zallatro.futabaviewer.AppTestRunner;

/** The zoom and pan rules that the viewer's paging rests on. */
@RunWith(AppTestRunner.class)
public class ViewerImageViewTest {

    @Test
    public void zoomStaysWithinOneToFourTimesTheFitAndPanStopsAtTheEdgeThatHandsOverToThePager() {
        ViewerImageView image = new ViewerImageView(RuntimeEnvironment.getApplication());
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Measuring and laying out before the bitmap is set gives the fit, checked right after
        // setImageBitmap, a 320x400 size to work from.
        image.layout(0, 0, 320, 400);
        // 40x30 in 320x400 fits at scale 8, centred vertically
        image.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals(8f, matrix(image)[0], 0.001f);
        // The scaled height is 30 × 8 = 240, which leaves (400 − 240) / 2 = 80 above the image.
        assertEquals(80f, matrix(image)[5], 0.001f);
        for (int i = 0; i < 4; i++) pinch(image, 10, 30, 310);
        // 32 is four times the fit scale of 8, the upper bound.
        assertEquals(32f, matrix(image)[0], 0.001f);
        for (int i = 0; i < 6; i++) pinch(image, 10, 310, 190);
        assertEquals(8f, matrix(image)[0], 0.001f);
        assertTrue(image.isPagerScrollAvailable() && image.bolOnAllSide);

        pinch(image, 60, 200, 300);
        assertFalse(image.isPagerScrollAvailable());
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
        drag(image, 100, 200, 300, 200);
        assertEquals(0f, matrix(image)[2], 0.001f);
        assertTrue(image.bolOnLeftSide && !image.bolOnRightSide && !image.bolOnAllSide);
        assertFalse(image.canScrollHorizontally(-1));
        for (int i = 0; i < 3; i++) drag(image, 300, 200, 100, 200);
        // The bitmap's right edge, its left offset plus 40 times the scale, must sit on the view's
        // right edge at 320.
        assertEquals(320f, matrix(image)[2] + 40 * matrix(image)[0], 0.001f);
        assertTrue(image.bolOnRightSide && !image.canScrollHorizontally(1));
    }
}
