/*
 * Turns taps on an inflated key grid into edits of an attached amount field and a running
 * plus/minus total. Digit, dot and delete keys change the field's text, and the view also watches
 * that text, so each edit is parsed back into either the running total or the operand waiting on
 * an operator. Plus, minus and OK fold the waiting operand into the total and show it with two
 * decimals; OK then notifies the listener. Keys do nothing until setAmountField has attached a
 * field.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.text.DecimalFormat;

/**
 * Customized Keyboard UI for Account Record Activity
 */
@Deprecated
public class AccountRecordKeyboardView extends PercentRelativeLayout implements TextWatcher, View.OnClickListener {

    /**
     * Cap on characters, dot included, that the keys let the user type; longer text that reaches
     * the watcher is cut.
     */
    final int maxDigits = 9;

    /**
     * The pattern gives exactly two fraction digits, so a total of 15 shows as 15.00.
     */
    final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    private KeyboardListener keyListener;

    private EditText amountField;

    /**
     * Running total; it takes the typed value while no operator waits.
     */
    private double accumulated = 0;

    /**
     * Operand typed after an operator; the digit and dot keys read zero here as no operand typed
     * yet, so their next press replaces the shown total.
     */
    private double pendingValue = 0;

    // -1: no operator, 0: plus, 1: minus
    private int pendingOperator = -1;

    public AccountRecordKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public AccountRecordKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public AccountRecordKeyboardView(Context context) {
        super(context);
        inflateLayout(context);
    }

    /**
     * With no operator waiting, this only records the new one; otherwise it folds the operand into
     * the total first. Example: total 12, plus waiting, operand 3, then minus: the total becomes
     * 15, the field shows 15.00, the operand resets to 0 and minus waits. OK passes -1, which ends
     * the chain.
     */
    private void applyOperator(int operator) {
        if (pendingOperator == -1) {
            pendingOperator = operator;
        } else {
            if (pendingOperator == 1) {
                accumulated -= pendingValue;
            } else if (pendingOperator == 0) {
                accumulated += pendingValue;
            }
            // The total is shown without the watcher, so it is not cut to the typed length.
            amountField.removeTextChangedListener(this);
            amountField.getText().replace(0, amountField.length(), decimalFormat.format(accumulated));
            amountField.addTextChangedListener(this);
            // Reset so the next digit replaces the shown total instead of extending it; with the
            // watcher attached, the replacement would have been parsed into this field, because
            // the old operator was still set.
            pendingValue = 0;
            pendingOperator = operator;
        }
    }

    private void inflateLayout(Context context) {
        // Attached to this view, so bindKeys can find the keys by id; binding must follow
        // inflation.
        LayoutInflater.from(context).inflate(R.layout.view_account_keyboard, this, true);
        bindKeys();
    }

    private void bindKeys() {
        findViewById(R.id.account_kb_0).setOnClickListener(this);
        findViewById(R.id.account_kb_1).setOnClickListener(this);
        findViewById(R.id.account_kb_2).setOnClickListener(this);
        findViewById(R.id.account_kb_3).setOnClickListener(this);
        findViewById(R.id.account_kb_4).setOnClickListener(this);
        findViewById(R.id.account_kb_5).setOnClickListener(this);
        findViewById(R.id.account_kb_6).setOnClickListener(this);
        findViewById(R.id.account_kb_7).setOnClickListener(this);
        findViewById(R.id.account_kb_8).setOnClickListener(this);
        findViewById(R.id.account_kb_9).setOnClickListener(this);
        findViewById(R.id.account_kb_delete).setOnClickListener(this);
        findViewById(R.id.account_kb_dot).setOnClickListener(this);
        findViewById(R.id.account_kb_clear).setOnClickListener(this);
        findViewById(R.id.account_kb_plus).setOnClickListener(this);
        findViewById(R.id.account_kb_minus).setOnClickListener(this);
        findViewById(R.id.account_kb_OK).setOnClickListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Editing here calls the watcher again, so the shorter text is parsed on that nested call.
        // Ten characters are cut to eight, since the cut starts at index maxDigits - 1.
        if (editable.length() > maxDigits) {
            editable.delete(maxDigits - 1, editable.length());
        } else {
            // Empty text counts as 0, for instance after clear or after deleting the last
            // character.
            double value = editable.length() == 0 ? 0 : Double.valueOf(editable.toString());
            if (pendingOperator == -1) {
                accumulated = value;
            } else {
                pendingValue = value;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View view) {
        // Keys are ignored until setAmountField has supplied a field.
        if (amountField == null)
            return;
        switch (view.getId()) {
            case R.id.account_kb_0:
            case R.id.account_kb_1:
            case R.id.account_kb_2:
            case R.id.account_kb_3:
            case R.id.account_kb_4:
            case R.id.account_kb_5:
            case R.id.account_kb_6:
            case R.id.account_kb_7:
            case R.id.account_kb_8:
            case R.id.account_kb_9:
                Editable editable = amountField.getText();
                // A digit starts a new number when an operator waits with no operand typed,
                // replacing the shown total, and when the text holds zero, so "0" or a zero total
                // "0.00" plus 5 gives "5". A typed "0." or "0.0" is kept so "0.5" and "0.05" can be
                // typed; after an operator "0.0" is the operand only over a nonzero total, as with a
                // zero total it may be that total itself.
                String text = editable.toString();
                boolean zeroKept = text.matches("0\\.0?") && (pendingOperator == -1 || accumulated != 0 || text.endsWith("."));
                // Example: total 12 with plus waiting shows 12.00. Pressing 3 clears that text and
                // appends 3, so the operand becomes 3. Pressing 4 then appends, giving 34.
                if ((pendingOperator != -1 && pendingValue == 0 || text.length() > 0 && Double.valueOf(text) == 0) && !zeroKept) {
                    editable.replace(0, amountField.length(), "");
                }
                // Typing stops at maxDigits characters; the key press is dropped.
                if (editable.length() < maxDigits) {
                    editable.append(((TextView) view).getText().toString());
                }
                break;
            case R.id.account_kb_delete:
                editable = amountField.getText();
                int length = editable.length();
                if (length > 0) {
                    // The watcher re-parses the shorter text, so deleting every character of an
                    // operand resets it to 0.
                    editable.delete(length - 1, length);
                }
                break;
            case R.id.account_kb_dot:
                editable = amountField.getText();
                // After an operator with no operand, the dot starts a new operand as 0. rather
                // than editing the shown total.
                if (pendingOperator != -1 && pendingValue == 0) {
                    editable.replace(0, editable.length(), "0.");
                } else if (!editable.toString().contains(".") && amountField.getText().length() < maxDigits) {
                    // Empty text or a zero such as 0 becomes 0., so the field never starts with a
                    // bare dot.
                    if (editable.length() == 0 || Double.valueOf(editable.toString()) == 0) {
                        editable.replace(0, editable.length(), "0.");
                    } else
                        editable.append('.');
                }
                break;
            case R.id.account_kb_clear:
                // The operator is reset before setText, so the watcher stores the emptied text as
                // a zero total.
                accumulated = 0;
                pendingValue = 0;
                pendingOperator = -1;
                amountField.setText("");
                break;
            case R.id.account_kb_OK:
                // Folds any waiting operand into the total before the listener runs, so the
                // listener sees the final amount in the field.
                applyOperator(-1);
                if (keyListener != null)
                    keyListener.onConfirm();
                break;
            case R.id.account_kb_plus:
                applyOperator(0);
                break;
            case R.id.account_kb_minus:
                applyOperator(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Attaches the field that the keys edit; the view follows the field's text.
     */
    public void setAmountField(EditText field) {
        this.amountField = field;
        // From here on, each text change, whether typed or set by other code, updates the total or
        // the operand.
        field.addTextChangedListener(this);
    }

    public void setKeyListener(KeyboardListener listener) {
        this.keyListener = listener;
    }


}
