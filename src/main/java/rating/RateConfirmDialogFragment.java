/*
 * Shows a one-button dialog asking the user to rate the app; pressing OK opens the app's store
 * listing. onCreateDialog builds a plain TextView message and an AlertDialog, then registers a
 * show listener that colors the positive button, because AlertDialog only returns its buttons once
 * the dialog has been shown.
 */
package rating;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caltefen.fitpix.R;

public class RateConfirmDialogFragment extends DialogFragment {

    private void onConfirmClicked(DialogInterface dialogInterface, int i){
        openStore();
    }

    /**
     * Runs from the show listener, when getButton can return the positive button, and tints it
     * with the accent color.
     */
    private void onDialogShown(AlertDialog dialog, DialogInterface dialogInterface){
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                androidx.core.content.ContextCompat.getColor(getActivity(), R.color.accent)
        );
    }

    private void openStore(){ // opens google play
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String link = "market://details?id=" + getActivity().getPackageName();
        intent.setData(Uri.parse(link));
        // Without an app handling the market scheme startActivity throws; the catch swallows it so
        // tapping OK simply closes the dialog.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on this device can open the store link
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView message = new TextView(getActivity());
        // API 23 added the context-free setTextAppearance and Context.getColor; older devices take
        // the legacy overloads.
        if(Build.VERSION.SDK_INT >= 23)
            message.setTextAppearance(android.R.style.TextAppearance_Medium);
        else
            message.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
        if(Build.VERSION.SDK_INT >= 23)
            message.setTextColor(getActivity().getColor(android.R.color.black));
        else
            message.setTextColor(getActivity().getResources().getColor(android.R.color.black));
        message.setText(R.string.confirm_rate_dialog_massege);
        // setPadding takes pixels, so the 15-pixel inset looks smaller on dense screens.
        message.setPadding(15, 15, 15, 15);
        builder.setView(message);

        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onConfirmClicked(dialogInterface, i));

        final AlertDialog dialog = builder.create(); // get dialog to instance for listen events on showed
        // set  callback on dialog show to styling
        dialog.setOnShowListener((dialogInterface) -> onDialogShown(dialog, dialogInterface));

        return dialog;
    }
}
