package re.notifica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import re.notifica.R;

/**
 * Fallback fragment used when we're unable to display the passbook.
 * <p>
 * This fragment is shown inside the PassbookViewerFragment.
 */
public class PassbookViewerErrorFragment extends Fragment {

    /**
     * Fragments are re-created through this public no-argument constructor after a configuration
     * change, so it must stay public and take no parameters.
     */
    public PassbookViewerErrorFragment() {
        // Empty constructor required by the system.
    }

    public static PassbookViewerErrorFragment newInstance() {
        return new PassbookViewerErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager; passing true would add
        // it to the container twice.
        return inflater.inflate(R.layout.notificare_passbook_viewer_error_fragment, container, false);
    }
}
