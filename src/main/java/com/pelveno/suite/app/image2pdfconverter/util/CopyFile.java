/*
 * Stream-copy helpers that move bytes through a reusable buffer until read returns -1, and return
 * the number of bytes copied. The file variant opens the source and uses its length as the total.
 * While copying, it reports whole-number percentages to a Listener. The plain variants copy
 * without reporting progress.
 */
package com.pelveno.suite.app.image2pdfconverter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFile {

    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private CopyFile() { }

    /**
     * The caller owns output; only the input stream opened here is closed.
     */
    public static void withProgress(File source, OutputStream output, Listener<Integer> listener) throws IOException {


        try (var input = new FileInputStream(source)) {
            copyLarge(source.length(), input, output, listener);
        }

    }

    public static void sync(InputStream source, OutputStream output) throws IOException {

        copyLarge(source, output);
    }

    public static long copyLarge(
            long size,
            InputStream input,
            OutputStream output,
            Listener<Integer> listener) throws IOException {

        return copyLarge(size, input, output, new byte[DEFAULT_BUFFER_SIZE], listener);
    }

    public static long copyLarge(
            Long size,
            InputStream input,
            OutputStream output,
            byte[] buffer,
            Listener<Integer> progressListener
    )
            throws IOException {
        long count = 0;
        int n = 0;
        int itCount = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;

            // Percentage of size copied so far, rounded; for example, 4096 of 409,600 bytes gives
            // round(1.0) = 1.
            int currentProgressValue = (int) Math.round(((double)count / size) * 100);

            // report progress only on every tenth chunk
            if (itCount % 10 == 0) {
                progressListener.handle(currentProgressValue);
            }

            // The counter increments after the check, so chunk indices 0, 10, 20 and so on trigger
            // a report.
            itCount++;

        }


        return count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE]);
    }

    /**
     * The same buffer is refilled on each pass; only the first n bytes of each read are written.
     */
    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer)
            throws IOException {
        long count = 0;
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }


        return count;
    }
}
