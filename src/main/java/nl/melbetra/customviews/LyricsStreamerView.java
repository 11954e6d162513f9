package nl.melbetra.customviews;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.melbetra.utils.DpPixelConverter;
import nl.evvevex.kvk.karaoke.R;

public class LyricsStreamerView extends FrameLayout {

	/**
	 * Offset in pixels between the top of this view and the playing line after a scroll: 15dp
	 * here, and 5dp once styled for recording.
	 */
	protected float topMargin = convertDpToPx(15);
    /**
     * Key into _lyrics of the playing line, or -1 before the first line or after a reset;
     * previousIndex makes updateStreamer scroll and animate once per change of line.
     */
    protected int currentIndex = -1;
    protected int previousIndex = -1;
    protected boolean firstRun = false;
    protected float currentTime = 0;
    protected float startTimeFirstLine = 0;
    protected float endTimeLastLine = 0;
    /**
     * Y that the container was last sent to; a cancelled scroll snaps here so the next animation
     * starts from a settled position.
     */
    protected float scrollTarget = 0;
    public boolean isInRecorder = false;
    public boolean isScrubbing = false;
    
    protected int originalHeight, originalWidth;
    protected int landscapeHeight, landscapeWidth;
    
    protected float originalY,originalX;
    protected float landscapeY,landscapeX;
	
	protected float landscapeScaleFactor;
	
	protected String orientation = "portrait";
	protected Rect originalFrame;
	protected Context myContext;	
	protected View originalParentView;
	protected AttributeSet myAttributeSet;
	protected FrameLayout.LayoutParams myScrollLayoutParams;
	protected float myScrollOriginalX;
	
	protected ObjectAnimator scrollAnimation;
	protected LinearLayout _lyricsContainer;
	
	protected OrientationEventListener orientationEventListener;

	protected String rawLyrics, lyricsData;
	protected LyricsView currentLyricsView;
	/**
	 * Parsed lines keyed 0..n-1 in input order; element 0 of each list is a Map of "start", "end"
	 * (seconds) and "size" (word count), and the rest are word Maps with Float "start"/"end" and
	 * String "word".
	 */
	protected SparseArray<ArrayList<Object>> _lyrics;
	/**
	 * Holds the view drawn for the _lyrics entry with the same key.
	 */
	protected SparseArray<LyricsView> _lyricsViews;
	protected float progressStep;
	protected View progressBar;
	
	/**
	 * Read in onDraw: setting it true makes the next draw call styleForRecording once.
	 */
	public boolean shouldStyleForRecording = false;
	
	public LyricsStreamerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext 		 = context;
		myAttributeSet	 = attrs;
		
		this.setBackgroundResource(R.drawable.rounded_white_view);
	}
	
	public int convertDpToPx(int dp){
	    // Example: at density 2.0, 15dp gives 15*2+0.5 = 30.5, cast to 30; adding 0.5 rounds to
	    // the nearest pixel instead of truncating.
	    float scale = this.getResources().getDisplayMetrics().density;
	    return  (int) (dp * scale + 0.5f);
	}
	
	public int convertPxToDp(int px){
		float scale = this.getResources().getDisplayMetrics().density;
	    return  (int) (px / scale + 0.5f);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The inflated layout must hold a ScrollView with id scroller and a LinearLayout with id
		// lyricsContainer.
		ScrollView myScroll = (ScrollView)findViewById(R.id.scroller);
		/* Swallow touches so the user can't scroll the lyrics manually */
		myScroll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Consuming every touch stops the ScrollView from scrolling itself; the lyrics
				// move only through the container's Y.
				return true;
			}
		});
		
		_lyricsViews = new SparseArray<LyricsView>();
		
		_lyricsContainer = (LinearLayout)this.findViewById(R.id.lyricsContainer);
		
		// No sensor listener in the layout editor or when isInRecorder is already true at this
		// point.
		if (!this.isInEditMode() && !this.isInRecorder) {		
			orientationEventListener = new OrientationEventListener(myContext, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int angle) {	
					// angle > 0 drops ORIENTATION_UNKNOWN (-1) and exactly 0. Example: 90 gives
					// landscape right, 270 landscape left, 30 or 180 portrait; the bounds 45, 135,
					// 225 and 315 fall to portrait.
					if(!isInRecorder && angle > 0) {
						if (angle > 45 && angle < 135) {
							if(orientation != "landscape right") {
								setOrientation("landscape right");
							}
						}
						else if(angle > 225 && angle < 315) {
							if(orientation != "landscape left") {
								setOrientation("landscape left");
							}
						}
						else {
							if(orientation != "portrait") {
								setOrientation("portrait");
							}
						}	
						
						// Runs for every event that passes the angle filter, so the playing line
						// is scrolled to again after a rotation changes the layout.
						scrollToCurrentLine();
					}
				}
			};
			
		
			// Without an orientation sensor the view stays in its portrait layout.
			if (orientationEventListener.canDetectOrientation() == true) {
				orientationEventListener.enable();
			} else {
				Log.d("kvk", "Can't Detect Orientation");
				
			}
		}
		
	}
	
	/* Landscape fields */
	
	public void setLandscapeSize(int _landscapeWidth, int _landscapeHeight) {
		// Captures the portrait position and size, and the ScrollView's layout params and X that
		// portrait mode restores. Example for the scale: landscape width 1280 and original width
		// 590 give (1280-100)/590 = 2.0, so the rotated scroller spans the landscape width less
		// 100px.
		originalX			= this.getX();
		originalY			= this.getY();
		originalWidth 		= this.getWidth();
		originalHeight 		= this.getHeight();
		landscapeWidth 		= _landscapeWidth;
		landscapeHeight 	= _landscapeHeight;
		landscapeScaleFactor = (1.0f * (landscapeWidth-100)) / (1.0f*originalWidth);
		
		ScrollView myScroll = ((ScrollView)findViewById(R.id.scroller));		
		myScrollLayoutParams = (FrameLayout.LayoutParams) myScroll.getLayoutParams();
	
		myScrollOriginalX	= myScroll.getX();
	}
	
	/* Set the orientation: portrait / landscape, left / right */
	
	protected void setOrientation(String _orientation) {
		orientation = _orientation;
		ScrollView myScroll = ((ScrollView)findViewById(R.id.scroller));
		float rotation=0;
		// Example: scroller width 500, factor 2.0 and landscapeHeight 720 give 1000 - 360 = 640;
		// landscape left moves the scaled scroller to -640 and landscape right to +640.
		float xtar= (myScroll.getWidth()*landscapeScaleFactor ) - (landscapeHeight*1/landscapeScaleFactor);
		
		if (orientation == "landscape left") {				
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			// The layout params set here are RelativeLayout params, so the parent of this view
			// must be a RelativeLayout.
			this.setLayoutParams(params);
			this.setBackgroundColor(Color.WHITE);
			rotation = 90.0f;
			myScroll.setRotation(rotation);
			myScroll.setScaleX(landscapeScaleFactor);
			myScroll.setScaleY(landscapeScaleFactor);
			myScroll.setX(-xtar);
			myScroll.setPadding(0, 0, 0, 0);
		} else if (orientation == "landscape right") {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			this.setLayoutParams(params);
			this.setBackgroundColor(Color.WHITE);
			rotation = -90.0f;
			myScroll.setRotation(rotation);
			myScroll.setScaleX(landscapeScaleFactor);
			myScroll.setScaleY(landscapeScaleFactor);
			myScroll.setX(xtar);				
			// Only landscape right gets a 30px top padding.
			myScroll.setPadding(0, 30, 0, 0);
		} else if (orientation == "portrait") {
			// Portrait is full width, 155dp high, with 20dp side margins, below segmentedButton;
			// the scroller gets back the params and X saved by setLandscapeSize.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, convertDpToPx(155));			
			params.setMargins(convertDpToPx(20), 0, convertDpToPx(20), 0);
	    	params.addRule(RelativeLayout.BELOW, R.id.segmentedButton);
	    	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	this.setLayoutParams(params);	
	    	this.setBackgroundResource(R.drawable.rounded_white_view);	    	
	    	rotation = 0.0f;
			myScroll.setLayoutParams(myScrollLayoutParams);
			myScroll.setRotation(rotation);
			myScroll.setScaleX(1);
			myScroll.setScaleY(1);
			myScroll.setX(myScrollOriginalX);
			myScroll.setPadding(0, 0, 0, 0);			
		}
		invalidate();
	}
	
	public void styleForRecording() {
		topMargin = convertDpToPx(5);
		// A semi-transparent colour replaces the rounded background for recording.
		this.setBackgroundColor(getResources().getColor(R.color.white_transparant));
		
		progressBar = new View(this.myContext);
    	// The bar starts 0 wide and renderProgress widens it; as the last child added, it draws
    	// over the lyrics.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, (int)DpPixelConverter.convertDpToPixel(5));
    	progressBar.setLayoutParams(params);
    	progressBar.setBackgroundColor(getResources().getColor(R.color.green));
    	this.addView(progressBar);
    }
	
	public void renderLyrics(String _lyricsData) {
		if(!this.isInEditMode()) {
			lyricsData = _lyricsData;
			
			// The Runnable is run directly, so parsing and view creation happen at once on the
			// calling thread, which must be the UI thread because views are added.
			Runnable r = new Runnable(){
				public void run(){
					parseLyrics(lyricsData);
					
					int s = _lyrics.size();			
					LyricsView lyricsView;
					ArrayList<Object> lyricsLineData;
					for(int i=0;i<s;i++) {
						// Views are added in line order, so each sits below the one before and its
						// getY grows with i, as scrollToCurrentLine needs.
						lyricsView = new LyricsView(myContext, myAttributeSet);						
						
						_lyricsContainer.addView(lyricsView);
						
						lyricsLineData = _lyrics.get(i);
						lyricsView.drawLyrics(lyricsLineData, false, i);
						
						_lyricsViews.put(i, lyricsView);
					}
					
					scrollToCurrentLine();
				}
			};
			r.run();
		}
	}
	
	/* Each input line is "start end word"; times are seconds or mm:ss, "[br]" marks a line break */
	
	private void parseLyrics(String _rawLyrics) {
		// Replaced on every call; empty input leaves zero lines, and updateStreamer and
		// resetStreamer then return early.
		_lyrics = new SparseArray<ArrayList<Object>>();
		
		rawLyrics = _rawLyrics;

		if(_rawLyrics.length() > 0) {
			Runnable r = new Runnable(){
				public void run(){
					// A line such as "12.5 13.1 Hello" or "0:12.5 0:13.1 Hello" gives one word;
					// lines with fewer than three space-separated fields are skipped and fields
					// past the third are ignored, so a word cannot hold a space.
					String[] lines = rawLyrics.split("\n");
					String[] line;
					Map<String, Object> word;
					ArrayList<Object> lyricLine = new ArrayList<Object>();
					float start = 0, end = 0;
					for(int i=0;i<lines.length;i++) {
						line = lines[i].split(" ");

						if(line.length >= 3) {
							word = new HashMap<String, Object>();
							word.put("start", line[0]);
							word.put("end", line[1]);
							word.put("word", line[2]);

							String[] timeparts;
							
							if(((String)word.get("start")).contains(":")) {
								timeparts = ((String)word.get("start")).split(":");
								// Example: "1:02.5" gives 1*60 + 2.5 = 62.5; the regex keeps only
								// digits and dots, so "[00" reads as 00, and a part left empty
								// makes parseFloat throw NumberFormatException.
								word.put("start", (Float.parseFloat(timeparts[0].replaceAll("[^\\d.]", "")) * 60) + Float.parseFloat(timeparts[1].replaceAll("[^\\d.]", "")));
							} else {
								word.put("start", Float.parseFloat(word.get("start").toString().replaceAll("[^\\d.]", "")));
							}
							
							if(((String)word.get("end")).contains(":")) {
								timeparts = ((String)word.get("end")).split(":");
								word.put("end", (Float.parseFloat(timeparts[0].replaceAll("[^\\d.]", "")) * 60) + Float.parseFloat(timeparts[1].replaceAll("[^\\d.]", "")));
							} else {
								word.put("end", Float.parseFloat(word.get("end").toString().replaceAll("[^\\d.]", "")));
							}
							
							// 0 stands for unset, so start becomes the first nonzero word start of
							// the line; end starts at the first word's end and rises to the
							// largest end seen.
							if(start == 0) {
								start = (Float )word.get("start");
							}
							
							if(end == 0) {
								end = (Float )word.get("end");
							}
							
							if((Float )word.get("end") > end) {
								end = (Float )word.get("end");
							}						
							
							// Examples: "Hello[br]" adds Hello and closes the line; "[br]Hello"
							// strips the prefix and adds Hello to the open line; "[br]Hello[br]"
							// adds Hello and closes; a bare "[br]" adds nothing.
							int brIndex = ((String)word.get("word")).indexOf("[br]");
							if(brIndex == -1) {
								if(((String)word.get("word")).length() > 0) {
									lyricLine.add(word);
								}
							} else {
								int lastBrIndex = ((String)word.get("word")).lastIndexOf("[br]");
								
								if(brIndex == 0) {
									String strippedWord = ((String)word.get("word")).substring(4);
									word.put("word", strippedWord);
									
									if(lastBrIndex == 0) {
										if(((String)word.get("word")).length() > 0) {
											lyricLine.add(word);
										}
									}
								}
								
								// lastBrIndex is taken from the word before stripping, so any [br]
								// past position 0 closes the line.
								if(lastBrIndex > 0) {
									String strippedWord = ((String)word.get("word")).replace("[br]", "");
									word.put("word", strippedWord);
									if(((String)word.get("word")).length() > 0) {
										lyricLine.add(word);
									}
									
									Map<String, Float> lyricsLineInfo = new HashMap<String, Float>();
									lyricsLineInfo.put("start", start);
									lyricsLineInfo.put("end", end);
									// size counts the words before the info map goes in at index
									// 0.
									lyricsLineInfo.put("size", (float)lyricLine.size());
									
									// A line with no words is not stored, but start, end and the
									// word list are still reset below.
									if(lyricLine.size() > 0) {
										lyricLine.add(0, lyricsLineInfo);
										
										// Set by the first line stored, whichever input line
										// closes it.
										if(_lyrics.size() == 0) {
											startTimeFirstLine = start;
										}											
										endTimeLastLine = end;
										// Using the current size as the key keeps keys contiguous
										// from 0.
										_lyrics.put(_lyrics.size(), lyricLine);
									}
									
									lyricLine = new ArrayList<Object>();
									end = 0;
									start = 0;
								}
							}
						}
					}
				}
			};
			r.run();
		}		
	}
	
	/* Reset streamer */
	
	public void resetStreamer() {
		// Does nothing until renderLyrics has stored lines and views.
		if(_lyricsViews == null || _lyricsViews.size() == 0 || _lyrics == null || _lyrics.size() == 0) return;
		
		int s = _lyricsViews.size();
		
		currentIndex = -1;
		previousIndex = -1;
		
		LyricsView lyricsView;
		
		currentLyricsView = _lyricsViews.get(0);
		
		if(scrollAnimation != null) {
			scrollAnimation.cancel();
			scrollAnimation = null;
			_lyricsContainer.setY(scrollTarget);
		}
		scrollTarget = -(currentLyricsView.getY() - topMargin);
		scrollAnimation = ObjectAnimator.ofFloat(_lyricsContainer, Y, new float[]{_lyricsContainer.getY(), scrollTarget});
		scrollAnimation.setDuration(200);
		scrollAnimation.start();
		
		for(int i = 0; i< s; i++) {
			lyricsView = _lyricsViews.get(i);
			lyricsView.show();
			lyricsView.resetWords();
		}		
	}
	
	/* Update streamer with the current playback time */
	
	public void updateStreamer(float _currentTime) {
		if(_lyrics == null || _lyrics.size() == 0) return;
		
		currentTime = _currentTime;		
        int s = _lyrics.size();
        ArrayList<Object> lyricsLine;
        Map<String, Float> lyricsLineInfo;
        float lyricsLineStartTime;
        float lyricsLineEndTime;
        LyricsView lyricsView;
        
        // While scrubbing, every highlight is cleared first and no word animation starts below, so
        // only position and visibility follow the time.
        if(isScrubbing == true) {
        	for(int i = 0; i< s; i++) {
                lyricsView = _lyricsViews.get(i);
                lyricsView.resetWords();
        	}
        }
        
            
    	for(int i = 0; i< s; i++) {
            lyricsLine = _lyrics.get(i);
            lyricsLineInfo = (Map<String, Float>)lyricsLine.get(0);	
           
            lyricsLineStartTime 		= lyricsLineInfo.get("start");
            lyricsLineEndTime 			= lyricsLineInfo.get("end");
            
            lyricsView = _lyricsViews.get(i);
           
            // Past the last line's end, visibility is left as it was, so the final lines stay on
            // screen.
            if(currentTime <= endTimeLastLine) {                
            	if(lyricsLineEndTime < currentTime) {
	            	lyricsView.resetWords();
	                lyricsView.hide();
                } else {
	                lyricsView.show();
                }
            }
            
            if(currentTime >= lyricsLineStartTime && currentTime < lyricsLineEndTime) {
            	currentIndex = i;	
            	break;
            } else if(currentTime <= startTimeFirstLine) {
            	currentIndex = -1;	
            	break;
            }
        }
    	
    	if(currentIndex >= 0) {
    		currentLyricsView = _lyricsViews.get(currentIndex);
    		// Scrolling and the word animation run once per change of line; the animation then
    		// plays each word relative to the line start.
    		if(currentIndex != previousIndex) {
    			if(currentIndex < _lyrics.size()) {
    				scrollToCurrentLine();
	    			lyricsLine 						= _lyrics.get(currentIndex);
	            	lyricsLineInfo 					= (Map<String, Float>)lyricsLine.get(0);
		            lyricsLineStartTime 		= lyricsLineInfo.get("start");
		            lyricsLineEndTime 			= lyricsLineInfo.get("end");
		            
	            	if(isScrubbing == false && currentTime >= lyricsLineStartTime && currentTime < lyricsLineEndTime) {
	            		currentLyricsView.animateLyrics(currentTime);
	            	}
    	    	}
    			previousIndex = currentIndex;
    		}
    	}        
	}
	
	/* Scroll streamer to proper currentline */
	
	private void scrollToCurrentLine() {
		if(currentLyricsView == null) {
			if(_lyricsViews == null || _lyricsViews.size() <= 0) {
				return;
			}
			currentLyricsView = _lyricsViews.get(0);
		}
		// A scroll still running is cancelled and the container snapped to its target, so
		// animations never stack.
		if(scrollAnimation != null) {
			scrollAnimation.cancel();
			scrollAnimation = null;
			_lyricsContainer.setY(scrollTarget);
		}
		scrollTarget = -(currentLyricsView.getY() - topMargin);
		scrollAnimation = ObjectAnimator.ofFloat(_lyricsContainer, Y, new float[]{_lyricsContainer.getY(), scrollTarget});
		scrollAnimation.setDuration(200);
		scrollAnimation.start();
	}
	
	/* Render progress in recorder */
	
	public void renderProgress(int _currentTime, int _totalTime) { 
       	// Example: landscapeWidth 1200 and total 300 give a step of 4, so current 150 gives a bar
       	// 600 wide; the two times only need the same unit, and styleForRecording must have created
       	// progressBar first.
       	float progressStep 	= 1.0f*landscapeWidth/(1.0f*_totalTime);
		int progressWidth = (int)((1.0f* _currentTime) * progressStep);
    
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(progressWidth, (int) DpPixelConverter.convertDpToPixel(5) );
		progressBar.setLayoutParams(params);    	
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		if(shouldStyleForRecording) {
			// Clearing the flag before styling makes each set run the styling once.
			shouldStyleForRecording = false;

			styleForRecording();
		}
		
		super.onDraw(canvas);
	}
	
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {	
		super.onSizeChanged(w, h, oldw, oldh);
		
		int[] location = new int[2];
		getLocationOnScreen(location);
		// Records the on-screen position with the width and height, and the current parent.
		originalFrame = new Rect(location[0], location[1], getWidth(), getHeight());
		originalParentView 	= (View) getParent();
	}
	
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(orientationEventListener != null) {
			orientationEventListener.disable();
			orientationEventListener = null;
		}
		currentLyricsView = null;
	}
}
