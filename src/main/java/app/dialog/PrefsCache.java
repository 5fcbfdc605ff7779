/*
 * A synchronized Hashtable, so null keys and null values throw when put.
 */
package app.dialog;

import java.util.Hashtable;

/** The stored start-up flags (the agreement), filled from the preferences when the app starts. */
public final class PrefsCache {
    public static final Hashtable<String, String> values = new Hashtable<>();
}
