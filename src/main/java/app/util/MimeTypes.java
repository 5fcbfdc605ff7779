/*
 * Maps a file's extension to a MIME type through the platform's MimeTypeMap. openFile wraps the
 * file in a content URI and starts the viewer for that type, showing a toast when no app can
 * handle it.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/** The MIME type of a file from its extension, and opening a file in the app that views that type. */
public final class MimeTypes {

    public static String getMimeType(File file) {
        String name = file.getName();
        // Uses the text after the last dot, lower-cased, so Report.PDF gives pdf. With no dot,
        // lastIndexOf is -1 and the whole name is looked up.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type == null ? "*/*" : type;
    }

    /** Views the file through the app's FileProvider (authority: the package name). */
    public static void openFile(Context context, File file) {
        // Throws IllegalArgumentException when the file lies outside the paths configured for the
        // provider.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the viewer, and the read grant lets the
        // viewer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, getMimeType(file));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
