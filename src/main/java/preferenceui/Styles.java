/*
 * Exposes the preferences theme's style resource ID to preferences UI code.
 */
package preferenceui;

import com.welviro.slnksafe.R;

/**
 * Themes of the preferences UI.
 */
public final class Styles {
    public static final int preferencesTheme = R.style.PreferencesTheme;
}
