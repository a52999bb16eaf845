/*
 * Gathers the R.id values the preferences UI looks up under short constant names; each field
 * equals its R.id value.
 */
package preferenceui;

import com.welviro.slnksafe.R;

/**
 * View ids the preferences UI looks up.
 */
public final class Ids {
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbar_title;
    public static final int logo = R.id.logo;
    public static final int versionInfo = R.id.version_info;
    public static final int manufacturerInfo = R.id.manufacturer_info;
    public static final int modelInfo = R.id.model_info;
    public static final int osVersionInfo = R.id.os_version_info;
    public static final int linkText = R.id.link_text;
    public static final int webLink = R.id.web_link;
    public static final int pdfLink = R.id.pdf_link;
    /**
     * The EditText that SlnkDialogPreference finds when its dialog view is bound.
     */
    public static final int dialogEditText = R.id.dialog_edit_text;
}
