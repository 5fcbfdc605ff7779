package web;

import android.app.Activity;

/** The plain Activity that the scanner screen builds on. */
public class BaseActivity extends Activity {
}
