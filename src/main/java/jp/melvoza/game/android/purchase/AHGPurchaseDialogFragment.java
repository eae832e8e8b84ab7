/*
 * Shows one message dialog at a time for the purchase library. newInstance stores the message and
 * error flag in the fragment arguments, and onCreateDialog reads them back to build an AlertDialog
 * with one close button. showPurchaseDialog first calls dismissPurchaseDialog to remove any
 * fragment under the same TAG, then adds the new one.
 */
package jp.melvoza.game.android.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.melvoza.game.android.purchase.res.RString;

/**
 * This class is used only in the library.
 * It shows message dialogs.
 */
public class AHGPurchaseDialogFragment extends DialogFragment {
    public static final String TAG = AHGPurchaseDialogFragment.class.getSimpleName();
    private static final String BUNDLE_KEY_DIALOG_MESSAGE = "dialog_message";
    private static final String BUNDLE_KEY_DIALOG_ERROR = "dialog_error";

    /**
     * message dialog
     *
     * @param message message to show
     * @param isError true to show the error title
     * @return instance
     */
    public static AHGPurchaseDialogFragment newInstance(String message, boolean isError) {
        // Kept in the arguments Bundle rather than in fields because the framework restores
        // arguments when it recreates the fragment, for example after rotation.
        AHGPurchaseDialogFragment instance = new AHGPurchaseDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_DIALOG_MESSAGE, message);
        args.putBoolean(BUNDLE_KEY_DIALOG_ERROR, isError);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @SuppressLint("NewApi")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String message = bundle.getString(BUNDLE_KEY_DIALOG_MESSAGE);
        boolean isError = bundle.getBoolean(BUNDLE_KEY_DIALOG_ERROR, false);
        AlertDialog.Builder builder = null;
        // The two-argument Builder that takes a theme needs Honeycomb, hence the version check and
        // the NewApi suppression.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity());
        } else {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        }
        // Non-error dialogs get an empty title; the button listener does nothing because
        // AlertDialog buttons dismiss the dialog themselves.
        builder.setTitle(isError ? RString.dialogTitleError() : "").setMessage(message)
                .setPositiveButton(RString.purchaseDialogCloseButton(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return builder.create();
    }

    /**
     * Display dialog
     * A dialog already shown is dismissed first.
     *
     * @param fm
     * @param message
     * @param isError
     * @return the shown dialog
     */
    public static AHGPurchaseDialogFragment showPurchaseDialog(FragmentManager fm, String message, boolean isError) {
        // Removing first keeps at most one fragment under TAG, so the next dismissPurchaseDialog
        // finds the one shown here.
        dismissPurchaseDialog(fm);
        AHGPurchaseDialogFragment instance = newInstance(message, isError);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(instance, TAG);
        // commitAllowingStateLoss lets this run after the activity has saved its state, at the
        // cost that the change can be lost if the activity is restored.
        ft.commitAllowingStateLoss();
        return instance;
    }

    /**
     * dismiss dialog
     *
     * @param fm
     */
    public static void dismissPurchaseDialog(FragmentManager fm) {

        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentByTag(TAG);
        if (f != null) {
            ft.remove(f);
        }
        // Committed even when no fragment was found; the transaction is then empty.
        ft.commitAllowingStateLoss();
    }
}
