/*
 * Shows a preference's dialog and, when the preference is a SlnkDialogPreference, forwards each
 * step to it: builder setup, dialog creation and showing, view binding and closing. The base class
 * calls onPrepareDialogBuilder from inside super.onCreateDialog, so preparedBuilder is already set
 * when onCreateDialog checks it right after.
 */
package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

import java.lang.invoke.MethodHandles;

public class PreferenceDialogFragment extends PreferenceDialogFragmentCompat
{

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Set only when the preference returned a builder other than the one it was given; null means
     * the base dialog is kept.
     */
    private AlertDialog.Builder preparedBuilder;

    public static PreferenceDialogFragment newInstance(final String key)
    {
        final PreferenceDialogFragment fragment = new PreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        // The base class finds the preference under this argument through the target fragment, so
        // newInstance is the way to build this fragment.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (preparedBuilder != null)
        {
            // The dialog super built from the original builder is dropped in favour of the one
            // from the replacement.
            dialog = preparedBuilder.create();
        }
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        // Invoke callback if applicable
        if (getPreference() instanceof SlnkDialogPreference)
        {
            final SlnkDialogPreference preference = (SlnkDialogPreference) getPreference();
            preference.onDialogCreated(dialog);
            // The listener is set on the final dialog, whichever builder produced it.
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    preference.onDialogShown(dialog);
                }
            });
        }

        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Invoke callback if applicable
        if (getPreference() instanceof SlnkDialogPreference)
        {
            ((SlnkDialogPreference) getPreference()).onBindDialogView(view);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        // Invoke callback if applicable
        if (getPreference() instanceof SlnkDialogPreference)
        {
            ((SlnkDialogPreference) getPreference()).onDialogClosed(positiveResult);
        }

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getPreference() instanceof SlnkDialogPreference)
        {
            final SlnkDialogPreference preference = (SlnkDialogPreference) getPreference();
            // OK and Cancel are set before prepareDialogBuilder, so the preference can override
            // them. It may even return a different builder, and the dialog is then built from it.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    preference.onPositiveClick(dialog, which);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    preference.onNegativeClick(dialog, which);
                }
            });

            final AlertDialog.Builder prepared = preference.prepareDialogBuilder(builder);
            // Example: if prepareDialogBuilder returns its argument, this stays null and super's
            // dialog is used.
            preparedBuilder = prepared == builder ? null : prepared;
        }

        super.onPrepareDialogBuilder(builder);
    }

}
