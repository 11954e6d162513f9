/*
 * Shows a pass as a card inside frame_container by swapping front, back and error child fragments.
 * The pass comes from saved state first. Failing that, it comes from the activity intent, either
 * as a serial that is fetched asynchronously or as a parcelable extra. The add-to-wallet and
 * remove-from-wallet menu items depend on the pass, its wallet state and the error flag, so every
 * change to those re-runs onPrepareOptionsMenu through supportInvalidateOptionsMenu. The child
 * cards call back through PassbookCallback: the back card is pushed onto the child back stack and
 * popped to return to the front.
 */
package re.notifica.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.security.InvalidParameterException;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookCallback;
import re.notifica.util.Log;

/**
 * Display a flippable passbook card.
 * <p/>
 * The pass is taken from the activity intent, either as a {@link re.notifica.passbook.Passbook} extra,
 * or as a serial from which the pass will be fetched.
 */
public class PassbookViewerFragment extends Fragment implements PassbookCallback {

    private static final String TAG = PassbookViewerFragment.class.getSimpleName();


    /**
     * Null until it is restored from saved state, read from the intent extra or set by a
     * successful fetch, so every use has to allow for null.
     */
    private Passbook pass;

    private MenuItem addToWalletItem;
    private MenuItem removeFromWalletItem;
    /**
     * Set only when no pass was restored and the intent parses to a serial; in that case
     * onCreateView fetches the pass instead of showing one.
     */
    private String serial;
    /**
     * Nothing resets this flag once onError sets it, so the wallet items stay hidden for the rest
     * of this instance.
     */
    private boolean errorThrown = false;

    public PassbookViewerFragment() {
        // Empty constructor required by the system.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never receives onCreateOptionsMenu or
        // onPrepareOptionsMenu, and the wallet items would never appear.
        setHasOptionsMenu(true);

        // A restored pass wins over the intent, so a re-created fragment does not parse the intent
        // or fetch the pass again.
        if (savedInstanceState != null) {
            final Passbook pass = savedInstanceState.getParcelable("re.notifica.intent.extra.Passbook");
            if (pass != null) {
                this.pass = pass;
            }
        }

        getActivity().setTitle(Notificare.shared().getApplicationName());
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getActivity().getIntent();
        // The serial is tried first, and the parcelable extra is read only when
        // parsePassbookIntent returns null.
        if (pass == null && intent != null) {
            final String serial = Notificare.shared().parsePassbookIntent(intent);
            if (serial != null) {
                this.serial = serial;
            } else {
                pass = intent.getParcelableExtra("re.notifica.intent.extra.Passbook");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.notificare_passbook_viewer_fragment, container, false);

        // Three outcomes: no pass and no serial shows the error card, a serial starts a fetch, and
        // an existing pass shows the front card directly.
        if (pass == null) {
            if (serial == null) {
                onError(new InvalidParameterException("Notificare.INTENT_EXTRA_PASSBOOK value can not be null."));
            } else {
                // Until the fetch returns, frame_container stays empty and the wallet items stay
                // hidden because pass is null.
                Notificare.shared().getPassbookManager().fetchPassbook(serial, new NotificareCallback<Passbook>() {
                    @Override
                    public void onSuccess(Passbook result) {
                        // The callback may run before or after the menu was prepared, so the wallet
                        // items are refreshed through onPrepareOptionsMenu once the pass exists.
                        // Once the fragment is gone the result is dropped; a re-created fragment
                        // fetches the pass again.
                        if (!isAdded()) {
                            return;
                        }
                        pass = result;
                        // commitAllowingStateLoss is used because the fetch can finish after the
                        // activity has saved its state, when a plain commit would throw.
                        getChildFragmentManager().beginTransaction()
                                .add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(result))
                                .commitAllowingStateLoss();

                        getActivity().supportInvalidateOptionsMenu();

                        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(true);
                        }
                    }

                    @Override
                    public void onError(NotificareError error) {
                        if (isAdded()) {
                            PassbookViewerFragment.this.onError(error);
                        }
                    }
                });
            }

        } else {
            // After re-creation the child fragment manager restores the card that was shown.
            if (savedInstanceState == null) {
                // A plain commit is enough here because this runs synchronously during view
                // creation.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.frame_container, PassbookViewerFrontFragment.newInstance(pass))
                        .commit();
            }

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.notificare_menu_passbook_viewer_fragment, menu);
    }

    /**
     * Must run only after onPrepareOptionsMenu has looked up both items, because it dereferences
     * the two fields. With no error and a pass present, exactly one of the two items is visible.
     */
    private void showHideWalletItems() {
        boolean alreadyInWallet = Notificare.shared().getPassbookManager().isInWallet(pass);

        if (errorThrown || pass == null) {
            // Hide when there's been an error.
            addToWalletItem.setVisible(false);
            removeFromWalletItem.setVisible(false);
        } else {
            // Show? or not depending if it's already on the wallet.
            addToWalletItem.setVisible(!alreadyInWallet);
            removeFromWalletItem.setVisible(alreadyInWallet);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        addToWalletItem = menu.findItem(R.id.action_add_to_wallet);
        Drawable addToWalletDrawable = addToWalletItem.getIcon().mutate();
        // The multiply of 0 clears each RGB channel and the add of 0xFFFFFF sets it to 255, so the
        // icon turns solid white and keeps its alpha. Because of mutate(), the tint does not reach
        // other users of the same drawable.
        addToWalletDrawable.setColorFilter(new LightingColorFilter(0x000000, 0xFFFFFF));
        addToWalletItem.setIcon(addToWalletDrawable);

        removeFromWalletItem = menu.findItem(R.id.action_remove_from_wallet);
        Drawable removeFromWalletDrawable = removeFromWalletItem.getIcon().mutate();
        removeFromWalletDrawable.setColorFilter(new LightingColorFilter(0x000000, 0xFFFFFF));
        removeFromWalletItem.setIcon(removeFromWalletDrawable);

        showHideWalletItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled below; unknown items defer to the superclass result.
        boolean result = true;

        if (item.getItemId() == R.id.action_add_to_wallet) {
            // On success the activity closes right away. On failure a dialog reports the error and
            // closes the activity when OK is pressed, so the viewer exits either way.
            Notificare.shared().getPassbookManager().addPass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    getActivity().finish();
                }

                @Override
                public void onError(NotificareError error) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(Notificare.shared().getApplicationName())
                            .setMessage(R.string.notificare_passbook_error_adding_pass)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            }).show();
                }
            });

        } else if (item.getItemId() == R.id.action_remove_from_wallet) {
            // Mirrors the add flow: the activity finishes after a removal, or after the error
            // dialog is dismissed.
            Notificare.shared().getPassbookManager().removePass(pass, new NotificareCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    getActivity().finish();
                }

                @Override
                public void onError(NotificareError error) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(Notificare.shared().getApplicationName())
                            .setMessage(R.string.notificare_passbook_error_removing_pass)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            }).show();
                }
            });

        } else if (item.getItemId() == android.R.id.home) {
            // If the back card is showing, Up flips back to the front card instead of leaving the
            // screen.
            int childCount = getChildFragmentManager().getBackStackEntryCount();
            if (childCount > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                getActivity().finish();
            }

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pass may be null here, for example while a fetch is still pending; a null entry makes
        // onCreate fall back to the intent on restore.
        outState.putParcelable("re.notifica.intent.extra.Passbook", pass);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pops only when a back card was pushed, so asking for the front view while it is already
     * shown does nothing.
     */
    @Override
    public void onFrontViewRequested() {
        // Pop the back fragment from the backstack.
        int childCount = getChildFragmentManager().getBackStackEntryCount();
        if (childCount > 0) {
            getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackViewRequested() {
        // addToBackStack lets popBackStack, the Up button and the system Back button return to the
        // front card. The four animations are, in order, enter, exit, pop-enter and pop-exit.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.notificare_slide_in_left, R.anim.notificare_slide_out_left, R.anim.notificare_slide_in_right, R.anim.notificare_slide_out_right)
                .addToBackStack(null)
                .replace(R.id.frame_container, PassbookViewerBackFragment.newInstance(pass))
                .commit();
    }

    @Override
    public void onError(Exception e) {
        // Reached from a child card, from a failed fetch, or when onCreateView has neither a pass
        // nor a serial.
        Log.e(TAG, "Error rendering the pass.", e);

        // Show an error fragment instead.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_container, PassbookViewerErrorFragment.newInstance())
                .commitAllowingStateLoss();

        // Update the state of what we can and cannot do.
        errorThrown = true;
        // Re-runs onPrepareOptionsMenu, which now sees errorThrown and hides both wallet items.
        getActivity().supportInvalidateOptionsMenu();
    }
}
