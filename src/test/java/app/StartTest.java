/*
 * Checks a cold start: the launcher intent from the package manager opens BrowserActivity, whose
 * splash shows at once and, after a timed wait, is hidden while the home URL is loaded into the
 * web view.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.browser.BrowserActivity;
import app.web.AppConfig;

/** The app starts from its launcher intent and loads the home URL after the splash. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherIntentLoadsHomeUrlAfterSplash() {
        AppConfig.homeUrl = "http://127.0.0.1:1/home";
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the activity through create, start and resume with the same intent a real
        // launch would use.
        browser = Robolectric.buildActivity(BrowserActivity.class, launch).setup();
        BrowserActivity activity = browser.get();
        // The splash is checked before any wait, so it must be shown during setup itself.
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());

        // The wait has to outlast the splash delay; a shorter one would leave the splash visible
        // and nothing loaded.
        idle(3500);

        assertEquals(View.GONE, activity.splashView.getVisibility());
        String loaded = shadowOf(activity.systemWebView).getLastLoadedUrl();
        // loadHomeUrl appends "?", a hidden parameter name and the device key (its digest name is hidden too).
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:1/home?"));
        // currentUrl must record exactly the URL handed to the web view, query included.
        assertEquals(activity.currentUrl, loaded);
    }
}
