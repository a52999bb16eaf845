/*
 * Builds the launcher activity with the board set to an unrecognised value and expects it to
 * finish and start InvalidDeviceActivity. It then opens that screen from the started intent to
 * check its text and its close button.
 */
package com.welviro.SlnkSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviro.preferenceui.devicevalidation.InvalidDeviceActivity;
import com.welviro.slnksafe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The launcher on an unsupported board opens the invalid-device screen.
 * DeviceValidator reads the board once per sandbox; instrumentedPackages differs from the other
 * test classes, so Robolectric gives this class a sandbox of its own where DeviceValidator is fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "devicevalidation")
public class InvalidDeviceTest {

    @Test
    public void launcherOnAnUnsupportedBoardOpensTheInvalidDeviceScreen() {
        // Set before the launcher is created, so the first read of the board sees this value.
        ShadowBuild.setBoard("unknown");
        Activity launcher = Robolectric.buildActivity(SafePreferencesActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(InvalidDeviceActivity.class.getName(), started.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(InvalidDeviceActivity.class, started).setup().get();
        // The message is found as the first child of the close button's parent, so the layout must
        // keep the text ahead of the button in the same group.
        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.invalid_device_close).getParent();
        assertEquals(screen.getString(R.string.invalid_device_text), ((TextView) layout.getChildAt(0)).getText().toString());
        screen.findViewById(R.id.invalid_device_close).performClick();
        assertTrue(screen.isFinishing());
    }
}
