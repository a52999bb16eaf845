/*
 * Builds its accessibility content description from a base text plus, when set, an item position
 * and the enabled state. Every change to the description, the enabled state or the position
 * rebuilds the text from the stored base.
 */
package widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import preferenceui.Styleables;

public class LabeledLinearLayout extends LinearLayout {

    private CharSequence baseDescription;
    /**
     * -1 means no position, which leaves the index part out.
     */
    private int itemIndex = -1;
    private boolean showEnabledState;
    private boolean useFormatting = true;

    public LabeledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        // Re-applies the XML description so that it is formatted as well.
        baseDescription = getContentDescription();
        setContentDescription(baseDescription);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttributes =
                    context.obtainStyledAttributes(attrs, Styleables.labeledLayout);
            // Off unless the layout attribute turns it on.
            showEnabledState =
                    styledAttributes.getBoolean(Styleables.labeledLayoutShowEnabledState, false);
            styledAttributes.recycle();
        }
    }

    private String getFormattedContentDescription() {
        String contentDesc = baseDescription.toString();
        if (useFormatting) {
            if (itemIndex != -1) {
                contentDesc = contentDesc + " index " + itemIndex;
            }
            if (showEnabledState) {
                // Example: base "Volume", position 2 and an enabled view with showEnabledState
                // give "Volume index 2 enabled".
                contentDesc = contentDesc.trim() + " " + (isEnabled() ? "enabled" : "disabled");
            }
        }
        return contentDesc;
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // A null description is ignored, keeping the previous base.
        if (contentDescription != null) {
            baseDescription = contentDescription;
            super.setContentDescription(getFormattedContentDescription());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setContentDescription(baseDescription);
    }

    public void setItemPosition(int position) {
        itemIndex = position;
        setContentDescription(baseDescription);
    }
}
