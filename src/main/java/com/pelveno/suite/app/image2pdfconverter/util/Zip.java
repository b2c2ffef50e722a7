/*
 * Single-entry ZIP helpers. One extracts the first entry of an archive into a directory; the other
 * wraps one file in a new archive under its own name. Both stream data through a 1 KB buffer.
 */
package com.pelveno.suite.app.image2pdfconverter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {

    private Zip() {

    }

    public static File unzipSingleFile(File source, File destinationDir) throws IOException {
        byte[] buffer = new byte[1024];
        try (var zipIn = new ZipInputStream(new FileInputStream(source))) {
            ZipEntry entry = zipIn.getNextEntry();
            // only the first entry is extracted
            while (entry != null) {
                File newFile = new File(destinationDir, entry.getName());
                String destFilePath = newFile.getCanonicalPath();
                // The canonical path must lie inside destinationDir; an entry name like ../x
                // escapes it and throws SecurityException before anything is written.
                if (!destFilePath.startsWith(destinationDir.getCanonicalPath() + File.separator)) {
                    throw new SecurityException("Illegal zip file");
                }

                try (var fos = new FileOutputStream(newFile)) {
                    int len;
                    // ZipInputStream reads only the current entry's data and returns -1 at its
                    // end.
                    while ((len = zipIn.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }

                zipIn.closeEntry();

                return newFile;
            }
        }

        // Reached only when the archive has no entries.
        return null;
    }


    public static void zipSingleFile(File source, File destination) throws IOException {

        try (FileOutputStream fos = new FileOutputStream(destination);
             ZipOutputStream zipOut = new ZipOutputStream(fos);
             FileInputStream fis = new FileInputStream(source)) {
            // The entry uses only the file name, so no directory path is stored in the archive.
            ZipEntry zipEntry = new ZipEntry(source.getName());
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            while((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }

        }
    }
}
