/*
 * A focus listener that copies the field's focus onto a surrounding view's selected state, so that
 * a selector background can highlight the frame.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.view.View;

/**
 * Marks the code field's frame as selected while the field has focus.
 */
class FocusChangeListener implements View.OnFocusChangeListener {
    private final View layout;

    FocusChangeListener(Context context, View layout) {
        this.layout = layout;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Both gaining and losing focus update the frame, so it does not stay selected after focus
        // leaves.
        layout.setSelected(hasFocus);
    }
}
