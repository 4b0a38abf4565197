/*
 * Runs the login screen under Robolectric with a username and password but no URL, then clicks
 * login. It expects both a toast and a log entry under InfaApplication.TAG.
 */
package com.gardario;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfaLoginActivityTest {
    @Test
    public void loginReportsFailureThroughToastAndCrashLog() throws InterruptedException {
        // This fails early if the manifest does not run InfaApplication as the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof InfaApplication);
        InfaLoginActivity activity = Robolectric.setupActivity(InfaLoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText("user");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.login).performClick();

        // Polls up to 100 times, 50 ms apart, for about five seconds in all. Each pass idles the
        // main looper so that results posted to it get delivered.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(ShadowLog.getLogsForTag(InfaApplication.TAG).isEmpty());
    }
}
