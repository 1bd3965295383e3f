/*
 * Records a gesture on a grid of dots and stores it in the current user's UserExtra. onTouch
 * collects the dots under the finger into a digit string. On release, onGesture steps through a
 * small state machine: it checks the old gesture when one is being changed, then takes a first
 * drawing, then a matching second one. save hashes the match with md5, turns the lock on and
 * writes the row on a worker thread. Back on the main thread, it posts UserChangedEvent and
 * closes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.utils.CommonUtils;

import rx.functions.Action1;

/**
 * Sets or changes the gesture: the order in which the finger touches the nine numbered dots, at least four.
 * A new gesture is drawn twice; a change first asks for the current one.
 */
public class LockPwdActivity extends BaseActivity implements View.OnTouchListener {
    /**
     * Present, and true, only in the intent from getModifyPwdIntent.
     */
    private static final String EXTRA_MODIFY = "PARAM_MODIFY";

    private ViewGroup grid;
    private TextView hintView;
    private UserExtra extra;
    /**
     * True while the old gesture still has to be matched. It starts true only when changing a
     * stored gesture, so a change with nothing stored goes straight to drawing a new one.
     */
    private boolean verifying;
    /**
     * The first of the two new drawings; null before it is drawn and again after a mismatch.
     */
    private String firstGesture;
    /**
     * The dots touched so far in the current stroke, as 1-based digits in touch order; cleared
     * every time the finger lifts.
     */
    private final StringBuilder gesture = new StringBuilder();

    public static Intent getSetPwdIntent(Context context) {
        return new Intent(context, LockPwdActivity.class);
    }

    public static Intent getModifyPwdIntent(Context context) {
        return getSetPwdIntent(context).putExtra(EXTRA_MODIFY, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);
        extra = JZApp.getCurrentUser().getUserExtra();
        verifying = getIntent().getBooleanExtra(EXTRA_MODIFY, false) && !TextUtils.isEmpty(extra.getLockPwd());
        hintView = (TextView) findViewById(R.id.lock_hint);
        hintView.setText(verifying ? R.string.lock_draw_old : R.string.lock_draw_new);
        grid = (ViewGroup) findViewById(R.id.lock_grid);
        grid.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event, whatever its action, tests each dot against the touch point. getHitRect
        // gives a child's bounds in its parent, which matches the event's coordinates because the
        // listener is on the grid.
        Rect rect = new Rect();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View dot = grid.getChildAt(i);
            dot.getHitRect(rect);
            // Dot i is the digit i+1, and a dot already in the string is skipped. Passing dots 1,
            // 5, 9 and then 5 again gives "159".
            String number = String.valueOf(i + 1);
            if (rect.contains((int) event.getX(), (int) event.getY()) && gesture.indexOf(number) < 0) {
                gesture.append(number);
                // The dot lights only when the user has chosen to show the path; it is counted
                // either way.
                dot.setSelected(extra.getLockPwdShowPath() == 1);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onGesture(gesture.toString());
            // Cleared after onGesture, so the next stroke starts empty whatever the result was.
            gesture.setLength(0);
            for (int i = 0; i < grid.getChildCount(); i++) {
                grid.getChildAt(i).setSelected(false);
            }
        }
        return true;
    }

    private void onGesture(String drawn) {
        // Three dots or fewer are refused without a change of state: a kept first drawing stays
        // kept and verifying stays on.
        if (drawn.length() < 4) {
            hintView.setText(R.string.lock_too_short);
        } else if (verifying) {
            // Compares the lowercase md5 hex of the drawing with the stored hash. A match ends
            // verifying and asks for the new gesture; a miss keeps verifying on for another try.
            verifying = !CommonUtils.md5(drawn, false).equals(extra.getLockPwd());
            hintView.setText(verifying ? R.string.lock_wrong : R.string.lock_draw_new);
        } else if (firstGesture == null) {
            firstGesture = drawn;
            hintView.setText(R.string.lock_draw_again);
        } else if (firstGesture.equals(drawn)) {
            save(drawn);
        } else {
            // A second drawing that differs drops the first, so the user starts over with two new
            // drawings.
            firstGesture = null;
            hintView.setText(R.string.lock_mismatch);
        }
    }

    private void save(String drawn) {
        // Only the hash is stored, made by the same lowercase md5 call that onGesture compares
        // against.
        extra.setLockPwd(CommonUtils.md5(drawn, false));
        extra.setLockPwdState(1);
        // The settings object is the current user's own, so it is already updated in memory. The
        // write runs on the io scheduler and the callback on the main thread. If the screen is
        // destroyed first, the subscription ends and no event is posted.
        addSubscription(DataManager.getInstance().getUserExtraService().updateUserExtra(getApplicationContext(), extra)
                .compose(JZApp.<Integer>workerThreadChange()).subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer rows) {
                        JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
                        finish();
                    }
                }));
    }
}
