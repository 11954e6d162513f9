/*
 * Loads further submission pages when the list comes to rest near its end. When the scroll state
 * becomes idle, no request is running, the adapter holds fewer items than its total, and the last
 * visible row is within visibleThreshold of the end, it requests chunkSize items at offset. offset
 * moves forward by chunkSize only after an HTTP 200.
 */
package nl.evvevex.kvk.karaoke.helper;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.net.HttpURLConnection;

import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;

public class SubmissionsScrollListener implements OnScrollListener
{
	private SubmissionAdapter mAdapter;
	private int offset;
	private int visibleThreshold = 5;
	private boolean loading = true;	
	private int chunkSize;
	
	public SubmissionsScrollListener(SubmissionAdapter adapter, int chunk)
	{
		mAdapter = adapter;
		loading=false;
		chunkSize=chunk;
		// offset starts at one chunk, so with a chunk of 20 the first request here asks for offset
		// 20, then 40.
		offset=chunk;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount)
	{

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState==OnScrollListener.SCROLL_STATE_IDLE)
		{
			// With 20 rows and a threshold of 5, a page is requested once the last visible
			// position is 15 or more.
			if (mAdapter.getCount()<mAdapter.total && !loading && (view.getLastVisiblePosition()) >= (view.getCount()
					- visibleThreshold))
			{
				// Blocks further requests until this one completes; the callback clears it for any
				// response, and only a loaded page moves on, so a failed page is asked again.
				loading=true;
				
				mAdapter.loadSubmissions(chunkSize, offset,new Callback()
				{
					
					@Override
					public void onStart()
					{
						
					}
					
					@Override
					public void onCompleted(Response response)
					{
						loading=false;
						if (response.getResponseCode() == HttpURLConnection.HTTP_OK)
						{
							offset+=chunkSize;
						}
					}
				});
			}
		}
	}
	
}
