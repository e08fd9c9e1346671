/*
 * Shows a drawable through a Matrix that pinches scale and drags move, keeping the zoom between a
 * fit-to-view scale and MAX_SCALE times that. fitImage rebuilds the matrix whenever the drawable
 * or the view size changes, and it computes floMinScale. Each gesture then edits mMatrix and
 * passes through updateMatrix. updateMatrix shifts the image so it leaves no gap at an edge while
 * larger than the view and centres it on any axis where it is smaller. It then applies the matrix
 * and refreshes the side flags that canScrollHorizontally reports to a parent.
 */
package viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ピンチで拡大縮小、ドラッグで移動できるImageView
 * 画像は表示領域に収まる大きさが最小、その MAX_SCALE 倍が最大で、表示領域からはみ出して止まることはない
 */
public class ViewerImageView extends ImageView
{
	/**
	 * The bound is relative to floMinScale, not to the drawable's pixels: an image fitted at 0.5
	 * can grow to a scale of 2.0.
	 */
	private static final float MAX_SCALE = 4.0f;
	
	// 画像の左端・右端・全ての端が表示領域の端に着いている(その方向へはもう動かせない)
	public boolean bolOnLeftSide = true;
	public boolean bolOnRightSide = true;
	/**
	 * Also requires top and bottom within a pixel of the view's edges, so it holds only when the
	 * image reaches at most one pixel past any side.
	 */
	public boolean bolOnAllSide = true;
	
	/**
	 * The one matrix every gesture accumulates into; updateMatrix passes it to setImageMatrix only
	 * after correcting its position.
	 */
	private Matrix mMatrix = new Matrix();
	/**
	 * The scale at which the whole drawable fits the view; it stays 1.0 until fitImage can compute
	 * it.
	 */
	private float floMinScale = 1.0f;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	
	public ViewerImageView(Context context)
	{
		super(context);
		
		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// 拡大率を最小(表示領域に収まる大きさ)と最大の間に収める
				float floScale = getScale();
				// Caps the factor so the new scale does not pass floMinScale * MAX_SCALE. Example:
				// min 0.5, current 1.8, detector 1.5 gives a cap of 2.0 / 1.8 ≈ 1.11, so the scale
				// lands at 2.0.
				float floFactor = Math.min(detector.getScaleFactor(), floMinScale * MAX_SCALE / floScale);
				// Floors the factor so the scale does not drop below floMinScale. At current 0.6,
				// min 0.5 and detector 0.7, the floor 0.833 wins and the scale lands at 0.5.
				floFactor = Math.max(floFactor, floMinScale / floScale);
				// Scaling about the focus keeps the point between the fingers in place; any gap
				// this opens at an edge is pulled back by updateMatrix.
				mMatrix.postScale(floFactor, floFactor, detector.getFocusX(), detector.getFocusY());
				updateMatrix();
				return true;
			}
		});
		
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// distanceX and distanceY are the old position minus the new one, so negating them
				// moves the image with the finger.
				mMatrix.postTranslate(-distanceX, -distanceY);
				updateMatrix();
				return true;
			}
		});
	}
	
	/**
	 * 画像が拡大されていない(ViewPagerでページを送ってよい)か
	 */
	public boolean isPagerScrollAvailable()
	{
		// The 1% slack counts a scale within rounding of the minimum as not zoomed: with
		// floMinScale 0.5, any scale up to 0.505 qualifies.
		return getScale() <= floMinScale * 1.01f;
	}
	
	// ViewPagerは、子がその方向へ動ける間はページ送りを始めない
	@Override
	public boolean canScrollHorizontally(int direction)
	{
		// A positive direction asks whether more image lies past the right edge, a negative one
		// past the left.
		return direction > 0 ? !bolOnRightSide : !bolOnLeftSide;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// A new drawable makes the old zoom and position meaningless, so the matrix is rebuilt for
		// it.
		fitImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Covers a drawable set before layout: fitImage then returned early on width 0, and the
		// real size arrives here.
		fitImage();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// エラー画像(ScaleType.CENTER)や読み込み中は動かさない
		if(getDrawable() != null && getScaleType() == ScaleType.MATRIX)
		{
			mScaleGestureDetector.onTouchEvent(event);
			mGestureDetector.onTouchEvent(event);
		}
		// Returns true even when the detectors are skipped, because a view that declines
		// ACTION_DOWN receives no more events of that gesture.
		return true;
	}
	
	/**
	 * 画像を表示領域に収まる大きさにして中央に置く
	 */
	private void fitImage()
	{
		Drawable drawable = getDrawable();
		// Reset before the checks, so an early return leaves an identity matrix and a minimum of
		// 1.0 rather than values from the previous drawable.
		mMatrix.reset();
		floMinScale = 1.0f;
		// No drawable, a scale type other than MATRIX, no layout yet, or no intrinsic size (a
		// colour drawable reports -1) leave nothing to fit. The flags are then set as if every
		// edge were touched.
		if(drawable == null
				|| getScaleType() != ScaleType.MATRIX
				|| getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
		{
			bolOnLeftSide = bolOnRightSide = bolOnAllSide = true;
			return;
		}
		
		// The smaller ratio fits both sides: a 2000×1000 image in a 1000×1000 view gives min(0.5,
		// 1.0) = 0.5, so it is 500 px tall and updateMatrix centres it vertically.
		floMinScale = Math.min(getWidth() / (float)drawable.getIntrinsicWidth(),
				getHeight() / (float)drawable.getIntrinsicHeight());
		mMatrix.setScale(floMinScale, floMinScale);
		updateMatrix();
	}
	
	/**
	 * 画像が表示領域からはみ出さないよう位置を補正して反映し、端の状態を更新する
	 */
	private void updateMatrix()
	{
		// Reached from fitImage after its checks, or from gesture callbacks, which onTouchEvent
		// feeds only when a drawable is set and the scale type is MATRIX.
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// Maps the drawable's bounds through the matrix, giving where the image now sits in view
		// coordinates.
		mMatrix.mapRect(rect);
		
		float floDx = getClampOffset(rect.left, rect.right, getWidth());
		float floDy = getClampOffset(rect.top, rect.bottom, getHeight());
		mMatrix.postTranslate(floDx, floDy);
		// The same offset is applied to rect so that the side flags below describe the corrected
		// position.
		rect.offset(floDx, floDy);
		setImageMatrix(mMatrix);
		
		// 1px未満のずれは端に着いているものとみなす
		bolOnLeftSide = rect.left > -1;
		bolOnRightSide = rect.right < getWidth() + 1;
		bolOnAllSide = bolOnLeftSide && bolOnRightSide
				&& rect.top > -1 && rect.bottom < getHeight() + 1;
	}
	
	/**
	 * 表示領域より小さければ中央に、大きければ端に隙間ができないようにする移動量
	 */
	private float getClampOffset(float floStart, float floEnd, int intViewLength)
	{
		// When the image is no longer than the view, centre it. A 400-long image starting at 100
		// in a 1000 view gives (1000 - 400) / 2 - 100 = 200, so it starts at 300.
		if(floEnd - floStart <= intViewLength)
		{
			return (intViewLength - (floEnd - floStart)) / 2 - floStart;
		}
		// Longer than the view but starting inside it leaves a gap at the start, so it shifts back
		// to 0.
		if(floStart > 0)
		{
			return -floStart;
		}
		// The end falls short of the far edge, so the image shifts forward until it meets it. A
		// 1500-long image spanning -700 to 800 in a 1000 view gets +200.
		if(floEnd < intViewLength)
		{
			return intViewLength - floEnd;
		}
		return 0;
	}
	
	private float getScale()
	{
		float[] arrValues = new float[9];
		mMatrix.getValues(arrValues);
		// MSCALE_X is the whole zoom here, because this class scales only by equal factors on both
		// axes and otherwise only translates.
		return arrValues[Matrix.MSCALE_X];
	}
}
