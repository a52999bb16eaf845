/*
 * Adds nothing to AlertDialog: the constructor only passes the context on, with the default theme.
 */
package com.welviro.preferenceui.views;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The alert dialog the preferences UI prompts the user with, e.g. a permission rationale.
 */
public class PromptDialog extends AlertDialog {

    public PromptDialog(Context context) {
        super(context);
    }
}
