/*
 * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first row. A
 * null cursor is thrown into the catch, so it and any other exception yield null. The cursor is
 * closed on every path.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

fun Uri.getRealPath(context: Context): String? {
    var cursor: Cursor? = null
    try {
        val proj = arrayOf(MediaStore.Images.ImageColumns.DATA)
        cursor = context.contentResolver.query(this, proj, null, null, null)
        if (cursor != null) {
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
            cursor.moveToFirst()
            return cursor.getString(columnIndex)
        }
        throw NullPointerException()
    } catch (e: Exception) {
        return null
    } finally {
        cursor?.close()
    }
}
