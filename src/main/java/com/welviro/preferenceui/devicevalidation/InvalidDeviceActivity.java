/*
 * Inflates the unsupported-device layout and wires its close view to finish, so the activity keeps
 * no state and one click closes it.
 */
package com.welviro.preferenceui.devicevalidation;

import android.app.Activity;
import android.os.Bundle;

import com.welviro.slnksafe.R;

/**
 * Tells the user that this device is not supported; its button closes it.
 */
public class InvalidDeviceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_device);
        findViewById(R.id.invalid_device_close).setOnClickListener(v -> finish());
    }
}
