/*
 * Sets up a toolbar as the action bar whenever a content view is set, for layouts that contain
 * one. The built-in title is cleared, and setTitle writes into a separate title view instead. Up
 * navigation is enabled when showsHomeButton returns true, and its tap calls onBackPressed so
 * subclass back handling applies.
 */
package ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import preferenceui.Ids;

public abstract class ToolbarActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private TextView titleView;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setHomeButtonEnabled(final boolean enabled)
    {
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
        if (toolbar != null)
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    public void initToolbar() {
        this.toolbar = findViewById(Ids.toolbar);
        // Layouts without a toolbar leave toolbar and titleView null and are otherwise unaffected.
        if (toolbar == null) {
            return;
        }

        titleView = toolbar.findViewById(Ids.toolbarTitle);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        if (showsHomeButton())
            setHomeButtonEnabled(true);
    }

    @Override public void setContentView(int layoutRes) {
        super.setContentView(layoutRes);
        initToolbar();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Before a content view with a title view is set, only the base title changes.
        if (titleView != null)
            titleView.setText(title);
    }

    @Override public void setContentView(View layoutView) {
        super.setContentView(layoutView);
        initToolbar();
    }

    protected abstract boolean showsHomeButton();


    private void onNavigationClick(final View view)
    {
        onBackPressed();
    }
}
