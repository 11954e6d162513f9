/*
 * Shows the application's shared song list through a SongAdapter and passes the tapped Song to the
 * host activity. onAttach captures that listener before onActivityCreated builds the adapter. Each
 * Song is handed the same adapter, so every song refers to the list that displays it.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.helper.SongAdapter;
import nl.evvevex.kvk.karaoke.model.Song;

/**
 * Lists the songs the splash screen loaded; a tap tells the host activity which song was picked.
 */
public class SongListFragment extends BaseListFragment {
	private OnSongSelectedListener mListener;

	public interface OnSongSelectedListener {
		public void OnSongSelected(Song song);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails at attach time with a message naming the
			// activity, not later at the first tap.
			mListener = (OnSongSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSongSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Karaoke.trackEvent("SongListFragment", "launched");
		Karaoke karaoke = (Karaoke) Karaoke.getContext();
		SongAdapter adapter = new SongAdapter(getActivity(), R.layout.fragment_song_list_item,
				karaoke.songFactory.songs);
		for (Song song : karaoke.songFactory.songs) {
			song.setAdapter(adapter);
		}
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The item comes from the adapter, so the listener gets the Song shown at that row.
		mListener.OnSongSelected((Song) getListAdapter().getItem(position));
	}
}
