package eu.fenteno.bookva3.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import eu.fenteno.bookva3.R;

/**
 * Redirect to Iab options dialog (in case of game options dialog)
 */
public class RedirectToIabInOptionsDialog extends DialogFragment {

    /**
     * Information-only dialog; the button just closes it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Null parent because the dialog hosts the inflated layout.
        View infoView = inflater.inflate(R.layout.redirect_iab_options, null);
        builder.setView(infoView);

        builder.setPositiveButton(R.string.yes, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
