/*
 * The base screen that the app's activities extend. It wires the toolbar's back arrow to the back
 * action and keeps Rx subscriptions so that they end with the screen. It also offers a toast, a
 * reusable loading dialog, a network check and keyboard show/hide. onDestroy ends the
 * subscriptions and closes the dialog before the activity goes.
 */
package com.lormevio.accounting.jz;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lormevio.accounting.R;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class BaseActivity extends AppCompatActivity {
    /**
     * Every subscription added here is unsubscribed in onDestroy, so a late result does not reach
     * a destroyed screen. After that point, anything added is unsubscribed at once.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Made on the first showLoading call and reused afterwards; null until then.
     */
    private ProgressDialog loadingDialog;

    /**
     * Whether the toolbar shows the back arrow.
     */
    protected boolean isNavigationEnabled() {
        return true;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // A subclass that returns false from isNavigationEnabled keeps its toolbar without the
            // arrow. The check is made each time a toolbar is set.
            ab.setDisplayHomeAsUpEnabled(isNavigationEnabled());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like the back key, so it returns to the previous screen rather than
        // to a declared parent.
        onBackPressed();
        return true;
    }

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.loading));
        }
        // Calling show on a dialog that is already open leaves it open, so any number of
        // showLoading calls needs only one hideLoading.
        loadingDialog.show();
    }

    public void hideLoading() {
        // Does nothing when the dialog was never made or is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * True with a connected network; otherwise says so and answers false.
     */
    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        showToast(getString(R.string.network_error));
        return false;
    }

    public void setKeyboardVisible(boolean visible) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // Without a focused view there is no target or window token, so nothing happens.
        if (focus == null) {
            return;
        }
        if (visible) {
            imm.showSoftInput(focus, 0);
        } else {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        // Closing the dialog here stops it from outliving its window.
        hideLoading();
        super.onDestroy();
    }
}
