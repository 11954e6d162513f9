/*
 * A Button that, when inflated with XML attributes, takes a font name and a gradient flag from the
 * CustomTextView styleable, loads that font from assets, and may call setGradient.
 */
package nl.melbetra.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import nl.evvevex.kvk.karaoke.R;

public class CustomButton
extends Button {
    public CustomButton(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets padding, font and gradient; the context-only one keeps the plain
     * Button look.
     */
    public CustomButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setPadding(10, 0, 10, 0);
        // Index 0 holds the font file name and index 1 the gradient flag, which is false when
        // unset.
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attributeSet, R.styleable.CustomTextView);
        Boolean gradient = typedArray.getBoolean(1, false);
        String fontFace = typedArray.getString(0);
        typedArray.recycle();
        // Layout previews still get the padding but never read asset fonts.
        if (this.isInEditMode()) return;
        {
            // A name equal to ignore in any case, such as IGNORE, keeps the default typeface.
            if (fontFace != null && !fontFace.equalsIgnoreCase("ignore")) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace);
                this.setTypeface(typeface);
            }
            if (!gradient.booleanValue()) return;
            {
                this.setGradient();
                return;
            }
        }
    }

    protected void setGradient() {
        Log.d("KVK Karaoke", "Need to set up gradient in CustomButton.java");
    }
}
