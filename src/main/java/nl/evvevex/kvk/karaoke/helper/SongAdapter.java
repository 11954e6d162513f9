/*
 * Binds Song objects to list rows and reuses inflated rows through a ViewHolder kept in each
 * view's tag. Each row shows the album and song title, a background color that cycles through six
 * colors by position, and the song's bitmap once it exists.
 */
package nl.evvevex.kvk.karaoke.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import nl.melbetra.customviews.CustomTextView;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.model.Song;

public class SongAdapter extends ArrayAdapter<Song>
{
	/**
	 * Holds color resource ids, not color values; getView turns them into colors through getColor.
	 */
	private ArrayList<Integer> mColorArray;
	
	private static class ViewHolder
	{
		ImageView mImageView;
		CustomTextView mSongTitle;
		CustomTextView mAlbumTitle;
		LinearLayout mLayout;
	}

	public SongAdapter(Context context, int resource, ArrayList<Song> objects)
	{
		super(context, resource, objects);
		mColorArray = new ArrayList<Integer>();
		// This insertion order sets the color cycle down the list.
		mColorArray.add(R.color.blue);
		mColorArray.add(R.color.green);
		mColorArray.add(R.color.yellow);
		mColorArray.add(R.color.orange);
		mColorArray.add(R.color.red);
		mColorArray.add(R.color.purple);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Song song = getItem(position);
		ViewHolder viewHolder;

		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			// Inflated with a null parent, so the parent's layout parameters are not applied to
			// the row's root.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.fragment_song_list_item, null);
			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.imageView1);
			viewHolder.mSongTitle = (CustomTextView) convertView
					.findViewById(R.id.customTextField1);
			viewHolder.mAlbumTitle = (CustomTextView) convertView
					.findViewById(R.id.customTextField2);
			viewHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.LinearLayout1);
			// The holder is stored as the tag so recycled rows skip the findViewById lookups.
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.mAlbumTitle.setText(song.albumTitle);
		viewHolder.mSongTitle.setText(song.title);
		// Six colors, so position 7 gives 7 % 6 = 1, which is green, and position 12 wraps back to
		// blue.
		int colorIndex = position % mColorArray.size();
		viewHolder.mLayout.setBackgroundColor(this.getContext().getResources()
				.getColor(mColorArray.get(colorIndex)));
		// A recycled row is cleared when this song has no bitmap yet, so it never shows the
		// previous song's image.
		if (song.getImageBitmap() != null)
		{
			viewHolder.mImageView.setImageBitmap(song.getImageBitmap());
		}
		else
		{
			viewHolder.mImageView.setImageDrawable(null);
		}
		return convertView;
	}
}
