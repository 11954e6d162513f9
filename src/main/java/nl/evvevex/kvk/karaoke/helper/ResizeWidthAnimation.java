/*
 * Sets a new layout width on every frame and requests layout, moving from the width the view had
 * when this animation was constructed.
 */
package nl.evvevex.kvk.karaoke.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width from its current width to the given width.
 */
public class ResizeWidthAnimation extends Animation {
	private View mView;
	private int mStartWidth;
	private int mWidth;

	public ResizeWidthAnimation(View view, int width) {
		mView = view;
		mStartWidth = view.getWidth();
		mWidth = width;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// From 100 to 300 at interpolatedTime 0.5, the width is 100 + (int)(200 × 0.5) = 200; the
		// cast truncates.
		mView.getLayoutParams().width = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
