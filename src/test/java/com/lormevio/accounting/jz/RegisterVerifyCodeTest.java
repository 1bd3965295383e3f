package com.lormevio.accounting.jz;

import static com.lormevio.accounting.AppTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegisterVerifyCodeTest extends AppTestBase {
    private static final String PHONE = "13800000002";

    private RegisterVerifyCodeActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterVerifyCodeActivity.class)
                .putExtra(RegisterVerifyCodeActivity.PARAM_PHONE_KEY, PHONE);
        return Robolectric.buildActivity(RegisterVerifyCodeActivity.class, intent).setup().get();
    }

    @Test
    public void shortCodeIsRefusedWithoutRequest() {
        RegisterVerifyCodeActivity activity = open();
        activity.yzmInput.setText("123");
        activity.findViewById(R.id.reg_submit).performClick();
        assertEquals("验证码不正确!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resendAfterCountdownThenGoodCodeIsHandedBack() throws Exception {
        RegisterVerifyCodeActivity activity = open();
        activity.countdownTimer.cancel();
        for (int tick = 0; tick < 60; tick++) {
            activity.handler.sendEmptyMessage(0);
        }
        waitUntil(() -> activity.countdown == 0);
        assertTrue(activity.resendButton.isClickable());
        assertEquals(activity.getString(R.string.forgot_resend_text2), activity.resendButton.getText().toString());
        assertNull(server.getCode(PHONE));

        activity.resendButton.performClick();
        waitUntil(() -> server.getCode(PHONE) != null && "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.lastForm("/user/mobregisterchk.go").containsKey("key"));
        activity.yzmInput.setText(server.getCode(PHONE));
        activity.findViewById(R.id.reg_submit).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(PHONE, result.getStringExtra(RegisterVerifyCodeActivity.PARAM_PHONE_KEY));
        assertEquals(server.getCode(PHONE), result.getStringExtra(RegisterVerifyCodeActivity.PARAM_YZM_KEY));
    }
}
