// Stand-in for the SDK's pass back view: the back fields (label and formatted value), with a control
// asking the parent PassbookCallback for the front.
package re.notifica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;

public class PassbookViewerBackFragment extends Fragment {

    public static PassbookViewerBackFragment newInstance(Passbook pass) {
        PassbookViewerBackFragment fragment = new PassbookViewerBackFragment();
        Bundle args = new Bundle();
        args.putParcelable(PassbookViewerFrontFragment.ARG_PASS, pass);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Passbook pass = getArguments().getParcelable(PassbookViewerFrontFragment.ARG_PASS);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        PassbookViewerFrontFragment.addFields(column, pass.getBackFields());
        return PassbookViewerFrontFragment.wrap(column, R.string.notificare_passbook_show_front, v -> ((PassbookCallback) getParentFragment()).onFrontViewRequested());
    }
}
