/*
 * Single static helper: picks the output stream by Android version, then copies the input into it
 * in 8 KB chunks and closes the output.
 */
package pl.pw.btool.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies app files to the public Downloads folder: through MediaStore from Android 10, as a plain
 * file before that.
 */
public class FileExporter {

    public static void exportToDownloads(String fileName, InputStream in, Context ctx) throws IOException {
        OutputStream out;
        // From Android 10 (Q), files reach Downloads through a MediaStore insert, and the system
        // places the entry in the Downloads collection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the entry cannot be created. That becomes an IOException
            // before any bytes are read.
            if (uri == null) {
                throw new IOException("Cannot create " + fileName + " in Downloads");
            }
            out = ctx.getContentResolver().openOutputStream(uri);
        } else {
            // Before Q the file goes straight into the public Downloads directory and overwrites a
            // file of the same name.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            out = new FileOutputStream(new File(dir, fileName));
        }
        try {
            byte[] buf = new byte[8192];
            // Copies until read() returns -1; a read of zero bytes keeps the loop going.
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
        } finally {
            // Only the output is closed here; the caller owns the input stream and must close it.
            out.close();
        }
    }
}
