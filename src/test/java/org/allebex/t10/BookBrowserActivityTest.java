/*
 * Drives the reader as a user would, sending touch and key events to the real window under
 * Robolectric with native graphics, then checks the pager's item and scroll against the page
 * offsets the activity measured. Loading runs in an AsyncTask whose result must pass through the
 * main looper, so tests either pause its executor to see the loading state or poll with
 * waitForBook until the pager shows. Every gesture helper ends in frame(), since the pager's
 * scroll only settles as it is drawn. getOffsetForPage gives where a page ends, so page n spans
 * from the end of page n-1 to its own end.
 */
package org.allebex.t10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** One test a job of the reader, driven through the screen as a person drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookBrowserActivityTest {

	// Robolectric's default screen is 320x470: thirds of the width, and the bottom quarter.
	private static final float LEFT = 10, CENTRE = 160, RIGHT = 300, TOP = 100, BOTTOM = 460;

	/**
	 * Sized to the default screen and shared by every frame; what lands on it is never read, only
	 * the drawing itself matters.
	 */
	private final Canvas frameCanvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

	@Test
	public void opensTheBookOnItsFirstPage() {
		// A paused executor holds the loading task, so the first checks see the loading message
		// and a hidden pager.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		BookBrowserActivity activity = Robolectric.buildActivity(BookBrowserActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingMessage).getVisibility());
		assertEquals(View.GONE, pager(activity).getVisibility());

		// Runs the background work; its onPostExecute still waits on the main looper until
		// waitForBook idles it.
		background.runAll();
		waitForBook(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.loadingMessage).getVisibility());
		assertTrue(activity.getText().toString().startsWith("论语·学而第一"));
		assertEquals("论语·学而", text(activity, R.id.bookStatusBookName));
		assertEquals(0, pager(activity).getCurrentItem());
		// On page 0 the start is 0, so the page view's offset must equal page 0's end, and the
		// next check proves some text was placed.
		assertEquals(activity.getOffsetForPage(0), page(activity).getOffset());
		assertTrue(page(activity).getOffset() > 0);
		assertEquals(activity.getTypeFace(), activity.getTextPaint().getTypeface());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ad).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guide).getVisibility());
	}

	@Test
	public void tapsTurnPagesByZoneEachStartingWhereTheLastEnded() {
		BookBrowserActivity activity = openWithoutGuide();
		// The right of the top strip turns forward, the bottom centre also forward, the left back;
		// each page is checked to begin where the previous one ended.
		tap(activity, RIGHT, TOP);
		assertPageShows(activity, 1);
		tap(activity, CENTRE, BOTTOM);
		assertPageShows(activity, 2);
		tap(activity, LEFT, TOP);
		assertPageShows(activity, 1);
	}

	@Test
	public void swipingStopsAtThePageThatReachesTheEnd() {
		BookBrowserActivity activity = openWithoutGuide();
		int last = swipeToTheEnd(activity);
		assertTrue(last > 5);
		assertPageShows(activity, last);
		// The last page ends exactly at the text length and the adapter holds no page beyond it:
		// with last 7 the count is 8.
		assertEquals(activity.getText().length(), activity.getOffsetForPage(last));
		assertEquals(last + 1, pager(activity).getAdapter().getCount());
		swipe(activity, LEFT, RIGHT);
		assertPageShows(activity, last - 1);

		// Large type remeasures every page, and the new last page must still end at the text
		// length.
		chooseFontSize(activity, 2);
		assertEquals(activity.getText().length(), activity.getOffsetForPage(swipeToTheEnd(activity)));
	}

	/**
	 * Swipes right to left until a swipe leaves the item unchanged. With pages 0 to 7, last goes
	 * -1, 0, 1 up to 7, the swipe on 7 stays on 7, and 7 is returned.
	 */
	private int swipeToTheEnd(BookBrowserActivity activity) {
		int last = -1;
		while (pager(activity).getCurrentItem() != last) {
			last = pager(activity).getCurrentItem();
			swipe(activity, RIGHT, LEFT);
		}
		return last;
	}

	@Test
	public void volumeKeysTurnPagesUnlessTheMenuIsOpen() {
		BookBrowserActivity activity = openWithoutGuide();
		// Volume down turns forward and volume up back: two downs give page 2, one up gives page
		// 1.
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertPageShows(activity, 2);
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertPageShows(activity, 1);

		// A centre tap near the top opens the menu; while it shows, both volume keys must leave
		// the pager on page 1.
		tap(activity, CENTRE, TOP);
		assertNotNull(menuPanel());
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, pager(activity).getCurrentItem());
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, pager(activity).getCurrentItem());
	}

	@Test
	public void progressShowsThePercentageReadThroughThePage() {
		BookBrowserActivity activity = openWithoutGuide();
		tap(activity, RIGHT, TOP);
		// Percent read is the end offset of the page shown over the text length, to two decimals:
		// an end of 300 in 12000 characters shows 2.50%.
		float percent = 100f * activity.getOffsetForPage(1) / activity.getText().length();
		assertTrue(percent > 1 && percent < 100);
		assertEquals(String.format("%.2f%%", percent), text(activity, R.id.bookStatusProgress));
	}

	@Test
	public void centreTapOpensTheMenuEachTimeOnlyOnceTheBookIsLoaded() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		BookBrowserActivity activity = Robolectric.buildActivity(BookBrowserActivity.class).setup().get();
		// Before the book loads, a centre tap must open nothing.
		tap(activity, CENTRE, TOP);
		assertNull(menuPanel());

		background.runAll();
		waitForBook(activity);
		// After loading, the first centre tap hides the first-run guide and the second opens the
		// menu.
		tap(activity, CENTRE, TOP);
		tap(activity, CENTRE, TOP);
		View panel = menuPanel();
		assertNotNull(panel);
		// With the menu open the window has left fullscreen; choosing Help below puts the
		// fullscreen flag back.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		for (int label : new int[] { R.string.help, R.string.font_size, R.string.theme }) {
			assertNotNull(findText(panel, activity.getString(label)));
		}
		chooseMenuItem(activity, R.string.help);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Help shows the guide again, so once more it takes two taps to reach the menu.
		tap(activity, CENTRE, TOP);
		tap(activity, CENTRE, TOP);
		assertNotNull(menuPanel());
	}

	@Test
	public void guideShowsFromTheMenuAndStaysDismissedOnTheNextStart() {
		ActivityController<BookBrowserActivity> controller = Robolectric.buildActivity(BookBrowserActivity.class).setup();
		BookBrowserActivity activity = controller.get();
		waitForBook(activity);
		View guide = activity.findViewById(R.id.guide);
		// The tap that hides the guide must not count as a page turn.
		tap(activity, CENTRE, TOP);
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(0, pager(activity).getCurrentItem());

		tap(activity, CENTRE, TOP);
		chooseMenuItem(activity, R.string.help);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// A tap in the forward zone while the guide shows only hides it; the pager stays on page
		// 0.
		tap(activity, RIGHT, TOP);
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(0, pager(activity).getCurrentItem());

		// Once this activity pauses, a fresh one opened in the same test shows no guide.
		controller.pause();
		assertEquals(View.GONE, open().findViewById(R.id.guide).getVisibility());
	}

	@Test
	public void fontSizeRemeasuresThePagesAndKeepsTheBookShowing() {
		BookBrowserActivity activity = openWithoutGuide();
		// End of the first page at the starting size, to compare with Large below.
		int mediumFirstPage = activity.getOffsetForPage(0);
		chooseFontSize(activity, 2);
		assertEquals(22f, activity.getTextPaint().getTextSize(), 0f);
		// Larger 22 px type fits fewer characters, so the first page ends earlier.
		assertTrue(activity.getOffsetForPage(0) < mediumFirstPage);
		int page = pager(activity).getCurrentItem();
		assertPageShows(activity, page);

		// Choosing the size already set must still bring back the pager and hide the loading
		// message, on the same page.
		chooseFontSize(activity, 2);
		assertEquals(View.VISIBLE, pager(activity).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loadingMessage).getVisibility());
		assertPageShows(activity, page);
	}

	@Test
	public void themeDialogShowsEachThemeInItsColoursAndRecoloursTheBook() {
		BookBrowserActivity activity = openWithoutGuide();
		ListView rows = openDialog(activity, R.string.theme);
		BookTheme.BookThemeType[] types = BookTheme.BookThemeType.values();
		// One row per theme type in enum order, each in that theme's own background and font
		// colour, with only the first radio button checked at the start.
		assertEquals(5, rows.getCount());
		for (int i = 0; i < types.length; i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			BookTheme theme = BookTheme.getBookThemeForType(types[i]);
			assertEquals(theme.getBackgroundColor(), ((ColorDrawable) row.getBackground()).getColor());
			assertEquals(theme.getFontColor(), ((CheckedTextView) row.getChildAt(0)).getCurrentTextColor());
			assertEquals(i == 0, ((RadioButton) row.getChildAt(1)).isChecked());
		}

		((ViewGroup) rows.getChildAt(2)).getChildAt(0).performClick();
		// The click on row 2's label chose the Ebook theme; after this frame the dialog must be
		// closed and the container, text paint and both status lines recoloured.
		frame();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		BookTheme ebook = BookTheme.getBookThemeForType(BookTheme.BookThemeType.Ebook);
		assertEquals(ebook.getBackgroundColor(), ((ColorDrawable) activity.findViewById(R.id.container).getBackground()).getColor());
		assertEquals(ebook.getFontColor(), activity.getTextPaint().getColor());
		assertEquals(ebook.getFontColor(), ((TextView) activity.findViewById(R.id.bookStatusProgress)).getCurrentTextColor());
		assertEquals(ebook.getFontColor(), ((TextView) activity.findViewById(R.id.bookStatusBookName)).getCurrentTextColor());
		assertPageShows(activity, 0);
	}

	@Test
	public void reopensOnTheSamePageWithTheSameThemeAndFontSize() {
		ActivityController<BookBrowserActivity> controller = Robolectric.buildActivity(BookBrowserActivity.class).setup();
		BookBrowserActivity activity = controller.get();
		waitForBook(activity);
		// This tap hides the first-run guide so the later taps reach the menu.
		tap(activity, CENTRE, TOP);
		// Position 0 is the smallest size, checked after reopening as 18 px.
		chooseFontSize(activity, 0);
		((ViewGroup) openDialog(activity, R.string.theme).getChildAt(3)).getChildAt(1).performClick();
		// The click on row 3's radio button chose the Inverse theme; three forward taps then reach
		// page 3.
		frame();
		for (int i = 0; i < 3; i++) {
			tap(activity, RIGHT, TOP);
		}
		int page = pager(activity).getCurrentItem();
		// Start and end of the current page, which the reopened activity must measure to the very
		// same offsets.
		int start = activity.getOffsetForPage(page - 1);
		int end = activity.getOffsetForPage(page);
		// recreate must keep the page; pausing before a new activity opens lets it restore page,
		// font size and theme.
		controller.recreate();
		waitForBook(controller.get());
		assertPageShows(controller.get(), page);
		controller.pause();

		BookBrowserActivity reopened = open();
		assertEquals(page, pager(reopened).getCurrentItem());
		assertEquals(start, reopened.getOffsetForPage(page - 1));
		assertEquals(end, reopened.getOffsetForPage(page));
		assertPageShows(reopened, page);
		assertEquals(18f, reopened.getTextPaint().getTextSize(), 0f);
		assertEquals(BookTheme.getBookThemeForType(BookTheme.BookThemeType.Inverse).getBackgroundColor(),
				((ColorDrawable) reopened.findViewById(R.id.container).getBackground()).getColor());
	}

	@Test
	public void unreadableBookLeavesTheLoadingMessage() {
		// Its text asset does not exist, so loading fails before any page is measured.
		BookBrowserActivity activity = Robolectric.buildActivity(MissingBookActivity.class).setup().get();
		// Fifty frames, each a second of looper time, give a failed load every chance to show the
		// pager, which it must not.
		for (int i = 0; i < 50; i++) {
			frame();
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingMessage).getVisibility());
		assertEquals(View.GONE, pager(activity).getVisibility());
	}

	public static class MissingBookActivity extends BookBrowserActivity {
		@Override
		public String getFileName() {
			return "missing.txt";
		}
	}

	private BookBrowserActivity open() {
		BookBrowserActivity activity = Robolectric.buildActivity(BookBrowserActivity.class).setup().get();
		waitForBook(activity);
		return activity;
	}

	/** Opens the book and touches the guide that a first run shows, which hides it. */
	private BookBrowserActivity openWithoutGuide() {
		BookBrowserActivity activity = open();
		tap(activity, CENTRE, TOP);
		return activity;
	}

	/** The loading tasks run on a background thread; their onPostExecute waits on the main looper. */
	private void waitForBook(BookBrowserActivity activity) {
		// Polls up to 1000 times with a 10 ms sleep, idling the main looper each round because the
		// background thread runs in real time; the assertion after the loop fails the test if the
		// book never shows, and a frame then settles the layout.
		for (int i = 0; i < 1000 && pager(activity).getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertEquals(View.VISIBLE, pager(activity).getVisibility());
		frame();
	}

	/**
	 * Lets time pass and draws the screen, as the device does with its frames: the host draws none
	 * itself, and ViewPager's scroll moves on only as it is drawn.
	 */
	private void frame() {
		// A second of looper time runs posted callbacks and lets time-based scrolling move on
		// before the windows are drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			root.draw(frameCanvas);
			root.draw(frameCanvas);
		}
		// Runs whatever the drawing posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(BookBrowserActivity activity, float x, float y) {
		// Down and up share one downTime, come 50 ms apart and sit at the same point, with no move
		// between them.
		long time = SystemClock.uptimeMillis();
		touch(activity, time, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, time, 50, MotionEvent.ACTION_UP, x, y);
		frame();
	}

	private void swipe(BookBrowserActivity activity, float fromX, float toX) {
		// Ten moves 10 ms apart step evenly along the top line: from 300 to 10, step 1 is at 271
		// and step 10 at 10; the up follows at 110 ms.
		long time = SystemClock.uptimeMillis();
		touch(activity, time, 0, MotionEvent.ACTION_DOWN, fromX, TOP);
		for (int step = 1; step <= 10; step++) {
			touch(activity, time, 10 * step, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, TOP);
		}
		touch(activity, time, 110, MotionEvent.ACTION_UP, toX, TOP);
		frame();
	}

	/** One event of a gesture that went down at downTime, sent after the given milliseconds. */
	private void touch(BookBrowserActivity activity, long downTime, long after, int action, float x, float y) {
		// No meta state; the event comes from the pool, so it is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(downTime, downTime + after, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	private void press(BookBrowserActivity activity, int keyCode) {
		// Goes through the activity so its own key handling sees both the down and the up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frame();
	}

	/** The options panel that the menu opens in a window of its own, while it shows. */
	private View menuPanel() {
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			// The menu panel is the shown root of attached-dialog window type; null comes back
			// when no such window shows.
			if (((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
					&& root.isShown()) {
				return root;
			}
		}
		return null;
	}

	private void chooseMenuItem(BookBrowserActivity activity, int label) {
		// With no menu showing, findText gets null, returns null, and the click throws
		// NullPointerException.
		findText(menuPanel(), activity.getString(label)).performClick();
		frame();
	}

	private ListView openDialog(BookBrowserActivity activity, int label) {
		// The centre tap opens the menu, so the guide must already be hidden; the list is taken
		// from the latest dialog.
		tap(activity, CENTRE, TOP);
		chooseMenuItem(activity, label);
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private void chooseFontSize(BookBrowserActivity activity, int position) {
		ListView rows = openDialog(activity, R.string.font_size);
		// Checks the rows' order by the one known label at position 2 before clicking a row by
		// position.
		assertEquals("Large", rows.getItemAtPosition(2).toString());
		rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
		// Choosing a size remeasures the pages, so this waits for the pager to show again.
		waitForBook(activity);
	}

	private static View findText(View view, String text) {
		// Depth first in child order, matching the whole text; the first match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static ViewPager pager(BookBrowserActivity activity) {
		return (ViewPager) activity.findViewById(R.id.bookPager);
	}

	private static String text(BookBrowserActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The pager has settled on the page, and the page view shown there holds just the text from
	 * where the page before ended to where this one ends.
	 */
	private static void assertPageShows(BookBrowserActivity activity, int page) {
		ViewPager pager = pager(activity);
		assertEquals(page, pager.getCurrentItem());
		// Scroll equal to page times width means the scroll has finished, not only that the item
		// changed.
		assertEquals(page * pager.getWidth(), pager.getScrollX());
		int start = page == 0 ? 0 : activity.getOffsetForPage(page - 1);
		assertTrue(activity.getOffsetForPage(page) > start);
		// The page view's offset is the length of its page: ends of 300 and 610 for pages 1 and 2
		// give 310 for page 2.
		assertEquals(activity.getOffsetForPage(page) - start, page(activity).getOffset());
	}

	/** The page view in the frame that the pager shows at its current scroll. */
	private static BookPageView page(BookBrowserActivity activity) {
		ViewPager pager = pager(activity);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only the frame whose left edge meets the scroll is on screen, and its first child is
			// the page view; mid-scroll no frame matches and the test fails.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (BookPageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			}
		}
		throw new AssertionError("no page at " + pager.getScrollX());
	}
}
