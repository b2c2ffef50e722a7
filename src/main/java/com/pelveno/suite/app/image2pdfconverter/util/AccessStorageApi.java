package com.pelveno.suite.app.image2pdfconverter.util;

import android.content.Context;
import android.net.Uri;

import com.pelveno.suite.app.image2pdfconverter.extensions.UriKt;

public class AccessStorageApi {

    private AccessStorageApi() { }

    /**
     * The path of a file:// uri; for any other uri, the path MediaStore holds for it, or null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return UriKt.getRealPath(uri, context);
    }
}
