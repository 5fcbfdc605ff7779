/*
 * Guesses a file's type from its leading bytes and turns the result into a short suffix.
 */
package filetype;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/** Tells a file's type from its first bytes, as the suffix its name should carry. */
public final class FileInfo {

    /** "png", "jpeg", "gif", "webp", ... from the content; "bin" when the content is not known. */
    public static String getSuffix(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Mark and reset let the first 12 bytes be read twice, once here and once by the
            // guesser.
            in.mark(12);
            byte[] head = new byte[12];
            int n = in.read(head);
            in.reset();
            // WebP is a RIFF container: the tag sits in bytes 0-3 and the form in bytes 8-11, and
            // the size between them is skipped. Files under 12 bytes skip this test.
            if (n == 12 && new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(head, 8, 4, "US-ASCII").equals("WEBP")) {
                return "webp";
            }
            String type = URLConnection.guessContentTypeFromStream(in);
            if (type == null) {
                return "bin";
            }
            // The subtype after the slash with every x- removed, so image/png gives png.
            return type.substring(type.indexOf('/') + 1).replace("x-", "");
        }
    }
}
