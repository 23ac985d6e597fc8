/*
 * Supplies reader color themes as shared instances, one per theme type, each pairing an ARGB font
 * color with a background color. Each instance is created only when its type is first requested.
 * Also maps the three font size choices to integer sizes.
 */
package org.allebex.t10;

public class BookTheme {

	private int fontColor;
	private int backgroundColor;

	private static BookTheme newspaper;
	private static BookTheme novel;
	private static BookTheme ebook;

	public static enum BookFontSizeType {
		Small("Small"), Medium("Medium"), Large("Large");

		private final String desc;

		private BookFontSizeType(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

	private static BookTheme inverse;

	public static enum BookThemeType {
		Newspaper, Novel, Ebook, Inverse, Athelas
	}

	private static BookTheme athelas;

	private BookTheme(int fontColor, int backgroundColor) {
		this.fontColor = fontColor;
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Each case builds its theme on the first request and caches it in a static field, so later
	 * calls for that type return the same object. The default branch uses the newspaper cache too,
	 * so it returns whichever newspaper instance already exists.
	 */
	public static BookTheme getBookThemeForType(BookThemeType bookThemeType) {
		BookTheme bookTheme = null;
		switch (bookThemeType) {
		case Newspaper:
			if (newspaper == null) {
				newspaper = new BookTheme(0xFF010101, 0xFFDEC59F);
			}
			bookTheme = newspaper;
			break;
		case Novel:
			if (novel == null) {
				novel = new BookTheme(0xFF010101, 0xFFFDFDFC);
			}
			bookTheme = novel;
			break;
		case Ebook:
			if (ebook == null) {
				ebook = new BookTheme(0xFFBCC8C7, 0xFF224A45);
			}
			bookTheme = ebook;
			break;

		case Inverse:
			if (inverse == null) {
				inverse = new BookTheme(0xFFCCCCCC, 0xFF232425);
			}
			bookTheme = inverse;
			break;

		case Athelas:
			if (athelas == null) {
				athelas = new BookTheme(0xFF010101, 0xFFCBE7CE);
			}
			bookTheme = athelas;
			break;

		default:
			if (newspaper == null) {
				newspaper = new BookTheme(0xFF010101, 0xFFFFDDDD);
			}
			bookTheme = newspaper;
			break;
		}

		return bookTheme;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	/**
	 * Small maps to 18, Medium to 20 and Large to 22. The starting value of 18 is the result if no
	 * case matches.
	 */
	public static int getBookFontSizeForType(BookFontSizeType bookFontSizeType) {
		int fontSize = 18;
		switch (bookFontSizeType) {
		case Small:
			fontSize = 18;
			break;
		case Medium:
			fontSize = 20;
			break;
		case Large:
			fontSize = 22;
			break;
		}
		return fontSize;
	}

}
