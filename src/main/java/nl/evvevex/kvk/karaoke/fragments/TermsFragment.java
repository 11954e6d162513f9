/*
 * Shows the terms screen locked to portrait and reports a page view on each resume. The close
 * button does not remove the fragment itself; it passes the fragment's tag to the hosting activity
 * through OnSuicidalFragmentListener, so whatever happens then is up to the host.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.comscore.Analytics;

import java.util.HashMap;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;

public class TermsFragment extends BaseFragment {
    /**
     * Hosting activity, set in onAttach and called when the close button is pressed.
     */
    OnSuicidalFragmentListener mListener;

    /**
     * The host receives the fragment's tag to identify which fragment asked to close.
     */
    public interface OnSuicidalFragmentListener {
        public void onFragmentSuicide(String tag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSuicidalFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSuicidalFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_terms, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Karaoke.trackEvent("TermsFragment", "launched");
        ImageButton closeButton = (ImageButton) getActivity().findViewById(R.id.imageButton1);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getTag() is the tag given when the fragment was added, or null if none was
                // given.
                mListener.onFragmentSuicide(getTag());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        HashMap<String, String> labels = new HashMap<String, String>();
        labels.put("name", "kinderenvoorkinderen.karaoke.app.voorwaarden.pagina");
        Analytics.notifyViewEvent(labels);
    }
}
