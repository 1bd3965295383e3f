package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.View;

import com.lormevio.accounting.jz.SyncSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncSetupTest {
    @Test
    public void choiceIsKeptAndShownOnReopen() {
        ActivityController<SyncSetupActivity> first = Robolectric.buildActivity(SyncSetupActivity.class).setup();
        first.get().findViewById(R.id.sync_on_all).performClick();
        first.pause().stop().destroy();

        SyncSetupActivity again = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.check_all_net).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.check_wifi).getVisibility());
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("SP_KEY_SYNC_ALL_NET", null));

        again.findViewById(R.id.sync_on_wifi).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.check_wifi).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.check_all_net).getVisibility());
    }
}
