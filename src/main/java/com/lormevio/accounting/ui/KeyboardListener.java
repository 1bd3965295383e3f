/*
 * A one-method callback for a keyboard's OK key, implemented by whoever owns the input field.
 */
package com.lormevio.accounting.ui;

public interface KeyboardListener {
    /**
     * Called on OK, once the field shows the final total.
     */
    void onConfirm();
}
