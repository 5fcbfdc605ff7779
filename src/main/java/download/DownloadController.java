/*
 * Keeps every running download in a concurrent set so they can all be stopped at once.
 */
package download;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The downloads in progress; cancelAll stops them all (each ends in the paused status). */
public final class DownloadController {
    public static final Set<RequestBuilder> running = ConcurrentHashMap.newKeySet();

    public static void cancelAll() {
        for (RequestBuilder task : running) {
            // Only the flag is set here; each transfer sees it after its next read, then deletes
            // its partial file and removes itself from the set.
            task.paused = true;
        }
    }
}
