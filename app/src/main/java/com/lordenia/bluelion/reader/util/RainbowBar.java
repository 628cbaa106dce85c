/*
 * Draws a horizontal bar split into four equal colour bands, with an optional white line along its
 * bottom edge. The static draw method does the painting, so it can render onto any canvas at a
 * given size, and onDraw calls it with the view's own size. The paints are shared by every
 * instance and created on first use.
 */
package com.lordenia.bluelion.reader.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RainbowBar extends View {

	private static Paint firstPaint;
	private static Paint secondPaint;
	private static Paint thirdPaint;
	private static Paint fourthPaint;
	private static Paint borderPaint;
	
	public static int firstColor = Color.rgb(131, 237, 184);
	public static int secondColor = Color.rgb(50, 188, 182);
	public static int thirdColor = Color.rgb(238, 66, 86);
	public static int fourthColor = Color.rgb(252, 182, 75);
	
	private boolean borderVisible = true;
	
	public RainbowBar(Context context) {
		super(context);
	}
	
	public RainbowBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public RainbowBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private static Paint createPaintWithColor(int color){
		Paint paint = new Paint();
		paint.setColor(color);
		return paint;
	}
	
	public static void draw(Canvas canvas, int rainbowBarWidth, int rainbowBarHeight, boolean borderVisible){
		// The paints are built once from the colour fields, so changing those public colours after
		// the first draw has no effect.
		if(firstPaint == null){
			firstPaint = createPaintWithColor(firstColor);
			secondPaint = createPaintWithColor(secondColor);
			thirdPaint = createPaintWithColor(thirdColor);
			fourthPaint = createPaintWithColor(fourthColor);
			borderPaint = createPaintWithColor(Color.WHITE);
			// A stroke width of 0 draws a one-pixel hairline regardless of canvas scale.
			borderPaint.setStrokeWidth(0);
		}
		
		// Float division keeps the bands even. A width of 400 gives four 100-pixel bands starting
		// at 0, 100, 200 and 300.
		float horizontalUnit = rainbowBarWidth / 4F;
		
		canvas.drawRect(0,
				0,
				horizontalUnit,
				rainbowBarHeight,
				firstPaint);
		canvas.drawRect(horizontalUnit,
				0,
				horizontalUnit * 2,
				rainbowBarHeight,
				secondPaint);
		canvas.drawRect(horizontalUnit * 2,
				0,
				horizontalUnit * 3,
				rainbowBarHeight,
				thirdPaint);
		canvas.drawRect(horizontalUnit * 3,
				0,
				horizontalUnit * 4,
				rainbowBarHeight,
				fourthPaint);
		
		// The line sits at y equal to the given height, just below the bands.
		if(borderVisible)
			canvas.drawLine(0, rainbowBarHeight, rainbowBarWidth, rainbowBarHeight, borderPaint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Passing the height minus one leaves the view's last pixel row for the border line.
		draw(canvas, getWidth(), getHeight() - 1, borderVisible);
	}
	
	public void setBorderVisible(boolean visible){
		this.borderVisible = visible;
	}
}
