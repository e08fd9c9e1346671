/*
 * Draws the text twice. First the laid-out text is stroked with round joins in white or black,
 * chosen against the text color's brightness. Then TextView's own onDraw paints the fill on top.
 * The stroke pass borrows the view's shared TextPaint and layout, so it restores FILL style and a
 * zero stroke width before super.onDraw. Otherwise the real text would also come out as an
 * outline.
 */
package common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 縁取りした文字を表示するTextView(サムネイルの上でも読めるようにする)
 * 文字色と反対の明るさの色で縁を描いてから、文字を普通に描く
 */
public class OutlineTextView extends TextView {
	// 縁の太さ(dp)
	private static final float OUTLINE_WIDTH = 3.0f;
	
	/**
	 * The only constructor takes attributes, so the view is meant to be inflated from XML layouts.
	 */
	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if(layout != null) {
			TextPaint paint = getPaint();
			int intTextColor = getCurrentTextColor();
			// 明るい文字には黒、暗い文字には白の縁
			int intBrightness = (Color.red(intTextColor) * 299 + Color.green(intTextColor) * 587 + Color.blue(intTextColor) * 114) / 1000;
			paint.setColor(intBrightness < 128 ? Color.WHITE : Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			// Converted from dp by screen density; at density 2.0 the stroke is 6 px.
			paint.setStrokeWidth(OUTLINE_WIDTH * getResources().getDisplayMetrics().density);
			
			// TextViewと同じ位置(パディングと縦方向のgravity)に描く
			int intBoxHeight = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
			int intOffsetY = 0;
			int intGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			// Only bottom and center-vertical gravity shift the text, and only when the layout is
			// shorter than the padded box. Top gravity or overflowing text keeps an offset of 0.
			// Example: box 100, layout 40, centered gives (100-40)/2 = 30.
			if(layout.getHeight() < intBoxHeight && intGravity == Gravity.BOTTOM) {
				intOffsetY = intBoxHeight - layout.getHeight();
			} else if(layout.getHeight() < intBoxHeight && intGravity == Gravity.CENTER_VERTICAL) {
				intOffsetY = (intBoxHeight - layout.getHeight()) / 2;
			}
			canvas.save();
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + intOffsetY);
			layout.draw(canvas);
			canvas.restore();
			
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
		}
		// 文字本体(TextViewが文字色を設定し直して描く)
		super.onDraw(canvas);
	}
}
