package nl.evvevex.kvk.karaoke.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import nl.evvevex.kvk.karaoke.R;

/**
 * Holds the stack of screens inside one tab; subclasses put the first screen in initView, which
 * runs once, when the container first shows.
 */
public abstract class BaseContainerFragment extends Fragment {
	private boolean mInitialized = false;

	protected abstract void initView();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		frame.setId(R.id.container_frame);
		return frame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!mInitialized) {
			mInitialized = true;
			initView();
		}
	}

	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentManager manager = getChildFragmentManager();
		if (addToBackStack) {
			manager.beginTransaction().replace(R.id.container_frame, fragment).addToBackStack(null).commit();
		} else {
			manager.beginTransaction().replace(R.id.container_frame, fragment).commit();
		}
		manager.executePendingTransactions();
	}

	/** Pops the top screen; false when there is nothing to pop. */
	public boolean popFragment() {
		return getChildFragmentManager().popBackStackImmediate();
	}

	/** Pops every screen that was put on the back stack. */
	public void resetStack() {
		getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
