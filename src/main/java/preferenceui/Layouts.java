/*
 * Names the preferences UI layouts; dialogEditText is the dialog layout of SlnkDialogPreference.
 */
package preferenceui;

import com.welviro.slnksafe.R;

/**
 * Layouts of the preferences UI.
 */
public final class Layouts {
    public static final int about = R.layout.preferenceui_about;
    public static final int dialogEditText = R.layout.preferenceui_dialog_edit_text;
}
