/*
 * Gives list fragments a volume-UI refresh hook that does nothing unless overridden.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.support.v4.app.ListFragment;

public class BaseListFragment extends ListFragment {

    public void updateVolumeUI() {}
}
