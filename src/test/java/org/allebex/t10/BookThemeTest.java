/*
 * Plain JUnit without Robolectric, checking BookTheme's fixed tables: each theme type's colour
 * pair and the values of the three font sizes.
 */
package org.allebex.t10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.allebex.t10.BookTheme.BookFontSizeType;
import org.allebex.t10.BookTheme.BookThemeType;
import org.junit.Test;

public class BookThemeTest {

	@Test
	public void eachThemeIsOneCachedObjectWithItsColourPair() {
		// One pair per theme type in enum order, font colour first, then background.
		int[][] colours = { { 0xFF010101, 0xFFDEC59F }, { 0xFF010101, 0xFFFDFDFC }, { 0xFFBCC8C7, 0xFF224A45 },
				{ 0xFFCCCCCC, 0xFF232425 }, { 0xFF010101, 0xFFCBE7CE } };
		BookThemeType[] types = BookThemeType.values();
		for (int i = 0; i < types.length; i++) {
			BookTheme theme = BookTheme.getBookThemeForType(types[i]);
			// A second lookup must return the very same object, not an equal copy.
			assertSame(theme, BookTheme.getBookThemeForType(types[i]));
			assertEquals(colours[i][0], theme.getFontColor());
			assertEquals(colours[i][1], theme.getBackgroundColor());
		}
	}

	@Test
	public void fontSizesAreEighteenTwentyAndTwentyTwo() {
		assertEquals(18, BookTheme.getBookFontSizeForType(BookFontSizeType.Small));
		assertEquals(20, BookTheme.getBookFontSizeForType(BookFontSizeType.Medium));
		assertEquals(22, BookTheme.getBookFontSizeForType(BookFontSizeType.Large));
	}
}
