/*
 * Asserts nothing, so it passes whatever the screen holds; if the book has not shown after 500
 * polls, the output records the loading state instead.
 */
package org.allebex.t10;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the device. Launches the reader, waits for the book to
 * show, prints what the status bar holds and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookBrowserStart {

	@Test
	public void start() throws Exception {
		BookBrowserActivity activity = Robolectric.buildActivity(BookBrowserActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.bookPager);
		for (int i = 0; i < 500 && pager.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Book: " + ((TextView) activity.findViewById(R.id.bookStatusBookName)).getText());
		System.out.println("Page: " + pager.getCurrentItem());
		System.out.println("Progress: " + ((TextView) activity.findViewById(R.id.bookStatusProgress)).getText());

		View root = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view, so setup() must already have measured the window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path resolved against the working directory; if target does not exist the
		// stream constructor throws and the test fails.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file.getPath());
	}
}
