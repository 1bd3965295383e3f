/*
 * Shows the gesture-lock settings: one switch turns the lock on or off, a second sets whether the
 * gesture path is shown, and a row opens LockPwdActivity to change the gesture. refreshViews reads
 * the current user's UserExtra into the switches and section visibility, and runs again on each
 * UserChangedEvent from the app event bus. Switch changes are written into UserExtra and saved
 * through DataManager's user-extra service on the worker scheduler.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import rx.functions.Action1;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.UserExtra;

public class GestureActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);
        refreshViews();
        // Each UserChangedEvent rebuilds the screen from the stored UserExtra; the subscription is
        // handed to addSubscription.
        addSubscription(JZApp.getEBus().toObservable(UserChangedEvent.class).subscribe(new Action1<UserChangedEvent>() {
            @Override
            public void call(UserChangedEvent event) {
                onUserChanged(event);
            }

            public void onUserChanged(UserChangedEvent event) {
                refreshViews();
            }
        }));
    }

    private void refreshViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Switch lockPwdSwitch = (Switch) findViewById(R.id.lock_pwd_switch);
        // The listener is detached before setChecked so setting state from stored data doesn't
        // reach onCheckedChanged and save again; it is reattached afterwards.
        lockPwdSwitch.setOnCheckedChangeListener(null);
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        // The lock counts as off when its state is 0 or no gesture is stored, so state 1 with an
        // empty gesture still shows the switch off and hides the path and change rows.
        boolean lockPwdOff = extra.getLockPwdState() == 0
                || TextUtils.isEmpty(extra.getLockPwd());
        if (lockPwdOff) {
            findViewById(R.id.show_gesture_path_container).setVisibility(View.GONE);
            findViewById(R.id.change_gesture_pwd).setVisibility(View.GONE);
        } else {
            findViewById(R.id.show_gesture_path_container).setVisibility(View.VISIBLE);
            findViewById(R.id.change_gesture_pwd).setVisibility(View.VISIBLE);
        }
        lockPwdSwitch.setChecked(!lockPwdOff);
        lockPwdSwitch.setOnCheckedChangeListener(this);
        Switch pathSwitch = (Switch) findViewById(R.id.show_gesture_path);
        pathSwitch.setOnCheckedChangeListener(null);
        pathSwitch.setChecked(extra.getLockPwdShowPath() == 1);
        pathSwitch.setOnCheckedChangeListener(this);
        // Each refresh sets this listener again, replacing the earlier one.
        findViewById(R.id.change_gesture_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LockPwdActivity.getModifyPwdIntent(GestureActivity.this));
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        switch (buttonView.getId()) {
            case R.id.lock_pwd_switch:
                // With no gesture stored the switch is forced back off and the set-gesture screen
                // opens instead of saving a state.
                if (TextUtils.isEmpty(extra.getLockPwd())) {
                    buttonView.setChecked(false);
                    startActivity(LockPwdActivity.getSetPwdIntent(this));
                } else {
                    if (!isChecked) {
                        findViewById(R.id.show_gesture_path_container).setVisibility(View.GONE);
                        findViewById(R.id.change_gesture_pwd).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.show_gesture_path_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.change_gesture_pwd).setVisibility(View.VISIBLE);
                    }
                    // Stored as 1 for on and 0 for off, the values refreshViews reads back.
                    extra.setLockPwdState(isChecked ? 1 : 0);
                    saveUserExtra(extra);
                }
                break;
            case R.id.show_gesture_path:
                // Saved regardless of the lock switch, with the same 1/0 encoding.
                extra.setLockPwdShowPath(isChecked ? 1 : 0);
                saveUserExtra(extra);
                break;
        }
    }

    private void saveUserExtra(UserExtra extra) {
        // The update runs on JZApp's worker scheduler; the screen is not changed from its result.
        DataManager.getInstance().getUserExtraService().updateUserExtra(getApplicationContext(), extra)
                .subscribeOn(JZApp.workerScheduler()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Integer status) {
                onSaved(status);
            }

            public void onSaved(Integer status) {
            }
        });
    }
}
