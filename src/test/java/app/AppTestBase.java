/*
 * Base for the browser tests: it takes a snapshot of every static, non-final field of AppConfig
 * and AppFlags before each test and writes the values back after it, so settings a test changes do
 * not carry over to the next. It also holds the activity controller a test created and closes it
 * before the snapshot is restored.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.browser.AppFlags;
import app.browser.BrowserActivity;
import app.web.AppConfig;

/** Restores AppConfig and AppFlags after each test and closes the browser a test started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private final Map<Field, Object> saved = new HashMap<>();
    protected ActivityController<BrowserActivity> browser;

    @Before
    public void saveState() throws Exception {
        for (Class<?> type : new Class<?>[] {AppConfig.class, AppFlags.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Final fields are left out because they cannot be set back.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    // Private fields need access turned on, both to read them now and to write
                    // them later.
                    field.setAccessible(true);
                    saved.put(field, field.get(null));
                }
            }
        }
    }

    @After
    public void restoreState() throws Exception {
        // The browser is destroyed before the values are restored, so anything its teardown writes
        // to these fields is overwritten.
        if (browser != null) {
            browser.pause().stop().destroy();
        }
        for (Map.Entry<Field, Object> entry : saved.entrySet()) {
            // Only references are restored; an object that a field points to and that was changed
            // in place keeps the change.
            entry.getKey().set(null, entry.getValue());
        }
    }

    /** Starts the browser with the splash off and runs the main looper past its start-up. */
    protected BrowserActivity startBrowser() {
        // With the splash off, start-up goes straight to the home page.
        AppConfig.splashEnabled = false;
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        idle(100);
        return browser.get();
    }

    protected static void idle(long millis) {
        // Runs the tasks of the paused main looper that fall due within the given simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
