/*
 * Exposes the LabeledLinearLayout styleable array and its showEnabledState index for reading that
 * view's XML attributes.
 */
package preferenceui;

import com.welviro.slnksafe.R;

/**
 * Styleable attributes of the preferences UI's views.
 */
public final class Styleables {
    public static final int[] labeledLayout = R.styleable.LabeledLinearLayout;
    public static final int labeledLayoutShowEnabledState = R.styleable.LabeledLinearLayout_showEnabledState;
}
