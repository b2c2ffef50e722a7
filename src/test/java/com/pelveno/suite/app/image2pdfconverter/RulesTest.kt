/*
 * Calls three helpers directly: hasPermissions on an activity, the percentRelativeTo Int extension
 * and IntentUtil.readFileFromGmailOpenWithIntent. The last is expected to copy a Word document,
 * given by a file URI or a content URI, into the word2pdf folder under storage, and to give null
 * for other files. The content case registers a provider and an input stream with Robolectric's
 * content resolver, so the name and the bytes come from two separate places.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.pelveno.suite.app.image2pdfconverter.extensions.hasPermissions
import com.pelveno.suite.app.image2pdfconverter.extensions.percentRelativeTo
import com.pelveno.suite.app.image2pdfconverter.util.IntentUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayInputStream
import java.io.File

/** The rules the screens rest on, and a Word file from a mail app. */
class RulesTest : AppTest() {

    @Test
    fun hasPermissionsNeedsEveryOne() {
        val activity = start(SetupActivity::class.java)
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only read access is granted at first, so one missing permission out of the two must make
        // hasPermissions false.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertFalse(activity.hasPermissions(storage))
        grantStorage()
        assertTrue(activity.hasPermissions(storage))
    }

    @Test
    fun percentRelativeToIsTheShareOfTheTotal() {
        // Worked values: 0 of 3 is 0, 1 of 3 is 33.33 within 0.01, and 4 of 4 is exactly 100, so
        // the result is a percentage, not a fraction.
        assertEquals(0f, 0.percentRelativeTo(3), 0f)
        assertEquals(33.33f, 1.percentRelativeTo(3), 0.01f)
        assertEquals(100f, 4.percentRelativeTo(4), 0f)
    }

    @Test
    fun wordFileFromAMailAppIsCopiedIntoWord2pdf() {
        val docx = File(storage, "Download/report.docx").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // A file URI: the copy keeps the file name and the bytes, and it lands in word2pdf rather
        // than in Download, where the source lies.
        val copy = IntentUtil.readFileFromGmailOpenWithIntent(app, Intent(Intent.ACTION_VIEW, Uri.fromFile(docx)))!!
        assertEquals(File(storage, "word2pdf/report.docx"), copy)
        assertArrayEquals(docx.readBytes(), copy.readBytes())

        // The content URI ends in attachments/7 and carries no file name, so the name letter.doc
        // has to come from DISPLAY_NAME in the provider's cursor.
        val cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf("letter.doc")) }
        // The provider answers every query with the one-row cursor; its other methods do nothing.
        ShadowContentResolver.registerProviderInternal("mail", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = cursor
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        val attachment = Uri.parse("content://mail/attachments/7")
        // The attachment bytes come from this registered stream, not from the provider.
        shadowOf(app.contentResolver).registerInputStream(attachment, ByteArrayInputStream(byteArrayOf(5, 6)))
        val letter = IntentUtil.readFileFromGmailOpenWithIntent(app, Intent(Intent.ACTION_VIEW, attachment))!!
        assertArrayEquals(byteArrayOf(5, 6), letter.readBytes())
        assertEquals(File(storage, "word2pdf/letter.doc"), letter)
        assertTrue("the cursor is closed", cursor.isClosed)

        val txt = File(storage, "Download/notes.txt").apply { writeText("notes") }
        // A .txt file gives null, while .doc and .docx were both copied above.
        assertNull(IntentUtil.readFileFromGmailOpenWithIntent(app, Intent(Intent.ACTION_VIEW, Uri.fromFile(txt))))
    }
}
