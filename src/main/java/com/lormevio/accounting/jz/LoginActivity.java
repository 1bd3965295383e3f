/*
 * Hosts the login, register and forgot-password fragments in one container, with two tab-like text
 * views that switch between login and register. createIntent packs the phone, forgot-lock-password
 * flag and start type, and onCreate reads the type to pick the first fragment. showFragment is the
 * single switching point: it sets tab and panel visibility, replaces the fragment, and for login
 * fills the phone field shortly afterwards. A global layout listener records the soft keyboard
 * height, which isViewAboveKeyboard compares against view positions, and scrollToPosition moves
 * the shared scroll view. Pressing back on forgot-password returns to login instead of leaving.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import rx.Observable;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.common.ActivitySetup;

import java.util.concurrent.TimeUnit;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    public static final String USER_PHONE_EXTRA = "PARAM_USER_PHONE";
    public static final String LOGIN_FRAGMENT_EXTRA = "PARAM_LOGIN_FRAGMENT";
    public static final String REGISTER_FRAGMENT_EXTRA = "PARAM_REGISTER_FRAGMENT";
    public static final String FORGET_PWD_FRAGMENT_EXTRA = "PARAM_FORGET_PWD_FRAGMENT";
    public static final String IS_FORGET_LOCK_PWD_EXTRA = "PARAM_IS_FORGET_LOCK_PWD";
    public static final String TYPE_EXTRA = "PARAM_TYPE";
    public static final String TYPE_LOGIN = "PARAM_TYPE_LOGIN";
    public static final String TYPE_REGISTER = "PARAM_TYPE_REGISTER";

    private TextView logInView;
    private TextView registerView;
    private ScrollView scrollView;

    /**
     * Last height measured while the keyboard was judged open; it stays 0 until then and is not
     * cleared when the keyboard closes.
     */
    private int keyboardHeight;

    /**
     * The type should be TYPE_LOGIN or TYPE_REGISTER. The phone is only used to prefill login when
     * forgetLockPwd is true.
     */
    public static Intent createIntent(Context context, String phone, boolean forgetLockPwd, String type) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginActivity.USER_PHONE_EXTRA, phone);
        intent.putExtra(LoginActivity.IS_FORGET_LOCK_PWD_EXTRA, forgetLockPwd);
        intent.putExtra(LoginActivity.TYPE_EXTRA, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActivitySetup.apply(this);
        initViews(getIntent());
        listenKeyboardHeight();
    }

    private void initViews(Intent intent) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        logInView = (TextView) findViewById(R.id.log_in);
        logInView.setOnClickListener(this);
        registerView = (TextView) findViewById(R.id.register);
        registerView.setOnClickListener(this);
        String type = intent.getStringExtra(TYPE_EXTRA);
        // The intent must carry a type extra, or equals is called on null. Any value other than
        // TYPE_LOGIN opens the register fragment.
        showFragment(type.equals(TYPE_LOGIN) ? LOGIN_FRAGMENT_EXTRA : REGISTER_FRAGMENT_EXTRA);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
    }

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    private void listenKeyboardHeight() {
        final View rootView = findViewById(R.id.login_root_view);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // Height hidden below the visible frame. For example, a root height of 1920 with a
                // visible frame from 0 to 1100 gives 820.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Only gaps over a third of the screen count as the keyboard, so system bars are
                // ignored: 820 > 640 stores 820.
                boolean isShow = keypadHeight > screenHeight / 3;
                if (isShow) {
                    keyboardHeight = keypadHeight;
                }
            }
        });
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        AppCompatDelegate delegate = getDelegate();
        delegate.setSupportActionBar(toolbar);
        // 给toolbar添加返回按钮
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
            // The icon is read after setDisplayHomeAsUpEnabled so the up arrow exists to be
            // tinted.
            Drawable navigationIcon = toolbar.getNavigationIcon();
            if (navigationIcon != null) {
                // SRC_IN tints the back arrow white.
                navigationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                // Set again so the toolbar shows the filtered drawable.
                toolbar.setNavigationIcon(navigationIcon);
            }
        }
    }

    public void scrollToPosition(int x, int y) {
        // Guards calls made before initViews has assigned scrollView.
        if (scrollView != null) {
            scrollView.smoothScrollTo(x, y);
        }
    }

    public boolean isForgetLockPwd() {
        // Defaults to false when the extra is absent.
        return getIntent().getBooleanExtra(IS_FORGET_LOCK_PWD_EXTRA, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.log_in:  //登录
                showFragment(LOGIN_FRAGMENT_EXTRA);
                break;
            case R.id.register:  //注册
                showFragment(REGISTER_FRAGMENT_EXTRA);
                break;
        }
    }

    public void showFragment(String flag) {
        // Forgot-password hides the login/register tabs and shows its own panel. Every other flag
        // shows the tabs instead.
        if (FORGET_PWD_FRAGMENT_EXTRA.equals(flag)) {
            findViewById(R.id.log_in_sign_in_container).setVisibility(View.GONE);
            findViewById(R.id.forget_pwd).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.log_in_sign_in_container).setVisibility(View.VISIBLE);
            findViewById(R.id.forget_pwd).setVisibility(View.GONE);
            if (LOGIN_FRAGMENT_EXTRA.equals(flag)) {
                logInView.setTextColor(ContextCompat.getColor(this, R.color.text_third));
                logInView.setBackgroundResource(R.drawable.bg_login_select);
                registerView.setBackgroundResource(R.drawable.bg_login_normal);
                registerView.setTextColor(ContextCompat.getColor(this, R.color.text_third_p));
            } else {
                logInView.setTextColor(ContextCompat.getColor(this, R.color.text_third_p));
                logInView.setBackgroundResource(R.drawable.bg_login_normal);
                registerView.setBackgroundResource(R.drawable.bg_login_select);
                registerView.setTextColor(ContextCompat.getColor(this, R.color.text_third));
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (LOGIN_FRAGMENT_EXTRA.equals(flag)) {
            transaction.replace(R.id.fragment_container, new LoginFragment(), flag);
        } else if (REGISTER_FRAGMENT_EXTRA.equals(flag)) {
            transaction.replace(R.id.fragment_container, new RegisterFragment(), flag);
        } else if (FORGET_PWD_FRAGMENT_EXTRA.equals(flag)) {
            transaction.replace(R.id.fragment_container, new ForgetPwdFragment(), flag);
        }
        // With an unknown flag nothing is replaced, and the current fragment stays.
        transaction.commit();

        if (LOGIN_FRAGMENT_EXTRA.equals(flag)) {
            // commit() runs the transaction asynchronously, so the new LoginFragment is looked up
            // by its tag after a 50 ms delay. The isVisible check skips filling if it is still not
            // shown.
            Observable.timer(50L, TimeUnit.MILLISECONDS).compose(JZApp.workerThreadChange())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(
                                    LOGIN_FRAGMENT_EXTRA);
                            if (loginFragment != null && loginFragment.isVisible()) {
                                // In the forgot-lock-password flow the phone comes from the
                                // intent. Otherwise it is the current user's mobile number.
                                loginFragment.fillPhone(isForgetLockPwd() ? getIntent().getStringExtra(
                                        USER_PHONE_EXTRA) : JZApp.getCurrentUser().getMobileNo());
                            }
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        Fragment visibleFragment = null;
        // Treats the first non-null fragment in the manager as the one on screen. Each switch uses
        // replace on the same container.
        for (Fragment f :  getSupportFragmentManager().getFragments()) {
            if (f != null) {
                visibleFragment = f;
                break;
            }
        }

        // Back from forgot-password restores the login tab and fragment. Any other fragment lets
        // the activity handle back normally.
        if (visibleFragment instanceof ForgetPwdFragment) {
            showFragment(LOGIN_FRAGMENT_EXTRA);
        } else {
            super.onBackPressed();
        }
    }

    public boolean isViewAboveKeyboard(View view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenHeight = screenSize.y;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewTop = location[1];
        // The bottom edge must sit strictly above the keyboard top. With a 1920 screen, an 820
        // keyboard and a view at top 900 with height 100, 1000 < 1100 gives true. With no keyboard
        // recorded, it compares against the full screen.
        return screenHeight - keyboardHeight > viewTop + view.getHeight();
    }

    public boolean isViewInUpperMiddle(View view) {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenHeight = screenSize.y;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewTop = location[1];
        // Both bounds are exclusive. On a 1920-pixel screen the top must fall between 641 and 959.
        return viewTop > screenHeight / 3 && viewTop < screenHeight / 2;
    }

}
