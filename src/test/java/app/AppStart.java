/*
 * Launches the app's launcher activity under Robolectric and reports what it shows. After the main
 * looper runs four simulated seconds, it prints the URL the active web view last loaded and every
 * visible text, then draws the window into a 1080 x 1920 PNG. -Dhome replaces the home URL and
 * -Dscreenshot the screenshot path.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.browser.BrowserActivity;
import app.web.AppConfig;

/**
 * The app's start under Robolectric (not run by `mvn test`): see the README. Takes the home URL from
 * -Dhome, launches the launcher activity, runs the splash, prints what the web view loaded and the
 * texts on screen, and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Dhome the configured home URL stays as it is.
        AppConfig.homeUrl = System.getProperty("home", AppConfig.homeUrl);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume before the looper is
        // advanced.
        ActivityController<BrowserActivity> controller =
                Robolectric.buildActivity(BrowserActivity.class, launch).setup();
        BrowserActivity activity = controller.get();
        // Four seconds of main-looper time lets the splash's scheduled steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // For the X5 engine its inner view is used, otherwise the system web view; either one is
        // read through the WebView shadow.
        View web = activity.currentView instanceof app.base.TencentWebView
                ? activity.x5WebView.getView() : activity.systemWebView;
        System.out.println("Loaded: " + shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // The decor view is measured and laid out at an exact size so it can be drawn into a
        // bitmap of the same size; native graphics mode gives real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        // The activity is closed through its lifecycle so its teardown runs as well.
        controller.pause().stop().destroy();
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
