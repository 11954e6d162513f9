package nl.melbetra.utils;

import android.content.res.Resources;

public class DpPixelConverter {

	/** Converts density-independent pixels to pixels by the display's density. */
	public static float convertDpToPixel(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}
}
