/*
 * Shows one lyric line as a flow of word views and highlights each word by animating the width of
 * its wordActive child toward the width of its text over the word's own time span. drawLyrics
 * stores the line, makes one word view per word map and keeps the views and their maps in two
 * arrays under the same keys, which animateLyrics walks together. It must run before animateLyrics
 * or resetWords; resetWords clears the highlights, and show and hide switch visibility.
 */
package nl.melbetra.customviews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Map;

import nl.melbetra.utils.DpPixelConverter;
import nl.evvevex.kvk.karaoke.helper.ResizeWidthAnimation;

public class LyricsView extends FlowLayout {
	protected ArrayList<Object> lyricsLine;
	/**
	 * Same keys as _words: entry i holds the timing of word view i.
	 */
	protected SparseArray<Map<String, Object>> _wordsData;
	protected SparseArray<LyricsViewWord> _words;
	protected Map<String, Float> lyricsLineInfo;
	protected AlphaAnimation alphaAnimation;
	
	protected Context myContext;
	
	protected boolean animated = false;
	
	public LyricsView(Context context) {
		super(context);
		myContext = context;
	}
	
	public LyricsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
	}
	
	public void drawLyrics(ArrayList<Object> _lyricsLine, boolean _animated, int delay) {
		lyricsLine = _lyricsLine;
		animated   = _animated;
		
		Runnable r = new Runnable(){
			public void run(){
				// Raises the priority of whichever thread runs this Runnable.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
				_words 			= new SparseArray<LyricsViewWord>();
				_wordsData		= new SparseArray<Map<String, Object>>();
				// Element 0 of the line is its info map, so words start at index 1.
				lyricsLineInfo 	= (Map<String, Float>)lyricsLine.get(0);
				
				int s =  lyricsLine.size();
				Map<String, Object> wordData;
				
				for(int i=1;i<s;i++) {
					wordData = (Map<String, Object>)lyricsLine.get(i);
					_wordsData.put(_wordsData.size(), wordData);
					
					/* Create the word visuals */
					
					createVisualsFromWord(wordData, animated);
				}
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The 10dp bottom margin spaces the lines apart in the container.
				params.setMargins(0, 0, 0, (int)DpPixelConverter.convertDpToPixel(10));
				LyricsView.this.setLayoutParams(params);
			}
		};

		// Example: delay 3 posts the work 30 ms later on the calling thread's Looper; delay 0 runs
		// it at once.
		if(delay > 0) {
			Handler handler = new Handler();  
			handler.postDelayed(r, delay * 10);
		} else {
			r.run();
		}
	}
	
	private void createVisualsFromWord(Map<String, Object> word, boolean animated) {
		LyricsViewWord wordView = new LyricsViewWord(myContext);
		
		wordView.setText((String)word.get("word"));	

	    this.addView(wordView);
	    
	    _words.put(_words.size(), wordView);
	}
	
	public void animateLyrics(float currentTime) {
		// Seconds become milliseconds. Example: line start 10.0 and a word from 10.5 to 11.2 give
		// a 500 ms start offset and a 700 ms duration.
		float lineStartTime = lyricsLineInfo.get("start")*1000;
		int s 				= _words.size();
		LyricsViewWord wordView;
		Map<String, Object> wordData;
		float wordStartTime;
		float wordEndTime;
		float duration;
		float delay;
		
		for(int i = 0; i<s; i++) {
			wordView 	= _words.get(i);
			wordData	= _wordsData.get(i);
			
			wordStartTime = ((Float)wordData.get("start"))*1000;
			wordEndTime = ((Float)wordData.get("end"))*1000;
			duration = wordEndTime-wordStartTime;
			delay = wordStartTime - lineStartTime;
			
			ResizeWidthAnimation resizeWidthAnimation =  new ResizeWidthAnimation(wordView.wordActive, wordView.word.getWidth());
			resizeWidthAnimation.setDuration((long)duration);
			resizeWidthAnimation.setStartOffset((long)delay);
			// Fill-after keeps the highlight at full width after the word ends.
			resizeWidthAnimation.setFillAfter(true);
			wordView.wordActive.startAnimation(resizeWidthAnimation);		
			
			wordView.invalidate();
		}
	}
	
	public void resetWords() {
		if(_words != null && _words.size() > 0) {
			int s = _words.size();
			for(int i = 0; i < s; i++) {
				// Stops at the first word that has no wordActive.
				if(_words.get(i).wordActive == null) {
					break;
				}
				_words.get(i).wordActive.clearAnimation();
				// The width is set on the existing params, so it shows at the next layout.
				_words.get(i).wordActive.getLayoutParams().width = 0;
			}
		}
	}
	
	public void hide() {
		
		// INVISIBLE keeps the line's space, so later lines and scroll targets do not shift.
		this.setVisibility(View.INVISIBLE);
	}
	
	public void show() {
		this.setVisibility(View.VISIBLE);
		if(alphaAnimation != null) {
			alphaAnimation.cancel();
			alphaAnimation = null;
		}
	}
}
