/*
 * Lists submissions through a SubmissionAdapter, loading chunkSize items at a time. A blocking
 * progress dialog shows during the first load, and more items load on scroll through
 * SubmissionsScrollListener. A tap hands the chosen Submission to the host via
 * OnSubmissionSelectedListener. The refresh button and a local "KVK reload" broadcast both discard
 * the adapter and call initSubmissions, which builds a fresh one from offset 0. The receiver is
 * registered in onAttach and unregistered in onDetach.
 */
package nl.evvevex.kvk.karaoke.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.comscore.Analytics;

import java.util.HashMap;

import nl.evvevex.kvk.karaoke.Karaoke;
import nl.evvevex.kvk.karaoke.R;
import nl.evvevex.kvk.karaoke.api.Callback;
import nl.evvevex.kvk.karaoke.api.Response;
import nl.evvevex.kvk.karaoke.helper.SubmissionAdapter;
import nl.evvevex.kvk.karaoke.helper.SubmissionsScrollListener;
import nl.evvevex.kvk.karaoke.model.Submission;

public class SubmissionOverviewFragment extends BaseListFragment {
    private SubmissionAdapter mAdapter;
    private ListView mList;
    private OnSubmissionSelectedListener mListener;
    /**
     * The first request fetches 4 items from offset 0, and each scroll listener gets the same size
     * for later pages.
     */
    private int chunkSize = 4;
    private ProgressDialog progress;
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSubmissionSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSubmissionSelectedListener");
        }
        // Reload the list when a reload broadcast is received
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("KVK reload")) {
                    // Reset
                    mAdapter = null;
                    initSubmissions();
                }
            }
        };

        // Registered with the local broadcast manager, so only broadcasts sent within the app with
        // this action reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                new IntentFilter("KVK reload"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_submission_overview, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Karaoke.trackEvent("SubmissionOverviewFragment", "launched");
        // Called before mList is assigned; the load callbacks touch mList only in onCompleted.
        initSubmissions();

		/*
         * Look up the list of submissions in our UI
		 */
        mList = (ListView) getActivity().findViewById(android.R.id.list);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // pass the selected submission to the listener
                mListener.OnSubmissionSelected(mAdapter.getItem(position));
            }
        });

        /**
         * Refresh the list
         */
        ImageButton refreshButton = (ImageButton) getActivity().findViewById(
                R.id.imageButton1);
        // Same reset as the reload broadcast.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mAdapter = null;
                initSubmissions();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the title in the Action Bar
        getActivity().setTitle(R.string.inzendingen);

 		/*
         * Add a listener on the list view, so we can load more items as the
		 * user scrolls
		 */
        mList.setOnScrollListener(new SubmissionsScrollListener(mAdapter, chunkSize));
    }

    /**
     * Init or start a new download to get submissions if not already loaded
     */
    protected void initSubmissions() {
        // An existing adapter is reused as-is; only a null one triggers a new download.
        if (mAdapter == null) {
            mAdapter = new SubmissionAdapter(getActivity(),
                    R.layout.fragment_submission_list_item);
            // Requests the first chunk: chunkSize items starting at offset 0.
            mAdapter.loadSubmissions(chunkSize, 0, new Callback() {

                @Override
                public void onStart() {
                    // Shows a modal spinner dialog that the user cannot dismiss; it closes only in
                    // onCompleted.
                    progress = new ProgressDialog(getActivity(), R.style.KvK_ProgressDialogTheme);
                    progress.setIndeterminate(true);
                    progress
                            .setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dialog_spinner));
                    progress.setTitle(getActivity().getString(R.string.even_geduld));
                    progress.setMessage(getActivity().getString(R.string.bezig_met_laden));
                    progress.setCancelable(false);
                    progress.show();
                    // the fallowing two blocks changes dialog title fonts and color
                    int idAlertTitle = getActivity().getResources().getIdentifier("alertTitle", "id", "android");
                    TextView titleDialog = (TextView) progress.findViewById(idAlertTitle);
                    Typeface fontLuckiestGuy = Typeface.createFromAsset(getActivity().getAssets(), "fonts/luckiestguy.ttf");
                    titleDialog.setTypeface(fontLuckiestGuy);
                    titleDialog.setShadowLayer(0.01f, 2,2, Integer.MIN_VALUE);

                    // the fallowing two blocks changes dialog message fonts and color
                    int idAlertMessage = getActivity().getResources().getIdentifier("message", "id", "android");
                    TextView messageDialog = (TextView) progress.findViewById(idAlertMessage);
                    Typeface fontUbuntuBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ubuntu-bold.ttf");
                    messageDialog.setTypeface(fontUbuntuBold);
                }

                @Override
                public void onCompleted(Response response) {
                    // Closes the dialog and replaces the scroll listener with one bound to the
                    // adapter just loaded.
                    progress.dismiss();
                    mList.setOnScrollListener(new SubmissionsScrollListener(mAdapter, chunkSize));
                }
            });
        }

        // Runs on every call, so a reused adapter is attached again as well.
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        HashMap<String, String> labels = new HashMap<String, String>();
        labels.put("name", "kinderenvoorkinderen.karaoke.app.inzendingen.pagina");
        Analytics.notifyViewEvent(labels);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so reload broadcasts stop once the fragment is
        // detached.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Host callback receiving the Submission tapped in the list.
     */
    public interface OnSubmissionSelectedListener {
        public void OnSubmissionSelected(Submission s);
    }
}
