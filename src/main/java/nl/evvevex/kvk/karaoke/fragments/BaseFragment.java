/*
 * Gives fragments a volume-UI refresh hook that does nothing unless overridden.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public void updateVolumeUI() {}
}
