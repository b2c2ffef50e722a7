/*
 * Drives the images tab of MainActivity. Picks come back from a chooser as a ClipData of file
 * uris, or from the explorer as Files, and land in Backend's imageSelection and the grid.
 * nameScreen picks three images and follows convert to the naming screen. From there the tests
 * check the name rule, the PDF's pages and its entry among the recent files.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelveno.suite.app.image2pdfconverter.dialog.PdfFileActionsDialog
import com.pelveno.suite.app.image2pdfconverter.fragment.ImageSelectionFragment
import com.pelveno.suite.word2pdfconverter.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Pick images into the grid, then convert them into one PDF. */
class ImagesToPdfTest : AppTest() {

    private lateinit var main: MainActivity
    private lateinit var fragment: ImageSelectionFragment
    private val grid get() = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    @Before
    fun openImagesTab() {
        // Storage permission comes before MainActivity starts.
        grantStorage()
        // Backend is shared across tests, so picks from a previous test would otherwise remain.
        Backend.sharedInstance.imageSelection.clear()
        Backend.sharedInstance.workDir.mkdirs()
        main = start(MainActivity::class.java)
        // Exactly one ImageSelectionFragment must be attached, or single throws.
        fragment = main.supportFragmentManager.fragments.single { it is ImageSelectionFragment } as ImageSelectionFragment
    }

    private fun pick(vararg files: File) {
        fragment.requireView().findViewById<View>(R.id.add).performClick()
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Cleared so the chooser isn't taken later for the activity started by convert.
        shadowOf(app).clearNextStartedActivities()
        // The first uri creates the ClipData and the rest are added, one item per file.
        val picks = ClipData.newRawUri("", Uri.fromFile(files[0]))
        files.drop(1).forEach { picks.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = picks })
        waitUntil("the picks in the grid") { grid.adapter!!.itemCount == files.size }
    }

    @Test
    fun picksAreCopiedIntoTheCacheAndCanBeRemoved() {
        val convert = fragment.requireView().findViewById<View>(R.id.convert)
        assertFalse(convert.isShown)
        pick(image(File(storage, "DCIM/a.png")), image(File(storage, "DCIM/b.jpg"), "jpg"))
        // Chooser picks are copied into the app's cache directory, each copy non-empty.
        assertTrue(Backend.sharedInstance.imageSelection.all { it.parentFile == app.cacheDir && it.length() > 0 })
        // The convert button appears only after the looper has run on for a while.
        idleFor(1_000)
        assertTrue(convert.isShown)

        // Removing a row drops it from both the grid and imageSelection.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.remove).performClick()
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals(1, Backend.sharedInstance.imageSelection.size)
    }

    @Test
    fun withoutAPickerTheExplorerPicksJpgAndPng() {
        // checkActivities(true) makes a start that no activity resolves fail, so the empty message
        // falls back to the explorer.
        shadowOf(app).checkActivities(true)
        fragment.requireView().findViewById<View>(R.id.emptyMessage).performClick()
        val explorer = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ViewFilesActivity::class.java.name, explorer.component!!.className)
        assertEquals(ViewFilesActivity.MODE_SELECTION_MULTIPLE, explorer.getStringExtra(ViewFilesActivity.ARG_MODE))
        // The explorer is limited to these extensions, in this order, and runs in multiple
        // selection mode.
        assertEquals(arrayListOf("jpg", "png", "jpeg"), explorer.getSerializableExtra(ViewFilesActivity.ARG_EXTENSIONS))

        val picked = arrayListOf(image(File(storage, "a.png")))
        shadowOf(main).receiveResult(explorer, Activity.RESULT_OK, Intent().putExtra(ViewFilesActivity.FILES, picked))
        waitUntil("the explorer's pick in the grid") { grid.adapter!!.itemCount == 1 }
        // Explorer picks are kept as the original Files, not copied into the cache.
        assertEquals(picked, Backend.sharedInstance.imageSelection)
    }

    private fun nameScreen(): ConversionNameActivity {
        // Three sizes and an extension-less file ("three"), which must still be decoded from its
        // content.
        pick(image(File(storage, "p/one.png"), width = 40, height = 30),
            image(File(storage, "p/two.jpg"), "jpg", 50, 20),
            image(File(storage, "p/three"), width = 60, height = 70))
        fragment.requireView().findViewById<View>(R.id.convert).performClick()
        val intent = nextStarted()!!
        assertEquals(ConversionNameActivity::class.java.name, intent.component!!.className)
        // The naming screen receives imageSelection, in pick order, under ARG_SOURCE.
        assertEquals(Backend.sharedInstance.imageSelection, intent.getSerializableExtra(ConversionActivity.ARG_SOURCE))
        return start(ConversionNameActivity::class.java, intent)
    }

    @Test
    fun convertWritesOnePdfPagePerImageInOrderAndListsItInRecentFiles() {
        val naming = nameScreen()
        val name = naming.findViewById<EditText>(R.id.name)
        // The default name proposed by Backend already ends in ".pdf".
        assertTrue(name.text.endsWith(".pdf"))
        name.setText("holiday")
        naming.findViewById<Button>(R.id.convert).performClick()
        val conversion = nextStarted()!!
        // "holiday" is sent on as "holiday.pdf".
        assertEquals("holiday.pdf", conversion.getStringExtra(ConversionActivity.ARG_NAME))
        assertTrue(naming.isFinishing)

        val converting = start(ConversionActivity::class.java, conversion)
        // The actions dialog opens only after a PDF with pages was written and registered.
        waitUntil("the PDF actions") { converting.supportFragmentManager.fragments.any { it is PdfFileActionsDialog } }
        val pdf = File(Backend.sharedInstance.workDir, "holiday.pdf")
        val sizes = org.apache.pdfbox.pdmodel.PDDocument.load(pdf).use { doc -> doc.pages.map { it.mediaBox.width to it.mediaBox.height } }
        // One page per image, in pick order, each the image's pixel size.
        assertEquals(listOf(40f to 30f, 50f to 20f, 60f to 70f), sizes)

        val recent = start(MainActivity::class.java)
        // Tab 1 of a fresh MainActivity lists the recent files, where the new PDF appears by name.
        recent.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        waitUntil("the PDF in recent files") { visibleTexts(recent.findViewById(R.id.container)).contains("holiday.pdf") }
    }

    @Test
    fun anEmptyNameIsRefused() {
        val naming = nameScreen()
        // A single space trims to empty: no activity starts, the screen stays and the
        // name_required toast shows.
        naming.findViewById<EditText>(R.id.name).setText(" ")
        naming.findViewById<Button>(R.id.convert).performClick()
        assertNull(nextStarted())
        assertFalse(naming.isFinishing)
        assertEquals(app.getString(R.string.name_required), ShadowToast.getTextOfLatestToast())
    }
}
