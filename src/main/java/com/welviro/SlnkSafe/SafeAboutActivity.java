/*
 * Changes only the title and the logo drawable of the inherited about screen.
 */
package com.welviro.SlnkSafe;

import android.os.Bundle;

import com.welviro.slnksafe.R;

import ui.AboutActivity;

/**
 * The about screen opened from the settings, with the launcher icon as logo.
 */
public class SafeAboutActivity extends AboutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after the base onCreate, so it replaces any title set there.
        setTitle(R.string.preferenceui_about_title);
    }

    @Override
    protected int getLogoResource() {
        return R.drawable.ic_launcher;
    }
}
