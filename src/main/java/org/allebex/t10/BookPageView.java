/*
 * Draws one page of book text and measures how much of it fits. The constructor calls
 * messureOffsetFor, which lays the text out with StaticLayout at the page width and finds the last
 * line whose bottom is within the page height. onDraw draws only the text up to that offset,
 * shifted by x and y, with the same line spacing, so the drawn page matches the measurement.
 */
package org.allebex.t10;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

public class BookPageView extends View {

	private int fontColor = Color.BLACK;
	private final TextPaint textPaint;
	private CharSequence text;
	private int x;
	private int y;
	private final float fontSize;
	private int width;
	private int height;
	private int offset;

	public BookPageView(Context context, CharSequence text, int height,
			int width, int x, int y, TextPaint textPaint) {
		super(context);
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		this.fontColor = fontColor;
		this.fontSize = 20.0f;
		this.textPaint = textPaint;
		this.text = text;
		this.offset = messureOffsetFor(text, width, height, textPaint,
				BookBrowserActivity.LINE_SPACING_MULTIPLIER,
				BookBrowserActivity.LINE_SPACING_ADD);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		StaticLayout staticLayout = new StaticLayout(text.subSequence(0,
				this.offset), this.textPaint, this.width, Layout.Alignment.ALIGN_NORMAL,
				BookBrowserActivity.LINE_SPACING_MULTIPLIER,
				BookBrowserActivity.LINE_SPACING_ADD, false);
		canvas.save();
		canvas.translate(this.x, this.y);
		staticLayout.draw(canvas);
		canvas.restore();
	}

	public void setTextColor(int color) {
		fontColor = color;
		textPaint.setColor(color);
		invalidate();
	}

	public int getOffset() {
		return offset;
	}

	public static int messureOffsetFor(CharSequence text, int width,
			int height, TextPaint textPaint, float lineSpacingMultiplier,
			float lineSpacingAdd) {
		StaticLayout staticLayout = new StaticLayout(text, textPaint, width,
				Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingAdd,
				false);

		int lastLine = staticLayout.getLineCount() - 1;

		for (int i = 0; i < staticLayout.getLineCount(); i++) {
			if (staticLayout.getLineBottom(i) > height) {
				lastLine = i - 1;
				break;
			}
		}

		return staticLayout.getLineEnd(lastLine);
	}
}
