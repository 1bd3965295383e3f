/*
 * Tests the gesture lock through GestureActivity and LockPwdActivity: turning it on, turning it
 * off and changing it. A gesture is stored on the current user's UserExtra as the md5 of its
 * dot-number string. The tests read and write that record through DataManager's user service with
 * blocking calls. Drawing is simulated by dispatching MotionEvents at the centres of the grid's
 * dots.
 */
package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.GestureActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GestureTest extends AppTestBase {

    /**
     * Reloads the current user from storage, so assertions see what was saved rather than the
     * in-memory user object.
     */
    private static UserExtra stored() {
        User user = JZApp.getCurrentUser();
        return DataManager.getInstance().getUserService().getUser(RuntimeEnvironment.getApplication(), user.getUserId())
                .toBlocking().single().getUserExtra();
    }

    /**
     * Turns the lock on with the given gesture and saves it before any screen opens, hashed with
     * md5(..., false) as the assertions below expect.
     */
    private static void storeGesture(String gesture) {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        extra.setLockPwd(CommonUtils.md5(gesture, false));
        extra.setLockPwdState(1);
        DataManager.getInstance().getUserService().updateUser(RuntimeEnvironment.getApplication(), JZApp.getCurrentUser())
                .toBlocking().single();
    }

    /** Drags a finger over the numbered dots in the given order. */
    private static void draw(LockPwdActivity activity, String dots) {
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.lock_grid);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length(); i++) {
            // Dots are numbered from 1 in child order: '1' is child 0 and '5' is child 4.
            View dot = grid.getChildAt(dots.charAt(i) - '1');
            // The first dot presses down and later dots drag; the up at the last dot ends the
            // gesture. "1235" sends DOWN, MOVE, MOVE, MOVE, then UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // getLeft and getTop are relative to the grid, and the events go to the grid, so these
            // centres are in the grid's own coordinates.
            float x = dot.getLeft() + dot.getWidth() / 2f;
            float y = dot.getTop() + dot.getHeight() / 2f;
            // All events share one timestamp and are handed straight to the grid.
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            if (i == dots.length() - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static LockPwdActivity openLock(Intent intent) {
        return Robolectric.buildActivity(LockPwdActivity.class, intent).setup().get();
    }

    @Test
    public void lockOnWithoutGestureSetsOneThenShowsLockOn() throws Exception {
        GestureActivity activity = Robolectric.buildActivity(GestureActivity.class).setup().get();
        CompoundButton lock = (CompoundButton) activity.findViewById(R.id.lock_pwd_switch);
        lock.performClick();
        // With no gesture stored, the click leaves the switch off and starts LockPwdActivity to
        // set one instead.
        assertFalse(lock.isChecked());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockPwdActivity.class.getName(), next.getComponent().getClassName());

        LockPwdActivity lockPwd = openLock(next);
        // The same pattern is drawn twice, as entry and confirmation, before the screen is
        // expected to finish and save it.
        draw(lockPwd, "1235");
        draw(lockPwd, "1235");
        waitUntil(lockPwd::isFinishing);
        assertEquals(CommonUtils.md5("1235", false), stored().getLockPwd());
        // The original GestureActivity is still open, and after the gesture is saved its switch
        // turns on and the gesture options become visible.
        assertTrue(lock.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_gesture_path_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_gesture_pwd).getVisibility());
    }

    @Test
    public void lockOffIsSavedAndStaysOff() throws Exception {
        storeGesture("1235");
        GestureActivity activity = Robolectric.buildActivity(GestureActivity.class).setup().get();
        CompoundButton lock = (CompoundButton) activity.findViewById(R.id.lock_pwd_switch);
        assertTrue(lock.isChecked());
        lock.performClick();
        // Storage is polled, since the save is not assumed to have finished when the click
        // returns.
        waitUntil(() -> stored().getLockPwdState() == 0);
        assertEquals(View.GONE, activity.findViewById(R.id.change_gesture_pwd).getVisibility());

        // A new instance reads the saved state, so an unchecked switch shows that the off state
        // persisted.
        GestureActivity again = Robolectric.buildActivity(GestureActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.lock_pwd_switch)).isChecked());
    }

    @Test
    public void changeWithWrongCurrentGestureKeepsOldOne() throws Exception {
        storeGesture("1235");
        GestureActivity activity = Robolectric.buildActivity(GestureActivity.class).setup().get();
        activity.findViewById(R.id.change_gesture_pwd).performClick();
        LockPwdActivity lockPwd = openLock(shadowOf(activity).getNextStartedActivity());
        // A wrong current gesture must first show the lock_wrong hint.
        draw(lockPwd, "9876");
        assertEquals(lockPwd.getString(R.string.lock_wrong),
                ((TextView) lockPwd.findViewById(R.id.lock_hint)).getText().toString());
        // Drawing a new pattern twice after the wrong one must neither finish the screen nor
        // replace the stored hash.
        draw(lockPwd, "1478");
        draw(lockPwd, "1478");
        waitUntil(() -> true);
        assertFalse(lockPwd.isFinishing());
        assertEquals(CommonUtils.md5("1235", false), stored().getLockPwd());
    }
}
