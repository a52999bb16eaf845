/*
 * Covers two UI pieces. The first is the path from the settings screen's last preference to the
 * about activity, which shows Build values and opens a web app. The second is LabeledLinearLayout,
 * whose content description is built from its XML attributes, position and enabled state.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.welviro.SlnkSafe.SafeAboutActivity;
import com.welviro.SlnkSafe.SafePreferencesActivity;
import com.welviro.slnksafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import widget.LabeledLinearLayout;

/** The about screen opened from the settings, and the labeled layout's description. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceUiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView, which fails the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutFromSettingsShowsDeviceInfoAndWebLinkOpensWebApp() {
        // The Build values are set before any activity is built, because the about screen shows
        // them.
        ShadowBuild.setBoard("apollo");
        ShadowBuild.setManufacturer("Welviro");
        ShadowBuild.setModel("R1");
        ShadowBuild.setVersionRelease("15");
        Activity settings = Robolectric.buildActivity(SafePreferencesActivity.class).setup().get();
        PreferenceScreen screen = ((PreferenceFragmentCompat) ((SafePreferencesActivity) settings)
                .getSupportFragmentManager().getFragments().get(0)).getPreferenceScreen();
        // The about entry is taken as the last preference on the screen, so adding a preference
        // after it would break this lookup.
        screen.getPreference(screen.getPreferenceCount() - 1).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(SafeAboutActivity.class.getName(), opened.getComponent().getClassName());

        // The about activity is built from the intent the settings screen started, as the system
        // would.
        Activity about = Robolectric.buildActivity(SafeAboutActivity.class, opened).setup().get();
        // Each line follows "label : value " with a trailing space. The manufacturer, model and
        // Android version come from the Build values set above.
        assertEquals("Version : 1.0 ", text(about, R.id.version_info));
        assertEquals("Manufacturer : Welviro ", text(about, R.id.manufacturer_info));
        assertEquals("Model : R1 ", text(about, R.id.model_info));
        assertEquals("Android version : 15 ", text(about, R.id.os_version_info));
        assertEquals("About", text(about, R.id.toolbar_title));

        about.findViewById(R.id.web_link).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        // The web link starts an explicit activity of another package and passes the web URL
        // string resource in the "message" extra.
        assertEquals("com.welviro.slnkappurl/.WebAppDisplay", web.getComponent().flattenToShortString());
        assertEquals(about.getString(R.string.preferenceui_web_url), web.getStringExtra("message"));
    }

    @Test
    public void labeledLayoutFromXmlDescribesIndexAndDisabledState() {
        // A code-built attribute set stands for inflation from XML, giving the content description
        // "Volume" and showEnabledState true.
        LabeledLinearLayout layout = new LabeledLinearLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.contentDescription, "Volume")
                .addAttribute(R.attr.showEnabledState, "true")
                .build());
        layout.setItemPosition(2);
        layout.setEnabled(false);
        // The description joins the label, "index" with the position, and "disabled". The last
        // part appears because showEnabledState is on and the layout is disabled: "Volume" + "
        // index 2" + " disabled".
        assertEquals("Volume index 2 disabled", layout.getContentDescription().toString());
    }
}
