/*
 * Computes the end offset of each page from page 0 up to the activity's current page in the
 * background, then shows the book on the UI thread.
 */
package org.allebex.t10;

import android.os.AsyncTask;

public class JumpPageTask extends AsyncTask<BookBrowserActivity, Integer, Integer> {

	protected BookBrowserActivity bookBrowserActivity;

	@Override
	protected Integer doInBackground(BookBrowserActivity... params) {
		bookBrowserActivity = params[0];
		// Pages must be measured in order, because page i starts where page i-1 was stored to end.
		for (int i = 0; i <= bookBrowserActivity.getCurrentPage(); i++) {
			final int offset;
			if (i > 0) {
				offset = bookBrowserActivity.getOffsetForPage(i - 1);
			} else {
				offset = 0;
			}
			// The window is capped at the text length; with offset 100 and text ending at 150, it
			// stops at 150.
			int endOffset = offset + BookBrowserActivity.PAGE_BUFFER;
			if (endOffset > bookBrowserActivity.getText().length()) {
				endOffset = bookBrowserActivity.getText().length();
			}
			CharSequence pageText = bookBrowserActivity.getText().subSequence(offset, endOffset);
			
			int pageOffset = BookPageView.messureOffsetFor(pageText, bookBrowserActivity.getBookWidth(), bookBrowserActivity.getBookHeight(),
					bookBrowserActivity.getTextPaint(), BookBrowserActivity.LINE_SPACING_MULTIPLIER, BookBrowserActivity.LINE_SPACING_ADD);
			// The measured offset counts from the start of the window, so adding offset turns it
			// into a position in the whole text.
			bookBrowserActivity.pageOffsets()[i] = pageOffset + offset;

		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 0) {
			bookBrowserActivity.showBook();
		} else {
			bookBrowserActivity.showBookLoadingFailedMessage();
		}
	}

}
