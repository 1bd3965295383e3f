/*
 * Tests LoginActivity's login, tabs and forgot-password navigation against the in-process backend.
 * It also holds static helpers that ForgetPwdTest and RegisterTest import. Screens are started
 * through launch, which runs the activity's setup on an RxJava test clock and then advances that
 * clock. The visible fragment is looked up in fragment_container. Outcomes are read from toasts,
 * started intents, default shared preferences and the user store.
 */
package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.ForgetPwdFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.LoginFragment;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.RegisterFragment;
import com.lormevio.accounting.manager.DataManager;
import com.youyu.yysharelib.ShareHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

public class LoginTest extends AppTestBase {
    /**
     * Phone number shared by the login, register and forgot-password tests.
     */
    static final String PHONE = "13800000001";

    static LoginActivity open(String type) throws Exception {
        // Launches with an empty phone and a false flag, so callers differ only in the tab type.
        return launch(LoginActivity.createIntent(RuntimeEnvironment.getApplication(), "", false, type));
    }

    /** Starts the screen on a test clock, so that its 50 ms phone fill runs once it is showing, however slow the start. */
    static LoginActivity launch(Intent intent) throws Exception {
        TestScheduler clock = new TestScheduler();
        // Computation-scheduler work created during setup is bound to this clock, so it waits for
        // advanceTimeBy instead of firing while setup is still running.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        LoginActivity activity;
        try {
            activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        } finally {
            // Reset in finally, so later Rx code gets the real computation scheduler even if setup
            // throws.
            RxJavaHooks.setOnComputationScheduler(null);
        }
        // Advancing exactly 50 ms fires the delayed phone fill once the activity is already
        // showing; the looper wait then runs whatever that posted to the main thread.
        clock.advanceTimeBy(50, TimeUnit.MILLISECONDS);
        waitUntil(() -> true);
        return activity;
    }

    static Fragment shown(LoginActivity activity) {
        // Null while no fragment is in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String pref(String key) {
        // A missing key reads as the empty string, so callers can assert on isEmpty.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    static Callable<Boolean> started(final Activity activity, final Class<?> next) {
        return () -> {
            // Consumes started intents in order until one targets the class. Skipped intents are
            // gone, so a later check only sees intents started after this one.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
                // Intents without a component are passed over rather than dereferenced.
                if (i.getComponent() != null && next.getName().equals(i.getComponent().getClassName())) {
                    return true;
                }
            }
            return false;
        };
    }

    static void login(LoginActivity activity, String phone, String pwd) {
        View root = shown(activity).getView();
        ((EditText) root.findViewById(R.id.login_phone)).setText(phone);
        type((EditText) root.findViewById(R.id.login_pwd), pwd);
        root.findViewById(R.id.login_submit).performClick();
    }

    @Test
    public void tabsForgotPasswordAndBack() throws Exception {
        LoginActivity register = open(LoginActivity.TYPE_REGISTER);
        assertTrue(shown(register) instanceof RegisterFragment);

        // The current user's phone is set first, and the wait below checks that the login tab
        // fills it in.
        JZApp.getCurrentUser().setMobileNo(PHONE);
        LoginActivity activity = open(LoginActivity.TYPE_LOGIN);
        assertTrue(shown(activity) instanceof LoginFragment);
        TextView loginTab = (TextView) activity.findViewById(R.id.log_in);
        // Opened on the login tab, the login tab's text has the text_third color.
        assertEquals(activity.getResources().getColor(R.color.text_third), loginTab.getCurrentTextColor());
        waitUntil(() -> PHONE.equals(((EditText) shown(activity).getView().findViewById(R.id.login_phone)).getText().toString()));

        shown(activity).getView().findViewById(R.id.forget_pwd).performClick();
        waitUntil(() -> shown(activity) instanceof ForgetPwdFragment);
        // On the forgot-password page the tab row is hidden, while the forget_pwd id still
        // resolves to a visible view in the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.log_in_sign_in_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forget_pwd).getVisibility());

        // Back returns to the login fragment rather than finishing the activity.
        activity.onBackPressed();
        waitUntil(() -> shown(activity) instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.log_in_sign_in_container).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mobileLoginSavesSessionAndOpensMain() throws Exception {
        server.register("u-1", PHONE, "secret1");
        LoginActivity activity = open(LoginActivity.TYPE_LOGIN);
        View root = shown(activity).getView();
        EditText pwd = (EditText) root.findViewById(R.id.login_pwd);
        // Paste-and-cut, typing with a Backspace, then paste-and-cut again, so the entered
        // password ends as "secret1".
        pasteThenCut(pwd, "xy", 2);
        type(pwd, "sz\becret1");
        pasteThenCut(pwd, "xy", 2);
        // While masked, the field's own text is seven asterisks; clicking hide_pwd brings back the
        // real "secret1".
        assertEquals("*******", ((EditText) root.findViewById(R.id.login_pwd)).getText().toString());
        root.findViewById(R.id.hide_pwd).performClick();
        assertEquals("secret1", ((EditText) root.findViewById(R.id.login_pwd)).getText().toString());
        type((EditText) root.findViewById(R.id.login_phone), PHONE);
        root.findViewById(R.id.login_submit).performClick();

        waitUntil(started(activity, MainActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals("u-1", JZApp.getCurrentUser().getUserId());
        // The session is persisted in default preferences: user id, last login type, last login
        // name and a non-empty access token.
        assertEquals("u-1", pref("userId"));
        assertEquals("mobile", pref("SP_LAST_LOGIN_TYPE"));
        assertEquals(PHONE, pref("SP_LAST_LOGIN_NAME"));
        assertFalse(pref("accessToken").isEmpty());
        User stored = DataManager.getInstance().getUserService().getUser(activity, "u-1").toBlocking().single();
        assertEquals(PHONE, stored.getMobileNo());

        // Running the application's onCreate again reloads the current user, which must come back
        // with the stored phone.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(PHONE, JZApp.getCurrentUser().getMobileNo());
    }

    @Test
    public void loginAfterForgottenGestureClearsTheLock() throws Exception {
        User user = JZApp.getCurrentUser();
        // A gesture lock is stored before the login, and a successful login through this intent
        // must then turn the lock off and clear the stored hash.
        user.getUserExtra().setLockPwd("md5-of-gesture");
        user.getUserExtra().setLockPwdState(1);
        DataManager.getInstance().getUserService().updateUser(RuntimeEnvironment.getApplication(), user).toBlocking().single();
        server.register(user.getUserId(), PHONE, "secret1");
        // launch rather than open, because this intent carries the phone and the true flag.
        LoginActivity activity = launch(LoginActivity.createIntent(
                RuntimeEnvironment.getApplication(), PHONE, true, LoginActivity.TYPE_LOGIN));
        waitUntil(() -> PHONE.equals(((EditText) shown(activity).getView().findViewById(R.id.login_phone)).getText().toString()));
        type((EditText) shown(activity).getView().findViewById(R.id.login_pwd), "secret1");
        shown(activity).getView().findViewById(R.id.login_submit).performClick();
        waitUntil(started(activity, MainActivity.class));
        User stored = DataManager.getInstance().getUserService().getUser(activity, user.getUserId()).toBlocking().single();
        assertEquals(0, stored.getUserExtra().getLockPwdState());
        assertEquals(null, stored.getUserExtra().getLockPwd());
    }

    @Test
    public void wrongPasswordShowsServerDesc() throws Exception {
        server.register("u-1", PHONE, "secret1");
        LoginActivity activity = open(LoginActivity.TYPE_LOGIN);
        login(activity, PHONE, "secret2");
        // Waited for, since the answer only arrives through the network callback on the main
        // looper.
        waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shortPasswordIsRefusedWithoutRequest() throws Exception {
        server.register("u-1", PHONE, "secret1");
        LoginActivity activity = open(LoginActivity.TYPE_LOGIN);
        // Five characters are refused before any request, with the reg_pwd_error toast.
        login(activity, PHONE, "12345");
        assertEquals(activity.getString(R.string.reg_pwd_error), ShadowToast.getTextOfLatestToast());
        // Waits long enough for a request to have answered, then checks that no second toast
        // appeared, so the refusal made no round trip.
        Thread.sleep(200);
        waitUntil(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void qqLoginThroughSignInLibrary() throws Exception {
        LoginActivity activity = open(LoginActivity.TYPE_LOGIN);
        shown(activity).getView().findViewById(R.id.login_qq).performClick();
        // The QQ button starts the sign-in library's authorize action for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareHelper.ACTION_AUTHORIZE, request.getAction());

        // Returning an OK result with token, unionId and realName must log in, record the login
        // type as qq, set the real name and store the user.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("token", "t-1").putExtra("unionId", "qq-union-1").putExtra("realName", "小明"));
        waitUntil(started(activity, MainActivity.class));
        assertEquals("qq", pref("SP_LAST_LOGIN_TYPE"));
        assertEquals("小明", JZApp.getCurrentUser().getRealName());
        assertNotNull(DataManager.getInstance().getUserService().getUser(activity, JZApp.getCurrentUser().getUserId())
                .toBlocking().single());
    }
}
