package eu.fenteno.bookva3.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import eu.fenteno.bookva3.R;

/**
 * Closed sign info dialog
 */
public class ClosedSignInfoDialog extends DialogFragment {

    /**
     * Information-only dialog with a single button; a null listener just dismisses it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Null parent because the dialog, not a view hierarchy, hosts the layout.
        View infoView = inflater.inflate(R.layout.closed_sign_info, null);
        builder.setView(infoView);

        builder.setPositiveButton(R.string.yes, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
