/*
 * When initView runs, the container is filled with a new SongListFragment through the inherited
 * replaceFragment.
 */
package nl.evvevex.kvk.karaoke.fragments;

public class SongContainerFragment extends BaseContainerFragment {

	@Override
	protected void initView() {
		replaceFragment(new SongListFragment(), false);
	}

}
