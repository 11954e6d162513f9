/*
 * A TextView that, when inflated with attributes, reads a font name and gradient,
 * horizontal-gradient and shadow flags. It loads the font from assets, calls applyGradient if
 * either gradient flag is set, and may add a shadow.
 */
package nl.melbetra.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import nl.evvevex.kvk.karaoke.R;

public class CustomTextView
extends TextView {
	protected boolean gradient;
	protected boolean horizontalGradient;
	protected boolean shadow;

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public CustomTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Indices 0 to 3 hold the font name and the three flags, and each flag defaults to false.
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attributeSet, R.styleable.CustomTextView);
		String fontFace = typedArray.getString(0);
		this.gradient = typedArray.getBoolean(1, false);
		this.horizontalGradient = typedArray.getBoolean(2, false);
		this.shadow = typedArray.getBoolean(3, false);
		typedArray.recycle();
		// In layout previews no font is loaded; text that would get a gradient is shown red
		// (Color.RED) instead.
		if (this.isInEditMode()) {
			if (!(this.gradient || this.horizontalGradient)) return;
			{
				this.setTextColor(Color.RED);
			}
			return;
		}
		// There is no ignore value here: any non-null name is loaded from fonts/ plus that name.
		if (fontFace != null) {
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace);
			this.setTypeface(typeface);
		}
		if (this.gradient || this.horizontalGradient) {
			this.applyGradient();
		}
		if (!this.shadow) return;
		{
			// Radius 0.01, offset 2 right and 2 down; Integer.MIN_VALUE as ARGB is black at alpha
			// 0x80, about half opacity.
			this.setShadowLayer(0.01f, 2.0f, 2.0f, Integer.MIN_VALUE);
			return;
		}
	}

	public void applyGradient() {
		Log.d("KVK Karaoke", "Need to set up gradient in CustomTextView.java");
	}
}
