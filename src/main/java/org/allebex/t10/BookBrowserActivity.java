/*
 * Shows a plain text book as swipeable pages and works out where each page breaks only when that
 * page is first shown. BookViewPagerAdapter creates one ArrayListFragment per pager position. Each
 * fragment starts at the end offset of the page before it, measures how much text fits, and stores
 * its own end in pageOffsets. A page can therefore be laid out only after the page before it has
 * been measured. The adapter count stays at Integer.MAX_VALUE until a page reaches the end of the
 * text. Theme, font size, current page and guide flag are read from SharedPreferences in onCreate
 * and written back in onPause. Taps, volume keys and menu choices turn pages or change the theme
 * and font size.
 */
package org.allebex.t10;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.allebex.t10.BookTheme.BookThemeType;

public class BookBrowserActivity extends FragmentActivity implements
		OnPageChangeListener {

	/**
	 * Page margins in dip, converted to pixels by getRawSize. getBookHeight subtracts top and
	 * bottom, getBookWidth subtracts left and right, and the left and top values also place the
	 * text inside each BookPageView.
	 */
	public static final int BOOK_PADDING_TOP = 10;
	public static final int BOOK_PADDING_RIGHT = 10;
	public static final int BOOK_PADDING_BUTTOM = 65;
	public static final int BOOK_PADDING_LEFT = 10;

	public static final String ENCODING_GBK = "GBK";

	/**
	 * Number of characters handed to a page for measuring when its end is not yet known, so one
	 * page shows at most this many characters.
	 */
	public static final int PAGE_BUFFER = 1000;

	/**
	 * Line spacing shared by the measuring and the drawing in BookPageView; both must use the same
	 * values or the drawn lines would not match the measured page break.
	 */
	public static float LINE_SPACING_MULTIPLIER = 1.2f;
	public static float LINE_SPACING_ADD = 0;

	/**
	 * pageOffsets[i] is the end offset (exclusive) of page i in the text, with 0 meaning not yet
	 * measured; MAX_PAGE is the array length and so bounds every page index.
	 */
	private final int MAX_PAGE = 65535;
	private int[] pageOffsets = new int[MAX_PAGE];

	private GestureDetector bookGestureDetector;

	private String fileName = "book.txt";
	private String bookFileName = "name.txt";

	private CharSequence text;

	private RelativeLayout container;
	private int windowHeight;
	private int windowWidth;
	private int bookFontSizeTypeIndex;
	private int bookThemeTypeIndex;
	private TextPaint textPaint;
	/**
	 * Stored as 0 or 1 in the preferences; 1 keeps the guide hidden when the book is shown.
	 */
	private int isGuideDismissed;

	private ViewPager bookPager;
	private LinearLayout loadingMessage;
	private RelativeLayout bookStatus;
	private TextView bookStatusProgress;
	private TextView bookStatusBookName;

	private LinearLayout guide;

	private AdView ad;

	private SharedPreferences.Editor prefEditor;
	private SharedPreferences pref;

	private AlertDialog themeDialog;
	private AlertDialog fontSizeDialog;

	private BookTheme.BookFontSizeType[] bookFontTypes = BookTheme.BookFontSizeType
			.values();
	private BookTheme.BookThemeType[] bookThemesTypes = BookTheme.BookThemeType
			.values();

	private BookViewPagerAdapter adapter;
	private CharSequence bookName;
	private Typeface typeface;

	/**
	 * Restored from the preferences, updated on each page selection and saved on pause.
	 */
	private int currentPage;

	private final String CurrentPageKey = "currentPage";
	private final String ThemeKey = "theme";
	private final String FontSizeKey = "fontSize";
	private final String GuideKey = "guide";
	private final String PrefName = "Book";
	private boolean isMenuVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pages are rebuilt from the saved place once the book is loaded, so no saved page
		// fragment is restored: one restored now would be laid out before there is any text.
		super.onCreate(null);

		typeface = Typeface.createFromAsset(getAssets(), "GentiumPlus-R.ttf");

		setContentView(R.layout.main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		pref = this.getSharedPreferences(PrefName, MODE_PRIVATE);
		prefEditor = pref.edit();

		// Must run before the colour and font size getters below, because they index the enum
		// arrays with the loaded indices.
		loadBookStatus();
		bookPager = (ViewPager) findViewById(R.id.bookPager);
		loadingMessage = (LinearLayout) findViewById(R.id.loadingMessage);
		container = (RelativeLayout) findViewById(R.id.container);
		bookStatus = (RelativeLayout) findViewById(R.id.bookStatus);
		bookStatusProgress = (TextView) findViewById(R.id.bookStatusProgress);
		bookStatusBookName = (TextView) findViewById(R.id.bookStatusBookName);
		guide = (LinearLayout) findViewById(R.id.guide);
		ad = (AdView) findViewById(R.id.ad);
		// Read once here; used for the tap zones and for the page area.
		windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		container.setBackgroundColor(getBookBackgroudColor());
		bookStatusProgress.setTextColor(this.getBookFontColor());
		bookStatusBookName.setTextColor(this.getBookFontColor());
		textPaint = new TextPaint();
		textPaint.setColor(this.getBookFontColor());
		textPaint.setTypeface(Typeface.SERIF);
		textPaint.setTextSize(getBookFontSize());
		textPaint.setAntiAlias(true);
		bookPager.setOnPageChangeListener(this);

		// On API level 8 and below the paint keeps the serif font; later levels use the font
		// loaded from assets.
		if (Build.VERSION.SDK_INT > 8)
			textPaint.setTypeface(typeface);

		bookGestureDetector = new GestureDetector(this,
				new BookGestureDetector());

		adapter = new BookViewPagerAdapter(getSupportFragmentManager(), this);

		// Returning true consumes the touch so the same tap does not also turn a page. The
		// dismissal is persisted at the next onPause.
		guide.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				guide.setVisibility(View.GONE);
				isGuideDismissed = 1;
				return true;
			}
		});

		// The text loads off the main thread and stays null until then, which is why onMenuOpened
		// checks it.
		new LoadBookTextTask().execute(this);
	}

	public Typeface getTypeFace() {
		return typeface;
	}

	/**
	 * Volume up turns back on key release and volume down turns forward on key press. Both key
	 * codes return true for every action, so the system volume never changes, and while the menu
	 * is open the keys do nothing.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP) {
				if (!isMenuVisible)
					previousPage();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				if (!isMenuVisible)
					nextPage();
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}

		return result;

	}

	public int getRawPaddingLeft() {
		return (int) getRawSize(BOOK_PADDING_LEFT);
	}

	public int getRawPaddingTop() {
		return (int) getRawSize(BOOK_PADDING_TOP);
	}

	public int getRawPaddingRight() {
		return (int) getRawSize(BOOK_PADDING_RIGHT);
	}

	/**
	 * Touches that reach the activity rather than a page view go through the same tap zones.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return bookGestureDetector.onTouchEvent(event);
	}

	public GestureDetector getGestureDetector() {
		return bookGestureDetector;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveBookStaus();
	}

	/**
	 * Converts dip to pixels with the display density; for example, 10 dip at density 2.0 gives 20
	 * px.
	 */
	public float getRawSize(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/**
	 * Two decimals and a percent sign; for example, 25.0 becomes "25.00%".
	 */
	public void setBookProgress(float progress) {
		bookStatusProgress.setText(String.format("%.2f%%", progress));
	}

	/**
	 * All four values go into one commit.
	 */
	private void saveBookStaus() {
		prefEditor.putInt(ThemeKey, bookThemeTypeIndex);
		prefEditor.putInt(FontSizeKey, bookFontSizeTypeIndex);
		prefEditor.putInt(CurrentPageKey, currentPage);
		prefEditor.putInt(GuideKey, isGuideDismissed);
		prefEditor.commit();
	}

	/**
	 * Defaults when nothing is stored: theme 0, font size 1, page 0, guide not dismissed.
	 */
	private void loadBookStatus() {
		bookThemeTypeIndex = pref.getInt(ThemeKey, 0);
		bookFontSizeTypeIndex = pref.getInt(FontSizeKey, 1);
		currentPage = pref.getInt(CurrentPageKey, 0);
		isGuideDismissed = pref.getInt(GuideKey, 0);
	}

	public String getFileName() {
		return fileName;
	}

	public String getBookFileName() {
		return bookFileName;
	}

	public void showBook() {
		bookPager.setVisibility(View.VISIBLE);
		loadingMessage.setVisibility(View.GONE);
		bookStatus.setVisibility(View.VISIBLE);
		bookPager.setAdapter(adapter);
		// Jumps without animation to the saved page; that page starts at pageOffsets[currentPage -
		// 1], so that entry must already be filled for it to begin at the right place.
		bookPager.setCurrentItem(currentPage, false);
		bookStatusBookName.setText(bookName);
		ad.setVisibility(View.VISIBLE);
		if (isGuideDismissed == 0)
			guide.setVisibility(View.VISIBLE);
	}

	public void showLoading() {
		bookPager.setVisibility(View.GONE);
		loadingMessage.setVisibility(View.VISIBLE);
		bookStatus.setVisibility(View.GONE);
		ad.setVisibility(View.GONE);
	}

	/**
	 * The count the pager reports; lowering it to the last page's index plus one ends the book
	 * there.
	 */
	public void setMaxPage(int count) {
		adapter.setCount(count);
	}

	public void showBookLoadingFailedMessage() {

	}

	public void setText(CharSequence text) {
		this.text = text;
	}

	public void setBookName(CharSequence text) {
		this.bookName = text;
	}

	public TextPaint getTextPaint() {
		return textPaint;
	}

	/**
	 * Returns the stored end offset of the page, or 0 if it has not been measured.
	 */
	public int getOffsetForPage(int currentPage) {
		return pageOffsets[currentPage];
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean result;
		// The menu is refused while no text is loaded. Otherwise the status bar shows while the
		// menu is open, and isMenuVisible stops the volume keys from paging.
		if (text == null || text.length() == 0) {
			result = false;
		} else {
			setStatusBarVisible(true);
			showStatusBar();
			isMenuVisible = true;
			result = super.onMenuOpened(featureId, menu);
		}

		return result;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		setStatusBarVisible(false);
		isMenuVisible = false;
		// The options panel is rebuilt only after the menu is invalidated; without this it opens
		// once and never again.
		supportInvalidateOptionsMenu();
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result;
		// The status bar is hidden again on any selection, before the chosen action runs.
		hideStatusBar();
		switch (item.getItemId()) {
		case R.id.guide:
			result = showGuide();
			break;
		case R.id.fontSize:
			result = openFontSizeDialog();
			break;
		case R.id.theme:
			result = openThemeDialog();
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}

		return result;

	}

	private boolean showGuide() {
		guide.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Builds each theme row in that theme's own colours. Both views get the row position as their
	 * id, so the click listener recovers the chosen index with v.getId(). Each call inflates a new
	 * row rather than reusing convertView.
	 */
	class ThemeMenuAdapte extends ArrayAdapter<BookThemeType> {
		private Context context;

		public ThemeMenuAdapte(Context context, int textViewResourceId,
				BookThemeType[] objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public RelativeLayout getView(int position, View convertView,
				ViewGroup parent) {

			RelativeLayout itemLayout = (RelativeLayout) ((BookBrowserActivity) context)
					.getLayoutInflater().inflate(R.layout.theme_dialog_item,
							null);
			RadioButton button = (RadioButton) itemLayout
					.findViewById(R.id.radioButton);
			CheckedTextView text = (CheckedTextView) itemLayout
					.findViewById(R.id.text);

			BookTheme theme = BookTheme
					.getBookThemeForType(bookThemesTypes[position]);

			itemLayout.setBackgroundColor(theme.getBackgroundColor());
			text.setTextColor(theme.getFontColor());
			text.setId(position);
			button.setId(position);
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					bookThemeTypeIndex = v.getId();
					((BookBrowserActivity) context)
							.setBookThemeType(bookThemeTypeIndex);
					Log.d("allebex", "theme click");
					themeDialog.dismiss();
				}
			};
			text.setOnClickListener(listener);
			button.setOnClickListener(listener);

			// Only the current theme's button is checked.
			if (bookThemeTypeIndex == position)
				button.setChecked(true);

			return itemLayout;
		}

	}

	private boolean openThemeDialog() {
		Builder builder = new AlertDialog.Builder(this);

		ArrayAdapter<BookThemeType> menuAdpater = new ThemeMenuAdapte(this, 0,
				bookThemesTypes);

		builder.setTitle(getResources().getString(R.string.theme));
		// The dialog's own choice listener does nothing; the listeners inside each row apply the
		// theme and dismiss through themeDialog, so themeDialog must be assigned before a row can
		// be clicked.
		builder.setSingleChoiceItems(menuAdpater, bookThemeTypeIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		themeDialog = builder.create();
		themeDialog.show();
		return true;
	}

	private boolean openFontSizeDialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.font_size));
		CharSequence[] fontTypeNames = getResources().getStringArray(
				R.array.font_size_list);
		// which is the position in font_size_list and is used directly as an index into
		// bookFontTypes, so the two must list sizes in the same order.
		builder.setSingleChoiceItems(fontTypeNames, bookFontSizeTypeIndex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setBookFontSizeType(which);
						fontSizeDialog.dismiss();
					}
				});
		fontSizeDialog = builder.create();
		fontSizeDialog.show();
		return true;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * The upper bound is the adapter count; currentPage itself is updated through onPageSelected.
	 */
	public void nextPage() {
		if (bookPager.getCurrentItem() < adapter.getCount() - 1) {
			bookPager.setCurrentItem(bookPager.getCurrentItem() + 1, true);
		}
	}

	public void previousPage() {
		if (bookPager.getCurrentItem() > 0) {
			int currenPage = bookPager.getCurrentItem() - 1;
			setCurrentPage(currenPage);
			bookPager.setCurrentItem(currenPage, true);
		}
	}

	public int[] pageOffsets() {
		return pageOffsets;
	}
	
	public void setBookFontSizeType(int bookFontSizeTypeIndex) {
		Log.d("allebex", String.format("font size i: %d", bookFontSizeTypeIndex));

		// Choosing the current size again leaves the book showing as it was.
		if (this.bookFontSizeTypeIndex != bookFontSizeTypeIndex) {
			showLoading();
			float oldSize = this.getBookFontSize();
			this.bookFontSizeTypeIndex = bookFontSizeTypeIndex;
			float newSize = this.getBookFontSize();

			this.getTextPaint().setTextSize(newSize);

			int currentPage = bookPager.getCurrentItem();

			// A larger font fits less text per page, so the index moves forward one, and a smaller
			// font moves it back one. For example, at page 10 enlarging gives page 11. Pages 0 and
			// 1 are not moved back, and the last page is not moved forward.
			if (newSize > oldSize) {
				if (currentPage + 1 < adapter.getCount()) {
					currentPage++;
				}

			} else {
				if (currentPage - 1 > 0)
					currentPage--;
			}

			// Every page break depends on the font size, so all measured offsets are discarded, and
			// with them the last page they found.
			pageOffsets = new int[MAX_PAGE];
			// The end of the book is unknown again until some page reaches the end of the text.
			setMaxPage(Integer.MAX_VALUE);
			textPaint.setTextSize(this.getBookFontSize());
			setCurrentPage(currentPage);
			new JumpPageTask().execute(this);
		}
	}

	public void setBookThemeType(int bookThemeTypeIndex) {
		this.bookThemeTypeIndex = bookThemeTypeIndex;
		// Applies the new colours to the background, the status texts and the shared paint.
		container.setBackgroundColor(this.getBookBackgroudColor());
		textPaint.setColor(this.getBookFontColor());
		bookStatusProgress.setTextColor(this.getBookFontColor());
		bookStatusBookName.setTextColor(this.getBookFontColor());
		int currentItem = bookPager.getCurrentItem();
		// Setting the adapter again rebuilds the page fragments so they draw with the new paint
		// colour; the pager then returns to the same page without animation.
		bookPager.setAdapter(adapter);
		bookPager.setCurrentItem(currentItem, false);
	}

	/**
	 * Looks up the size in dip for the selected type, then converts it to pixels.
	 */
	public float getBookFontSize() {
		return getRawSize(BookTheme
				.getBookFontSizeForType(bookFontTypes[bookFontSizeTypeIndex]));
	}

	public int getBookFontColor() {
		return BookTheme
				.getBookThemeForType(bookThemesTypes[bookThemeTypeIndex])
				.getFontColor();
	}

	public int getBookBackgroudColor() {
		return BookTheme
				.getBookThemeForType(bookThemesTypes[bookThemeTypeIndex])
				.getBackgroundColor();
	}

	/**
	 * Tap zones: the bottom quarter of the window turns forward. Above that, the left third turns
	 * back, the middle third opens the menu and the rest turns forward. For example, on a 480x800
	 * window a tap at y above 600 goes forward, and otherwise x below 158.4 goes back and x up to
	 * 316.8 opens the menu.
	 */
	class BookGestureDetector extends SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets the detector keep following the gesture; without it
			// onSingleTapUp is not reported.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			if (y > (float) (getWindowHeight() * 0.75)) {
				nextPage();
			} else {
				float x1 = (float) (getWindowWidth() * 0.33);
				float x2 = (float) (getWindowWidth() * 0.66);
				if (x < x1) {
					previousPage();
				} else if (x >= x1 && x <= x2) {
					openOptionsMenu();
				} else
					nextPage();
			}
			return true;
		}
	}

	/**
	 * Renders one page, named by the "page" argument, and measures its end offset the first time
	 * the page is shown.
	 */
	public static final class ArrayListFragment extends Fragment {
		int previousPage;
		int page = 0;

		public ArrayListFragment(BookBrowserActivity bookBrowserActivity) {
			this.bookBrowserActivity = bookBrowserActivity;
		}

		private BookBrowserActivity bookBrowserActivity;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the page defaults to 1.
			page = getArguments() != null ? getArguments().getInt("page") : 1;
			previousPage = page - 1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Page 0 starts at offset 0; any other page starts where the previous page ended.
			int previous = 0;

			if (page > 0) {
				previous = bookBrowserActivity.getOffsetForPage(page - 1);
			}

			int end = bookBrowserActivity.getOffsetForPage(page);
			CharSequence text = bookBrowserActivity.getText();

			BookPageView bookPageView = null;
			if (end == 0) {
				// Unmeasured page: measure at most PAGE_BUFFER characters, clamped to the text.
				// For example, a start of 2000 in a 2500-character text gives an end of 2500.
				end = previous + PAGE_BUFFER;
				if (end > text.length()) {
					end = text.length();
				}

				// read enough text to fill in the current page
				Log.d("allebex", String.format("Length: %d, Page %d. Start: %d. End: %d.", text.length(), page, previous, end));
				bookPageView = new BookPageView(getActivity(),
						text.subSequence(previous, end),
						bookBrowserActivity.getBookHeight(),
						bookBrowserActivity.getBookWidth(),
						bookBrowserActivity.getRawPaddingLeft(),
						bookBrowserActivity.getRawPaddingTop(),
						bookBrowserActivity.getTextPaint());

				// add current page offset for previous page if any
				int currentPageOffset = bookPageView.getOffset();
				// The view's offset counts from the start of the page, so the page start is added
				// to make it a position in the whole text; for example, 2000 plus 450 gives 2450.
				currentPageOffset += previous;

				bookBrowserActivity.setOffsetForPage(page, currentPageOffset);

				// The page that reaches the end of the text becomes the last one the pager offers.
				if (currentPageOffset == text.length()) {
					bookBrowserActivity.setMaxPage(page + 1);
				}
			} else {
				// Already measured: show exactly the stored range.
				Log.d("allebex", String.format("Page %d. Start: %d. End: %d.", page, previous, end));
				bookPageView = new BookPageView(getActivity(),
						text.subSequence(previous, end),
						bookBrowserActivity.getBookHeight(),
						bookBrowserActivity.getBookWidth(),
						bookBrowserActivity.getRawPaddingLeft(),
						bookBrowserActivity.getRawPaddingTop(),
						bookBrowserActivity.getTextPaint());
			}

			// Forwards touches on the page to the activity's detector so the tap zones also work
			// over the text.
			bookPageView.setOnTouchListener(new View.OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					return ArrayListFragment.this.bookBrowserActivity.getGestureDetector().onTouchEvent(event);
				}
			});
			
			return bookPageView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
					"WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(outState);
		}
	}

	/**
	 * Each position gets a new ArrayListFragment carrying its index as the "page" argument.
	 */
	public static final class BookViewPagerAdapter extends
			FragmentStatePagerAdapter {

		public BookViewPagerAdapter(FragmentManager fm,
				BookBrowserActivity bookBrowserActivity) {
			super(fm);
			this.bookBrowserActivity = bookBrowserActivity;
		}

		private BookBrowserActivity bookBrowserActivity;

		/**
		 * Effectively unbounded until a page reaches the end of the text and setCount lowers it.
		 */
		private int count = Integer.MAX_VALUE;

		public void setCount(int count) {
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			ArrayListFragment f = new ArrayListFragment(bookBrowserActivity);
			Bundle args = new Bundle();
			args.putInt("page", position);
			f.setArguments(args);
			return f;
		}
	}

	/**
	 * Shows or hides the status bar by clearing or adding the fullscreen window flag.
	 */
	private void setStatusBarVisible(boolean bVisible) {
		if (bVisible) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void hideStatusBar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void showStatusBar() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * page must be below MAX_PAGE, the length of pageOffsets.
	 */
	public void setOffsetForPage(int page, int end) {
		pageOffsets[page] = end;
	}

	private int getWindowHeight() {
		return windowHeight;
	}

	private int getWindowWidth() {
		return windowWidth;
	}

	/**
	 * For example, an 800 px window at density 1.0 gives 800 - 65 - 10 = 725 px.
	 */
	public int getBookHeight() {
		return (int) (windowHeight
				- getRawSize(BookBrowserActivity.BOOK_PADDING_BUTTOM) - (getRawSize(BookBrowserActivity.BOOK_PADDING_TOP)));
	}

	public int getBookWidth() {
		return (int) (windowWidth
				- getRawSize(BookBrowserActivity.BOOK_PADDING_LEFT) - (getRawSize(BookBrowserActivity.BOOK_PADDING_RIGHT)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reader, menu);
		return true;
	}

	public CharSequence getText() {
		return text;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		// Percentage of the text consumed through the end of this page, e.g. offset 2450 of 9800
		// gives 25.
		setBookProgress(100f * pageOffsets[position] / text.length());
	}
}
