// Stand-in for the ad SDK's banner view: an ad service is not rebuilt here. It loads and shows
// no ads; it only takes the banner's place in the layout as a plain solid strip.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF9E9E9E);
	}
}
