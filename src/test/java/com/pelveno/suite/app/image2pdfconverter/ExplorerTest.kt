/*
 * Drives ViewFilesActivity over a folder of two subfolders, a PDF, a PNG, a text file and a hidden
 * PDF. Helpers reach list rows by name, press them with held touches, and answer the latest
 * AlertDialog. The tests cover sorting and filtering, search, opening files, long-press selection,
 * deletion from either menu, rename and folder creation, and the multiple-selection mode that
 * returns files to its caller.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pelveno.suite.app.image2pdfconverter.adapter.ItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The file explorer. */
class ExplorerTest : AppTest() {

    /**
     * Rebuilt before each test under external storage.
     */
    private lateinit var folder: File
    private lateinit var explorer: ViewFilesActivity
    private val list get() = explorer.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * The adapter's current items by name, in display order; it follows search and deletions.
     */
    private val names get() = (list.adapter as ItemAdapter).itens.map { it.name }

    @Before
    fun files() {
        folder = File(storage, "explore")
        // Folder names differing in case show the sort order: "Zeta" comes before "alpha",
        // uppercase before lowercase.
        File(folder, "Zeta").mkdirs()
        File(folder, "alpha").mkdirs()
        pdf(File(folder, "b.pdf"))
        image(File(folder, "a.png"))
        File(folder, "c.txt").writeText("text")
        // A dot name, expected never to be listed.
        File(folder, ".hidden.pdf").writeText("hidden")
    }

    /**
     * Each call starts a new explorer on the folder; the listing loads in the background, hence
     * the wait before the final idle.
     */
    private fun open(vararg extras: Pair<String, java.io.Serializable>) {
        val intent = Intent().putExtra(ViewFilesActivity.ARG_DIRETORIO, folder.absolutePath)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        explorer = start(ViewFilesActivity::class.java, intent)
        waitUntil("the listing") { names.isNotEmpty() }
        idle()
    }

    /**
     * The short run lets RecyclerView lay out. Rows off screen have no holder, so the !! fails
     * unless the row was scrolled into view first.
     */
    private fun item(name: String): View {
        idleFor(100)
        return list.findViewHolderForAdapterPosition(names.indexOf(name))!!.itemView
    }

    /**
     * The touch lands mid-width, 20 px below the row's top. A 1 000 ms hold is a long press, while
     * 50 ms is a tap.
     */
    private fun press(name: String, held: Long) = item(name).let { touch(list, it.left + it.width / 2f, it.top + 20f, held) }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first: the first view of the type in child order, or null when none exists.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    /**
     * Types into the dialog's first EditText and confirms; the same helper serves both rename and
     * new folder.
     */
    private fun answer(name: String) {
        find(dialog().window!!.decorView, EditText::class.java)!!.setText(name)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun foldersFirstThenNamesWithoutHiddenFilesFilteredAndSearched() {
        open()
        // Folders first, then files by name. The hidden file is left out, while c.txt stays
        // without an extension filter.
        assertEquals(listOf("Zeta", "alpha", "a.png", "b.pdf", "c.txt"), names)
        open(ViewFilesActivity.ARG_EXTENSIONS to arrayListOf("pdf"))
        // With only "pdf" allowed, the folders remain so the user can still navigate.
        assertEquals(listOf("Zeta", "alpha", "b.pdf"), names)

        val search = shadowOf(explorer).optionsMenu.findItem(R.id.search).actionView as SearchView
        // "B" matches "b.pdf", so search ignores case, and it hides the non-matching folders too.
        search.setQuery("B", false)
        waitUntil("the search") { names == listOf("b.pdf") }
        val empty = explorer.findViewById<View>(R.id.empty_message)
        search.setQuery("nothing", false)
        waitUntil("no match") { names.isEmpty() && empty.isShown }
        search.setQuery("", false)
        // Clearing the query brings back the filtered listing of three, not the full five.
        waitUntil("the files again") { names.size == 3 }
        assertFalse(empty.isShown)
    }

    @Test
    fun tapsOpenPdfsAndImages() {
        open()
        item("b.pdf").findViewById<View>(R.id.imageView3).performClick()
        // A PDF opens with its absolute path as a string extra.
        assertEquals(File(folder, "b.pdf").absolutePath, nextStarted()!!.getStringExtra(ViewPdfActivity.ARG_FILE_PATH))
        item("a.png").findViewById<View>(R.id.imageView3).performClick()
        val viewer = nextStarted()!!
        assertEquals(ViewImageActivity::class.java.name, viewer.component!!.className)
        // An image opens ViewImageActivity with the File itself as a serializable extra.
        assertEquals(File(folder, "a.png"), viewer.getSerializableExtra(ViewImageActivity.FILE))
    }

    @Test
    fun longPressSelectsAndDeletesAfterConfirmation() {
        open()
        list.scrollToPosition(names.indexOf("c.txt"))
        item("c.txt").let { touch(list, list.width - 10f, it.top + 20f, 1_000) } // beside every item
        // A long press outside every row must not start selection.
        assertFalse(explorer.actionModeActive())
        list.scrollToPosition(0)
        press("b.pdf", 1_000)
        assertTrue(explorer.actionModeActive())
        // Once action mode is on, a short tap adds the row to the selection: b.pdf and a.png make
        // 2.
        press("a.png", 50)
        assertEquals(2, (list.adapter as ItemAdapter).getSelectedItemCount())

        explorer.onActionItemClicked(explorer.actionMode!!, RoboMenuItem(R.id.menu_delete))
        waitUntil("the confirmation") { ShadowDialog.getLatestDialog() != null }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The report names the count deleted, here 2.
        waitUntil("the report") { dialog().findViewById<TextView>(android.R.id.message)?.text == "2 files deleted" }
        assertFalse(File(folder, "b.pdf").exists() || File(folder, "a.png").exists())
        // The listing is rebuilt without the deleted files; folders and c.txt remain.
        waitUntil("the new listing") { names == listOf("Zeta", "alpha", "c.txt") }
    }

    @Test
    fun theItemMenuDeletesAfterConfirmationAndANoKeepsTheFile() {
        open()
        item("b.pdf").findViewById<View>(R.id.more).performClick()
        explorer.onContextItemSelected(RoboMenuItem(R.id.delete))
        // The item menu is a dialog too: wait for the confirmation itself.
        waitUntil("the confirmation") { ShadowDialog.getLatestDialog() is AlertDialog }
        val first = dialog()
        // The negative button keeps b.pdf, checked at the end.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        item("a.png").findViewById<View>(R.id.more).performClick()
        explorer.onContextItemSelected(RoboMenuItem(R.id.delete))
        // The first dialog can still be the latest one, so only a different AlertDialog counts as
        // the new confirmation.
        waitUntil("the second confirmation") { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !== first } }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the deletion") { !File(folder, "a.png").exists() }
        assertTrue(File(folder, "b.pdf").exists())
    }

    @Test
    fun renameAndCreateFolderAskANameAndAnEmptyOneChangesNothing() {
        open()
        item("b.pdf").findViewById<View>(R.id.more).performClick()
        explorer.onContextItemSelected(RoboMenuItem(R.id.rename))
        answer("report.pdf")
        waitUntil("the renamed file") { names.contains("report.pdf") && !names.contains("b.pdf") }

        item("a.png").findViewById<View>(R.id.more).performClick()
        explorer.onContextItemSelected(RoboMenuItem(R.id.rename))
        // An empty name shows the error toast and leaves a.png in place.
        answer("")
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertTrue(File(folder, "a.png").exists())

        explorer.findViewById<View>(R.id.createFolder).performClick()
        answer("Scans")
        assertTrue(File(folder, "Scans").isDirectory)
        // "Scans" sorts before "Zeta" and "alpha", so it leads the folders.
        waitUntil("the new folder") { names.take(3) == listOf("Scans", "Zeta", "alpha") }
    }

    @Test
    fun selectionModeReturnsThePickedFilesAndNestedPicks() {
        open(ViewFilesActivity.ARG_MODE to ViewFilesActivity.MODE_SELECTION_MULTIPLE)
        // Selection mode hides folder creation.
        assertFalse(explorer.findViewById<View>(R.id.createFolder).isShown)
        item("a.png").findViewById<View>(R.id.imageView3).performClick()
        item("b.pdf").findViewById<View>(R.id.imageView3).performClick()
        explorer.findViewById<View>(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).resultCode)
        // Taps on files select them, and done returns them as Files in tap order with RESULT_OK.
        assertEquals(listOf(File(folder, "a.png"), File(folder, "b.pdf")), shadowOf(explorer).resultIntent.getSerializableExtra(ViewFilesActivity.FILES))

        open(ViewFilesActivity.ARG_MODE to ViewFilesActivity.MODE_SELECTION_MULTIPLE)
        item("alpha").findViewById<View>(R.id.imageView3).performClick()
        // A tap on a folder opens a nested explorer for a result, on that folder's path.
        val nested = shadowOf(explorer).nextStartedActivityForResult.intent
        assertEquals(File(folder, "alpha").absolutePath, nested.getStringExtra(ViewFilesActivity.ARG_DIRETORIO))
        val deeper = arrayListOf(File(folder, "alpha/x.png"))
        shadowOf(explorer).receiveResult(nested, Activity.RESULT_OK, Intent().putExtra(ViewFilesActivity.FILES, deeper))
        assertTrue(explorer.isFinishing)
        // The nested picks finish this explorer and become its result exactly, not merged with
        // anything here.
        assertEquals(deeper, shadowOf(explorer).resultIntent.getSerializableExtra(ViewFilesActivity.FILES))
    }
}
