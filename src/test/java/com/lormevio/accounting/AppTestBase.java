/*
 * Base class for the app's Robolectric tests. Before each test a fresh BackendServer is started,
 * and the JVM's HTTP proxy properties are pointed at its port. After each test the server is
 * stopped. It also offers static helpers that run the main looper until a condition holds and that
 * edit EditText fields the way a keyboard or a paste would.
 */
package com.lormevio.accounting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.lormevio.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Runs the backend stand-in in-process and points the app's HTTP client at it through the proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    /**
     * Subclasses override this to hand the server an update directory; by default it gets null.
     */
    protected File updateDir() {
        return null;
    }

    @Before
    public void startServer() throws Exception {
        // A new server per test, so registrations and issued codes never carry over from one test
        // to the next.
        server = new BackendServer(0, updateDir());
        // Set as JVM-wide system properties; they stay set after stopServer until the next test
        // writes its own port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper run until the condition holds, for at most 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The looper is idled once before the first check, so waitUntil(() -> true) simply drains
        // pending main-thread work.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // Checked only after a failed condition, so a condition that holds at once never
                // times out.
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pastes the text at the end of the field, then selects its last cut characters and deletes them. */
    public static void pasteThenCut(EditText field, String text, int cut) {
        field.setSelection(field.length());
        field.getText().append(text);
        // Selecting before deleting mimics a user cutting a selection: "abc" pasted with "xy" and
        // cut 2 ends as "abc" again.
        field.setSelection(field.length() - cut, field.length());
        field.getText().delete(field.length() - cut, field.length());
    }

    /** Types one character at a time at the end of the field, as a keyboard does; '\b' is Backspace. */
    public static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.setSelection(field.length());
            if (c == '\b') {
                // Backspace removes the last character: typing "sz\becret1" into an empty field
                // leaves "secret1".
                field.getText().delete(field.length() - 1, field.length());
            } else {
                field.getText().append(c);
            }
        }
    }
}
