package eu.fenteno.bookva3.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import eu.fenteno.bookva3.R;

/**
 * "Fresh opened char" dialog
 */
public class FreshOpenedCharDialog extends DialogFragment {

    /**
     * May be null, in which case the positive button only dismisses.
     */
    private DialogInterface.OnClickListener onClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View infoView = inflater.inflate(R.layout.fresh_opened_char, null);
        builder.setView(infoView);

        // The listener must be set before the dialog is created; setting it later has no effect on
        // an already built dialog.
        builder.setPositiveButton(R.string.yes, onClickListener);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Set on click listener
     *
     * @param onClickListener
     */
    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

}
