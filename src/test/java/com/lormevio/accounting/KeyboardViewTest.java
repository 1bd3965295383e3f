/*
 * Tests AccountRecordKeyboardView's calculator behaviour by clicking its keys by view id and
 * reading the amount EditText it writes to. Each test gets a fresh keyboard on a plain Activity
 * with the app theme. Its listener counts OK confirmations.
 */
package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.lormevio.accounting.ui.AccountRecordKeyboardView;
import com.lormevio.accounting.ui.KeyboardListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {
    private AccountRecordKeyboardView keyboard;
    private EditText field;
    /**
     * Number of onConfirm calls. It starts at zero in every test because JUnit creates a new
     * instance for each one.
     */
    private int confirmed;

    @Before
    public void attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        keyboard = new AccountRecordKeyboardView(activity);
        field = new EditText(activity);
        // The keyboard writes into this EditText, which the assertions read.
        keyboard.setAmountField(field);
        keyboard.setKeyListener(new KeyboardListener() {
            @Override
            public void onConfirm() {
                confirmed++;
            }
        });
    }

    private void press(int... keys) {
        for (int key : keys) {
            keyboard.findViewById(key).performClick();
        }
    }

    @Test
    public void sumThenOkShowsTotalAndConfirms() {
        press(R.id.account_kb_5, R.id.account_kb_plus, R.id.account_kb_3, R.id.account_kb_minus, R.id.account_kb_2,
                R.id.account_kb_OK);
        // 5 + 3 - 2 then OK shows the total with two decimals, "6.00", and the listener fires
        // exactly once.
        assertEquals("6.00", field.getText().toString());
        assertEquals(1, confirmed);
        press(R.id.account_kb_clear, R.id.account_kb_5, R.id.account_kb_minus, R.id.account_kb_5, R.id.account_kb_OK,
                R.id.account_kb_3);
        // After 5 - 5 and OK, pressing 3 starts a new amount instead of appending to the result,
        // so the field is "3".
        assertEquals("3", field.getText().toString());
    }

    @Test
    public void dotAfterZeroAndDigitAfterOperatorReplacesTotal() {
        press(R.id.account_kb_0, R.id.account_kb_dot, R.id.account_kb_0, R.id.account_kb_5);
        // A dot after a lone 0 continues the same number: 0, dot, 0, 5 gives "0.05".
        assertEquals("0.05", field.getText().toString());
        press(R.id.account_kb_plus, R.id.account_kb_plus);
        // A second operator in a row changes nothing shown.
        assertEquals("0.05", field.getText().toString());
        press(R.id.account_kb_7);
        // The first digit after an operator replaces the shown value instead of appending to it.
        assertEquals("7", field.getText().toString());
        press(R.id.account_kb_clear, R.id.account_kb_2, R.id.account_kb_plus, R.id.account_kb_0, R.id.account_kb_dot,
                R.id.account_kb_0, R.id.account_kb_5, R.id.account_kb_OK);
        // 2 + 0.05 with OK shows "2.05", so a leading 0 and dot in the second operand are kept.
        assertEquals("2.05", field.getText().toString());
        press(R.id.account_kb_clear, R.id.account_kb_5, R.id.account_kb_dot, R.id.account_kb_plus, R.id.account_kb_3,
                R.id.account_kb_OK);
        // A trailing dot is accepted as a whole number: "5." + 3 totals "8.00".
        assertEquals("8.00", field.getText().toString());
    }

    @Test
    public void tenthDigitIsNotAppendedAndClearResets() {
        for (int i = 0; i < 10; i++) {
            press(R.id.account_kb_1);
        }
        // Ten presses of 1 leave nine digits, because the tenth is not appended.
        assertEquals("111111111", field.getText().toString());
        press(R.id.account_kb_plus, R.id.account_kb_1, R.id.account_kb_OK);
        // 111111111 + 1 totals "111111112.00", with every digit kept.
        assertEquals("111111112.00", field.getText().toString());
        press(R.id.account_kb_clear, R.id.account_kb_4, R.id.account_kb_OK);
        // Clear drops the pending sum, so 4 then OK shows a plain "4" rather than a total with two
        // decimals.
        assertEquals("4", field.getText().toString());
    }
}
