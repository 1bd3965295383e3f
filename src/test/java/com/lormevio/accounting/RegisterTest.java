/*
 * Tests the register tab of LoginActivity against the in-process backend. They cover registering
 * with the code the server issued and the dialog offered for a phone that is already registered.
 * They also cover the user-protocol link and the local check on the code length. They reuse
 * LoginTest's launch, fragment lookup, preference and started-intent helpers.
 */
package com.lormevio.accounting;

import static com.lormevio.accounting.LoginTest.PHONE;
import static com.lormevio.accounting.LoginTest.login;
import static com.lormevio.accounting.LoginTest.open;
import static com.lormevio.accounting.LoginTest.pref;
import static com.lormevio.accounting.LoginTest.shown;
import static com.lormevio.accounting.LoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.jz.ForgetPwdFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTestBase {

    /**
     * Types the shared phone on the register fragment and asks for a code; it returns that
     * fragment's root.
     */
    private View requestCode(LoginActivity activity) {
        View root = shown(activity).getView();
        type((EditText) root.findViewById(R.id.login_phone), PHONE);
        root.findViewById(R.id.get_yzm).performClick();
        return root;
    }

    @Test
    public void registerWithSentCodeThenLogin() throws Exception {
        String userId = JZApp.getCurrentUser().getUserId();
        LoginActivity activity = open(LoginActivity.TYPE_REGISTER);
        View root = requestCode(activity);
        // Waits until the server holds a code for the phone and the success toast has appeared.
        waitUntil(() -> server.getCode(PHONE) != null && "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        // The code request's form must not carry a key field.
        assertFalse(server.lastForm("/user/mobregisterchk.go").containsKey("key"));
        // A button label ending in "s" means the resend countdown has started.
        waitUntil(() -> ((TextView) root.findViewById(R.id.get_yzm)).getText().toString().endsWith("s"));
        type((EditText) root.findViewById(R.id.login_yzm), server.getCode(PHONE));
        EditText pwd = (EditText) root.findViewById(R.id.login_pwd);
        // Paste-and-cut, typing with a Backspace, then paste-and-cut again, leaving the password
        // as "secret1".
        pasteThenCut(pwd, "xy", 2);
        type(pwd, "sz\becret1");
        pasteThenCut(pwd, "xy", 2);
        root.findViewById(R.id.register).performClick();

        waitUntil(started(activity, MainActivity.class));
        waitUntil(activity::isFinishing);
        // Registering keeps the current user id and attaches the phone to it, instead of switching
        // to another user.
        assertEquals(userId, JZApp.getCurrentUser().getUserId());
        assertEquals(PHONE, JZApp.getCurrentUser().getMobileNo());
        assertEquals(PHONE, pref("SP_LAST_LOGIN_NAME"));

        // A later login on a new screen with the same password shows that the server stored it.
        LoginActivity again = open(LoginActivity.TYPE_LOGIN);
        login(again, PHONE, "secret1");
        waitUntil(started(again, MainActivity.class));
    }

    @Test
    public void registeredPhoneOffersForgotPassword() throws Exception {
        server.register("u-1", PHONE, "secret1");
        LoginActivity activity = open(LoginActivity.TYPE_REGISTER);
        requestCode(activity);
        // The wait also requires dialog_sure, so a dialog without that button does not end it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the dialog must move to the forgot-password fragment and close the dialog.
        dialog.findViewById(R.id.dialog_sure).performClick();
        waitUntil(() -> shown(activity) instanceof ForgetPwdFragment);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void protocolLinkOpensTheProtocolPage() throws Exception {
        LoginActivity activity = open(LoginActivity.TYPE_REGISTER);
        shown(activity).getView().findViewById(R.id.user_protocol).performClick();
        // The started intent is launched by hand so the web page's title and loaded URL can be
        // checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("用户协议", page.getTitle().toString());
        assertEquals("http://www.bookkeeping.example/protocol.html",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void shortCodeIsRefusedWithoutRequest() throws Exception {
        LoginActivity activity = open(LoginActivity.TYPE_REGISTER);
        View root = shown(activity).getView();
        type((EditText) root.findViewById(R.id.login_phone), PHONE);
        // A three-character code is refused before any request.
        type((EditText) root.findViewById(R.id.login_yzm), "123");
        type((EditText) root.findViewById(R.id.login_pwd), "secret1");
        root.findViewById(R.id.register).performClick();
        // The refusal is a toast, and no dialog has been shown at all during the test.
        assertEquals("验证码不正确!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
