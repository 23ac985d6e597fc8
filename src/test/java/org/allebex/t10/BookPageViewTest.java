/*
 * Checks that messureOffsetFor, given the same text, width, paint and spacing as a StaticLayout,
 * ends a page at the last whole line that fits the height.
 */
package org.allebex.t10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookPageViewTest {

	private static final String TEXT = "The Master said, \"Is it not pleasant to learn with a constant perseverance and application?\"\n"
			+ "子曰：“学而时习之，不亦说乎？有朋自远方来，不亦乐乎？人不知而不愠，不亦君子乎？”";

	@Test
	public void pageEndsAtTheLastLineThatFitsTheHeight() {
		TextPaint paint = new TextPaint();
		paint.setTextSize(20);
		StaticLayout all = new StaticLayout(TEXT, paint, 150, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
		// Bottom of the fourth line plus 5 px: the fourth line fits and, as checked below, the
		// fifth does not.
		int height = all.getLineBottom(3) + 5;

		int end = BookPageView.messureOffsetFor(TEXT, 150, height, paint, 1.2f, 0);

		assertEquals(all.getLineEnd(3), end);
		assertTrue(all.getLineBottom(4) > height);
		// With the full layout height every line fits, so the page ends at the text length.
		assertEquals(TEXT.length(), BookPageView.messureOffsetFor(TEXT, 150, all.getHeight(), paint, 1.2f, 0));
	}
}
