/*
 * Reads two assets on the background thread, the text first and then the name, each decoded as
 * GBK, and sets them on the activity before the inherited page measuring runs.
 */
package org.allebex.t10;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bundled book and its name (GBK), then measures the pages up to the current one as
 * JumpPageTask does, so a restored page starts where it did. A book that cannot be read ends in
 * JumpPageTask's failure branch.
 */
public class LoadBookTextTask extends JumpPageTask {

	@Override
	protected Integer doInBackground(BookBrowserActivity... params) {
		bookBrowserActivity = params[0];
		try {
			bookBrowserActivity.setText(readAsset(bookBrowserActivity.getFileName()));
			bookBrowserActivity.setBookName(readAsset(bookBrowserActivity.getBookFileName()));
		} catch (IOException e) {
			// Returns before any measuring, so a missing text asset also leaves the book name
			// unset.
			return 1;
		}
		return super.doInBackground(params);
	}

	private String readAsset(String name) throws IOException {
		InputStream in = bookBrowserActivity.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString(BookBrowserActivity.ENCODING_GBK);
		} finally {
			// Runs on a failed read too, so the asset stream is closed either way.
			in.close();
		}
	}
}
