/*
 * Fills this container with a new SubmissionOverviewFragment when its view is initialised.
 */
package nl.evvevex.kvk.karaoke.fragments;

public class SubmissionContainerFragment extends BaseContainerFragment {
    @Override
    protected void initView() {
        replaceFragment(new SubmissionOverviewFragment(), false);
    }
}
