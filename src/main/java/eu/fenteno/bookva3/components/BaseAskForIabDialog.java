/*
 * Shows a yes/no dialog built from the ask_for_iab layout, with a "don't ask again" checkbox. Yes
 * goes to performPurchase, which either asks the hosting BaseSignSelectionActivity to purchase
 * directly or starts the sign selection action with a purchase flag. No may save the "don't ask"
 * preference to the "BookvaProps" shared preferences and then hands the hosting activity to the
 * callback set through setCallback, if one is set.
 */
package eu.fenteno.bookva3.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import eu.fenteno.bookva3.R;
import eu.fenteno.bookva3.activities.BaseSignSelectionActivity;
import eu.fenteno.bookva3.drawview.util.prop.AbstractProperties;
import eu.fenteno.bookva3.drawview.util.prop.BookvaProperties;
import eu.fenteno.mw.shapes.repo.SignRepo;

/**
 * Base of ask for iab local dialog (activity context dialog with optional callback function)
 */
public class BaseAskForIabDialog extends DialogFragment {

    /**
     * Optional; when null, the No button only saves the preference and does nothing more.
     */
    private Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View infoView = inflater.inflate(R.layout.ask_for_iab, null);
        builder.setView(infoView);

        BookvaProperties props = AbstractProperties.getPropertiesInstance(getActivity().getSharedPreferences("BookvaProps", Context.MODE_PRIVATE), SignRepo.getInstance());

        // Final so that the No listener can read the box's checked state at click time.
        final CheckBox dontaskCB = (CheckBox) infoView.findViewById(R.id.dontaskiab);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                performPurchase();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The preference is written only when the box is checked, so leaving it unchecked
                // never clears a value that was saved earlier.
                if (dontaskCB.isChecked()) {
                    props.setDontAskForIab(true);
                    props.save(getActivity().getSharedPreferences("BookvaProps", Context.MODE_PRIVATE));
                }
                // The callback runs after the optional save, whether or not the box was checked.
                if (callback != null) {
                    callback.callback(getActivity());
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * launch iab if possible
     */
    protected void performPurchase() {
        // Inside the sign selection activity, the purchase starts in place; from any other host,
        // that screen is started with extras that ask it to purchase.
        if (getActivity() instanceof BaseSignSelectionActivity) {
            ((BaseSignSelectionActivity) getActivity()).performPurchase();
        } else {
            // The module id is copied from the host's launching intent and is null when that
            // intent has no such extra.
            Intent i = new Intent("eu.fenteno.bookva3.StartSignSelectionAction");
            // TODO: replace this with constant!
            i.putExtra("selectedModuleId", getActivity().getIntent().getStringExtra("selectedModuleId"));

            // TODO: replace this with constant!
            i.putExtra("performPurchase", true);
            startActivity(i);
        }
    }

    /**
     * Set callback activity on finish dialog
     *
     * @param callback
     */
    public void setCallback(Callback callback) {
        // Replaces any earlier callback; it must be set before No is clicked to take effect.
        this.callback = callback;
    }

    public interface Callback {
        void callback(Activity activity);
    }

}
