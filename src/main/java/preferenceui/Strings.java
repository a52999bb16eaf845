/*
 * Holds the preferences UI's string resource IDs as int constants, so its code names them without
 * importing the app's R class. Each value is an ID, not text, and must be resolved through a
 * Context. A renamed resource breaks compilation here rather than at runtime.
 */
package preferenceui;

import com.welviro.slnksafe.R;

/**
 * Strings the preferences UI reads.
 */
public final class Strings {
    public static final int offlineMessage = R.string.preferenceui_offline_message;
    public static final int versionLabel = R.string.preferenceui_version_label;
    public static final int manufacturerLabel = R.string.preferenceui_manufacturer_label;
    public static final int modelLabel = R.string.preferenceui_model_label;
    public static final int osVersionLabel = R.string.preferenceui_os_version_label;
    public static final int linkHtml = R.string.preferenceui_link_html;
    public static final int webLinkText = R.string.preferenceui_web_link_text;
    public static final int webUrl = R.string.preferenceui_web_url;
    public static final int pdfLinkText = R.string.preferenceui_pdf_link_text;
    public static final int pdfUrl = R.string.preferenceui_pdf_url;
    public static final int silentTone = R.string.preferenceui_silent_tone;
}
