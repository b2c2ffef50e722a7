/*
 * Copies a Word document referenced by an intent's data URI into a word2pdf folder on external
 * storage and returns the copy. For file URIs the name comes from the last path segment; for
 * content URIs it comes from the content resolver's display name. Only names ending in .doc or
 * .docx are accepted. Any rejected input or thrown exception yields null, and a partly written
 * copy is deleted.
 */
package com.pelveno.suite.app.image2pdfconverter.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class IntentUtil {
    public static File readFileFromGmailOpenWithIntent(Context context, Intent intent)
    {
        String path = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            String fileName = null;

            if (scheme.equals("file")) {
                List<String> parts = uri.getPathSegments();

                if (parts.size() > 0) {
                    fileName = parts.get(parts.size() - 1);
                }
            } else if(scheme.equals("content")) {
                try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {

                    // Any exception here, such as from an empty or null cursor, falls to the catch
                    // below and yields null.
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                    if (columnIndex >= 0) {
                        fileName = c.getString(columnIndex);
                    }
                }
            } else {
                return null;
            }

            if (fileName == null)
                return null;

            // Splits at the last dot, so report.v2.docx gives name report.v2 and extension .docx;
            // the extension match is case-sensitive.
            int posOfExtension = fileName.lastIndexOf(".");

            if (posOfExtension == -1)
                return null;

            String name = fileName.substring(0, posOfExtension);
            String extension = fileName.substring(posOfExtension);

            if ((!extension.equals(".doc")) && (!extension.equals(".docx")))
                return null;

            File dir = new File(Environment.getExternalStorageDirectory(), "word2pdf");
            if (!dir.exists())
                dir.mkdirs();

            File file = new File(dir, name+extension);
            // Rejects names whose canonical path leaves the target folder, for example one
            // containing ../ segments.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                return null;
            path = file.toString();

            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(path);

            byte[] buffer = new byte[4096];

            while (true) {
                int l = inputStream.read(buffer);

                // Stops at end of stream (-1) and also on a zero-length read.
                if (l <= 0) break;

                outputStream.write(buffer, 0, l);
            }

            outputStream.close();
            inputStream.close();

            return new File(path);
        }
        catch (Exception e) {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception f) {
            }

            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception f) {
            }

            // Removes the partial copy so a failed transfer leaves no truncated file behind.
            if (path != null)
                new File(path).delete();
        }

        return null;
    }
}
