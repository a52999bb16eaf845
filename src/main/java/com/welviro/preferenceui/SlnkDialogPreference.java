/*
 * Keeps a string setting in text and, through setText, keeps the field, the persisted value and
 * the summary in step. The dialog layout's EditText is looked up and filled when the dialog view
 * is bound. A positive click reads it back, offers the new value to the change listener and stores
 * it only if the listener accepts it. The initial value is the persisted string, or the XML
 * default when nothing is persisted.
 */
package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;

import preferenceui.Ids;
import preferenceui.Layouts;

/**
 * A text setting edited in a dialog (ui.PreferenceDialogFragment forwards the dialog's events
 * here): the dialog's EditText shows the value, OK stores it and shows it as the summary.
 */
public class SlnkDialogPreference extends DialogPreference {

    /**
     * Empty until onSetInitialValue runs; onBindDialogView copies it into the EditText.
     */
    private String text = "";

    /**
     * Set only in onBindDialogView, so onPositiveClick relies on the dialog view having been bound
     * first.
     */
    private EditText editText;

    public SlnkDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(Layouts.dialogEditText);
    }

    public void setText(String text) {
        this.text = text;
        // When the preference is not persistent, persistString stores nothing, and only the field
        // and the summary change.
        persistString(text);
        setSummary(text);
    }

    /**
     * Nothing happens at creation, show, close or a negative click; only binding and a positive
     * click touch the value.
     */
    public void onDialogCreated(Dialog dialog) {
    }

    public void onDialogShown(DialogInterface dialog) {
    }

    public void onBindDialogView(View view) {
        editText = view.findViewById(Ids.dialogEditText);
        editText.setText(text);
    }

    public void onDialogClosed(boolean positiveResult) {
    }

    public void onPositiveClick(DialogInterface dialog, int which) {
        final String value = editText.getText().toString();
        // A listener that returns false vetoes the edit, and the field, store and summary keep the
        // old text.
        if (callChangeListener(value)) {
            setText(value);
        }
    }

    public void onNegativeClick(DialogInterface dialog, int which) {
    }

    public AlertDialog.Builder prepareDialogBuilder(AlertDialog.Builder builder) {
        return builder;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default as a string, or null when the attribute is absent.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A null default becomes "", so when nothing is stored getPersistedString returns "" and
        // setText gets no null from this path.
        setText(getPersistedString(defaultValue == null ? "" : (String) defaultValue));
    }
}
