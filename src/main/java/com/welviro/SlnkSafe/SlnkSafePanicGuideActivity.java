/*
 * Shows the text passed in the intent extra and closes on its button, with no other state.
 */
package com.welviro.SlnkSafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.welviro.slnksafe.R;

/**
 * Shows how the panic button works (the help text in android.intent.extra.TEXT); its button
 * closes it.
 */
public class SlnkSafePanicGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After inflating, the guide text is set from the extra; a missing extra gives null, which
        // the TextView shows as empty text.
        setContentView(R.layout.activity_panic_guide);
        ((TextView) findViewById(R.id.panic_guide_text)).setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        findViewById(R.id.panic_guide_close).setOnClickListener(v -> finish());
    }
}
