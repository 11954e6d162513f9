/*
 * Custom view that shows one lyric word as a bitmap image, in a grey inactive form and an orange
 * active form drawn from the same text. The layout is inflated at construction, setText only
 * stores the string, and the first onMeasure runs initThis, which styles both text views and gives
 * them the text. Each time a text view is laid out, its listener renders it into a half-size
 * bitmap, puts that bitmap into the paired ImageView scaled back up, and hides the text view.
 * setText must therefore be called before the first measure, because later calls do not reach the
 * text views.
 */
package nl.melbetra.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;

public class LyricsViewWord extends FrameLayout {
	
	// the child views are set up once, after the first measure pass
	private boolean inited = false;
	
	/**
	 * Image versions of the inactive and active text, filled by createImageViewFromWord.
	 */
	public ImageView word;
	public ImageView wordActive;
	private TextView wordTextView;
	private TextView wordActiveTextView;
	
	/**
	 * Read once in initThis; changing it afterwards does not redraw the word.
	 */
	protected String wordString;

	public LyricsViewWord(Context context) {
		super(context);
		initView(context);
	}

	public LyricsViewWord(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LyricsViewWord(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		View.inflate(context, R.layout.lyricsview_word, this);
	}
	
	public void setText(String _wordString) {
		wordString = _wordString;
	}

	/**
	 * Initialises the word views on the first measurement.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!inited) {
			inited = true;
			initThis();
		}
	}
	
	protected void initThis() {
		// The font is loaded from assets once for each word view.
		Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/luckiestguy.ttf");

		// Inactive 'normal' word
		word = (ImageView)findViewById(R.id.wordImageView);
		wordTextView = (TextView)findViewById(R.id.word);
		wordTextView.setGravity(Gravity.TOP | Gravity.LEFT);
		wordTextView.setTypeface(font);
		wordTextView.setTextColor(getResources().getColor(R.color.word_grey));
		wordTextView.setAllCaps(true);
		wordTextView.setTextSize(26);
		// This listener runs on every layout of the text view and re-renders the bitmap each time.
		// The grey text becomes INVISIBLE and keeps its space in the frame, while the active text
		// below becomes GONE.
		wordTextView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			  @Override
			  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				  createImageViewFromWord(wordTextView, word);
				  wordTextView.setVisibility(View.INVISIBLE);
			  }
		});
		wordTextView.setText(wordString);

		// active word
		wordActive = (ImageView)findViewById(R.id.wordActiveImageView);
		wordActiveTextView = (TextView)findViewById(R.id.word_active);
		wordActiveTextView.setGravity(Gravity.TOP | Gravity.LEFT);
		wordActiveTextView.setTypeface(font);
		wordActiveTextView.setTextColor(getResources().getColor(R.color.word_orange));
		wordActiveTextView.setAllCaps(true);
		wordActiveTextView.setTextSize(26);
		wordActiveTextView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			  @Override
			  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				  createImageViewFromWord(wordActiveTextView, wordActive);
				  wordActiveTextView.setVisibility(View.GONE);
			  }
		});
		wordActiveTextView.setText(wordString);
	}
	
	/**
	 * Draws tv into a bitmap at its laid-out size, halves that bitmap, and shows it in iv scaled
	 * up by 2 about the top-left corner, so it covers the same area as the text. For example, a
	 * 201x60 text view gives a 100x30 bitmap (the cast truncates), which displays as 200x60.
	 */
	protected void createImageViewFromWord(TextView tv, ImageView iv) {
		int w = tv.getWidth();
		int h = tv.getHeight();
		final float bitmapScale = 0.5f;
		float multiplier = 1.0f / bitmapScale;

		// Before layout the size is zero; in that case the ImageView is left unchanged and an
		// error is logged.
		if (w > 0 && h > 0) {
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			tv.draw(c);
			
			// Scale the bitmap to reduce memory footprint
			Bitmap bmpResized = Bitmap.createScaledBitmap(bmp,
					(int)(bmp.getWidth() * bitmapScale),
					(int)(bmp.getHeight() * bitmapScale), true);
			
			iv.setImageBitmap(bmpResized);
			// A pivot at the top-left keeps the enlarged image anchored where the text was,
			// instead of growing from its centre.
			iv.setPivotX(0);
			iv.setPivotY(0);
			iv.setScaleX(multiplier);
			iv.setScaleY(multiplier);
		} else {
			Log.e(Karaoke.TAG, "missing width and height for '" + wordString + "'");
		}
	}
}
