/*
 * Lets the user draw freehand strokes on a transparent SurfaceView. Finished strokes are kept in
 * an offscreen bitmap and in an undo/redo history. Touch events build a Path: each move redraws
 * the background, the bitmap and the live path onto the surface, and lifting the finger commits
 * the path to the bitmap and logs it. Undo replays the remaining log into a cleared bitmap, and
 * redo draws one logged stroke back. The history survives surface destruction and is replayed on
 * the next surfaceCreated; getBitmap returns a scaled copy of the drawing.
 */
package post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayDeque;
import java.util.Deque;

import utility.U;

public class PostDrawingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private boolean bolDebug = false;
    private String strClassName = PostDrawingSurfaceView.class.getSimpleName();

	private SurfaceHolder mHolder;

	/**
	 * Offscreen store of all committed strokes, created once at the view's size when the surface
	 * first appears; every redraw draws it under the live stroke.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;

	private BrushSet mBrushSet;
	private Paint mPaint;
	private Path mPath;

	/**
	 * Strokes in drawing order, newest last. Undo moves the last entry to the redo deque and redo
	 * moves it back, so both deques act as stacks from the tail.
	 */
	private Deque<PaintLog> mUndoStackList = new ArrayDeque<PaintLog>();
	private Deque<PaintLog> mRedoStackList = new ArrayDeque<PaintLog>();

	private BrushSet mBrushSetMain = new BrushSet();
	private BrushSet mBrushSetSub = new BrushSet();

	/**
	 * Set when the surface is destroyed, so the next surfaceCreated replays history instead of
	 * wiping it.
	 */
	private boolean bolRecover = false;

	// 背景色
	// R:240 G:224 B:214
	private int intBgColor = ColorCalc.getRGB(240, 224, 214);

	/**
	 * One committed stroke: its path plus the brush size and color used. That is enough to rebuild
	 * a Paint with stroke width size*3 during undo and redo.
	 */
	public class PaintLog{
		public Path path;
		public int intSize;
		public int intColor;

		public PaintLog(Path line, int size, int color) {
			path = line;
			intSize = size;
			intColor = color;
		}
	}

	/**
	 * Color and size for one brush. The color is kept both as separate channels and as a packed
	 * opaque ARGB int, so getColor needs no recomputation.
	 */
	public class BrushSet{
		private int intRed = 0;
		private int intGreen = 0;
		private int intBlue = 0;
		private int intColor = 0;
		private int intSize = 1;

		/**
		 * Starts as opaque black with size 6; init then overrides both the main and the sub set.
		 */
		public BrushSet(){
			intColor = ColorCalc.getRGB(intRed, intGreen, intBlue);
			intSize = 6;
		}

		public void setColor(int red, int green, int blue){
			intRed = red;
			intGreen = green;
			intBlue = blue;
			intColor = ColorCalc.getRGB(intRed, intGreen, intBlue);
		}

		public int getColor(){
			return intColor;
		}

		public void setSize(int size){
			intSize = size;
		}

		public int getSize(){
			return intSize;
		}

		public int getRed(){
			return intRed;
		}

		public int getGreen(){
			return intGreen;
		}

		public int getBlue(){
			return intBlue;
		}
	}

	public PostDrawingSurfaceView(Context context) {
		super(context);

		init();
	}

	public PostDrawingSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	/**
	 * Called from both constructors. Registers this view for surface callbacks, makes the surface
	 * transparent and drawn on top, and builds the stroke Paint from the main brush.
	 */
	private void init(){
		U.log(strClassName,"init",bolDebug);
		// SurfaceHolderを作成
		mHolder = getHolder();
		setZOrderOnTop(true);
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		// Callbackを指定する
		mHolder.addCallback(this);

		// メイン色セット
		mBrushSetMain.setColor(128, 0, 0);
		mBrushSetMain.setSize(6);

		// サブ色セット
		mBrushSetSub.setColor(240, 224, 214);
		// The sub brush uses the background color, so its strokes cover earlier ones with
		// background; size 24 gives a 72 px stroke.
		mBrushSetSub.setSize(24);

		// カラーセットを決定
		mBrushSet = mBrushSetMain;

		// Paintオブジェクトを作成する
		mPaint = new Paint();
		mPaint.setColor(mBrushSet.getColor());
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setAntiAlias(true);
		// Stroke width is three times the brush size, so the default size 6 draws 18 px lines.
		mPaint.setStrokeWidth(mBrushSet.getSize()*3);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Bitmap and canvas are built only on the first creation, so later surfaces reuse the
		// first dimensions and the same pixels.
		if(mBitmap == null) {
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
		}
		if(mCanvas == null){
			mCanvas = new Canvas(mBitmap);
		}
		// 前の履歴を消しておく
		mCanvas.drawColor(0,Mode.CLEAR);
		// 背景色を設定
		mCanvas.drawColor(intBgColor);
		// After a destroy/create cycle the history is replayed; on the first creation the history
		// is cleared along with the surface.
		if(bolRecover){
			bolRecover = false;
			recover();
		}else{
			// Undo/Redoの履歴も消しちゃう
			clear();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The bitmap and history are kept; only this flag records that the next creation must
		// repaint them.
		bolRecover = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Other actions, including multi-touch pointer events, fall through unhandled, while
		// returning true still claims the whole gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event.getX(), event.getY());
			break;
		}
		return true;
	}

	/**
	 * Starts a new Path for each gesture; the move and up handlers assume this has already run.
	 */
	private void onTouchDown(float x, float y) {
		mPath = new Path();
		mPath.moveTo(x, y);
	}

	private void onTouchMove(float x, float y) {
		mPath.lineTo(x, y);

		drawLine(mPath);
	}

	/**
	 * Ends the stroke: shows it once more, commits it to mBitmap with the current Paint, then logs
	 * it. Any new stroke empties the redo history, so redo only applies right after undo.
	 */
	private void onTouchUp(float x, float y) {
		mPath.lineTo(x, y);

		drawLine(mPath);
		mCanvas.drawPath(mPath, mPaint);

		// Undo用のListに追加
		mUndoStackList.addLast(new PaintLog(mPath,mBrushSet.getSize(),mBrushSet.getColor()));
		// Redoの履歴は全て消す
		mRedoStackList.clear();
	}

	/**
	 * Redraws the surface from scratch on each call: clear, background, committed bitmap, then the
	 * in-progress path, which only enters mBitmap in onTouchUp.
	 */
	private void drawLine(Path path) {
		// キャンバスをロックして描画する
		Canvas canvas = mHolder.lockCanvas();
		// 前の履歴を消しておく
		canvas.drawColor(0,Mode.CLEAR);
		// 背景色を設定
		canvas.drawColor(intBgColor);
		// mBitmapの描画
		canvas.drawBitmap(mBitmap, 0, 0, null);

		canvas.drawPath(path, mPaint);

		// キャンバスのロックを解除して書き込む
		mHolder.unlockCanvasAndPost(canvas);
	}

	// PaintLog用のdrawLine
	private void drawLine(Path path,Paint paint) {
		// キャンバスをロックして描画する
		Canvas canvas = mHolder.lockCanvas();
	    // 前の履歴を消しておく
		canvas.drawColor(0,Mode.CLEAR);
	    // 背景色を設定
		canvas.drawColor(intBgColor);
		// mBitmapの描画
	    canvas.drawBitmap(mBitmap, 0, 0, null);

		// Same drawing order as drawLine(Path), but with a Paint rebuilt from a logged stroke, so
		// its color and width need not match the current brush.
		canvas.drawPath(path, paint);

		// キャンバスのロックを解除して書き込む
		mHolder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Resets mBitmap to plain background, creating the bitmap and canvas first if no surface has
	 * done so yet.
	 */
	private void clearBitmap(){
		if(mBitmap == null) {
			mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
		}
		if(mCanvas == null){
			mCanvas = new Canvas(mBitmap);
		}
		mCanvas.drawColor(0,Mode.CLEAR);
		mCanvas.drawColor(intBgColor);
	}

	/**
	 * Moves the newest stroke to the redo deque, clears both the surface and mBitmap, then redraws
	 * every remaining logged stroke onto each, oldest first. With an empty history nothing
	 * changes. Example: strokes A, B, C give undo deque A, B and redo deque C, and both images
	 * show only A and B.
	 */
	public void undo(){
		if(!mUndoStackList.isEmpty()){
			PaintLog lastUndoPaintLog = mUndoStackList.removeLast();
			mRedoStackList.addLast(lastUndoPaintLog);
		}else{
			return;
		}

		Canvas canvas = mHolder.lockCanvas();
	    // 全消し
	    canvas.drawColor(0,Mode.CLEAR);
		// 背景色を設定
		canvas.drawColor(intBgColor);
		// mBitmapの消去
		clearBitmap();

		// Mainbitmapの再生
	    for(PaintLog pLog : mUndoStackList){
			// Each stroke gets its own Paint from its log entry, so later brush changes never
			// alter earlier strokes.
			Paint paint = new Paint();
			paint.setColor(pLog.intColor);
			paint.setStyle(Style.STROKE);
			paint.setStrokeCap(Cap.ROUND);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(pLog.intSize*3);

	    	canvas.drawPath(pLog.path, paint);
	    	mCanvas.drawPath(pLog.path, paint);
	    }

		mHolder.unlockCanvasAndPost(canvas);

	}
	/**
	 * Moves the newest redo entry back to the undo deque and draws only that stroke, because all
	 * earlier strokes are already in the bitmap.
	 */
	public void redo(){
		PaintLog lastRedoPaintLog;
		if(!mRedoStackList.isEmpty()){
			lastRedoPaintLog = mRedoStackList.removeLast();
			mUndoStackList.addLast(lastRedoPaintLog);
		}else{
			return;
		}

		Paint paint = new Paint();
		paint.setColor(lastRedoPaintLog.intColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeCap(Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(lastRedoPaintLog.intSize*3);

		drawLine(lastRedoPaintLog.path,paint);
		// Committed after drawLine, so the surface shows the old bitmap plus this stroke, and
		// mBitmap then matches it.
		mCanvas.drawPath(lastRedoPaintLog.path, paint);
	}
	/**
	 * Drops all history and resets both mBitmap and the surface to the background color; the first
	 * surfaceCreated also calls it.
	 */
	public void clear(){
		// Undo/Redoの履歴も消す
		mUndoStackList.clear();
		mRedoStackList.clear();

		// mBitmapの消去
		clearBitmap();

		Canvas canvas = mHolder.lockCanvas();
	    // 全消し
	    canvas.drawColor(0,Mode.CLEAR);
		// 背景色を設定
		canvas.drawColor(intBgColor);
		mHolder.unlockCanvasAndPost(canvas);
	}

	// 履歴から描画内容を復元する
	private void recover(){
		// Runs when a destroyed surface is recreated. With strokes logged, undo followed by redo
		// rebuilds mBitmap from the full history and leaves both deques as they were. With none,
		// the empty path makes drawLine paint only the background and the bitmap.
		if(mUndoStackList.isEmpty()){
			// 復元する線がない場合は背景のみ描画
			drawLine(new Path());
			return;
		}
		undo();
		redo();
	}

	public Bitmap getBitmap(){
		// 投稿用サイズにリサイズ
		Bitmap bmpTemp = Bitmap.createScaledBitmap(mBitmap,688,270,true);
		Bitmap bmpResize = Bitmap.createScaledBitmap(bmpTemp,344,135,true);
		bmpTemp.recycle();
		return bmpResize;
	}

	/**
	 * Frees the stroke bitmap's pixels; drawing, undo or getBitmap must not follow.
	 */
	public void recycle(){
		if(mBitmap!=null){
			mBitmap.recycle();
		}
	}

	public BrushSet getBrushSet(){
		return mBrushSet;
	}

	public BrushSet getBrushSetMain(){
		return mBrushSetMain;
	}

	public BrushSet getBrushSetSub(){
		return mBrushSetSub;
	}

	/**
	 * Only switches which brush is current; updatePaint must follow for live strokes to use its
	 * color and size.
	 */
	public void updateBrushSet(BrushSet brushset){
		mBrushSet = brushset;
	}

	/**
	 * Rebuilds the live Paint from the current brush; call it after changing the brush, its color
	 * or its size.
	 */
	public void updatePaint(){
		// Paintオブジェクトを作成する
		mPaint = new Paint();
		mPaint.setColor(mBrushSet.getColor());
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeCap(Cap.ROUND);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(mBrushSet.getSize()*3);
	}

	//////////////////////////////////////////////////
	//                 内部クラス
	//////////////////////////////////////////////////
	public static class ColorCalc{

		public ColorCalc(){}
		/**
		 * Each channel getter unpacks 8 bits from a packed ARGB int; alpha uses an unsigned shift,
		 * so an opaque color gives 255 rather than -1.
		 */
		public int alpha(int c) {
			return c >>> 24;
		}

		public int red(int c) {
			return (c >> 16) & 0xFF;
		}

		public int green(int c) {
			return (c >> 8) & 0xFF;
		}

		public int blue(int c) {
			return c & 0xFF;
		}

		/**
		 * Packs the channels into an int with alpha fixed at 255. Each channel is expected in
		 * 0-255, since larger values spill into the next field. Example: (128, 0, 0) gives
		 * 0xFF800000.
		 */
		public static int getRGB(int intRed, int intGreen, int intBlue){
			int intRGB = 0;

			// アルファ値は不透明で固定
			intRGB = intRGB | 255 << 24;
			intRGB = intRGB | intRed << 16;
			intRGB = intRGB | intGreen << 8;
			intRGB = intRGB | intBlue;

			return intRGB;
		}

		/**
		 * Same packing as getRGB, but alpha is taken from the caller.
		 */
		public int getARGB(int intAlpha, int intRed, int intGreen, int intBlue){
			int intARGB = 0;

			intARGB = intARGB | intAlpha << 24;
			intARGB = intARGB | intRed << 16;
			intARGB = intARGB | intGreen << 8;
			intARGB = intARGB | intBlue;

			return intARGB;
		}
	}
}
