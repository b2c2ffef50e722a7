/*
 * Checks the recent files tab and the PDF library tab of MainActivity. tab() grants storage,
 * starts the screen and selects a tab. list() finds the RecyclerView inside the single fragment of
 * the given type, and names() reads the file names from whichever of the two adapters it holds.
 * Recent files come from files registered with Backend.sharedInstance, and the library from files
 * written under storage. Their searches finish off the main thread, so each result is polled with
 * waitUntil before the query field filters it.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelveno.suite.app.image2pdfconverter.fragment.PdfLibraryFragment
import com.pelveno.suite.app.image2pdfconverter.fragment.RecentFilesFragment
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import needle.Needle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.CountDownLatch

/** The recent files and PDF library tabs. */
class PdfListsTest : AppTest() {

    private fun tab(position: Int): MainActivity {
        grantStorage()
        val main = start(MainActivity::class.java)
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
        idleFor(1_000)
        return main
    }

    /**
     * single throws unless exactly one fragment of type F is attached, so a second copy of the
     * tab's fragment would fail the test.
     */
    private inline fun <reified F : Fragment> list(main: MainActivity): RecyclerView =
        main.supportFragmentManager.fragments.single { it is F }.requireView().findViewById(R.id.recyclerView)

    /**
     * Any other adapter, or no adapter yet, gives an empty list, so waitUntil keeps polling until
     * the fragment has set its adapter.
     */
    private fun names(list: RecyclerView): List<String> = when (val adapter = list.adapter) {
        is RecentFilesFragment.PdfFileAdapter -> adapter.itens.map { it.file.name }
        is PdfLibraryFragment.PdfFileAdapter -> adapter.itens.map { it.file.name }
        else -> emptyList()
    }

    @Test
    fun recentFilesAreListedByNameFilteredAndOpened() {
        // Registered in the order dogs, cats, cows; the list is expected sorted by name.
        listOf("dogs.pdf", "cats.pdf", "cows.pdf").forEach { Backend.sharedInstance.registerPdfFile(pdf(File(storage, "image2pdf/$it"))) }
        val main = tab(1)
        val list = list<RecentFilesFragment>(main)
        waitUntil("the recent files") { names(list) == listOf("cats.pdf", "cows.pdf", "dogs.pdf") }
        // onCreateView and onResume both search: let the second finish before typing.
        Thread.sleep(500)
        idle()

        val query = main.findViewById<EditText>(R.id.query)
        // An upper-case query against lower-case names: "O" keeps cows.pdf and dogs.pdf and drops
        // cats.pdf, so the filter ignores case.
        query.setText("O")
        waitUntil("the filtered files") { names(list) == listOf("cows.pdf", "dogs.pdf") }
        idleFor(1_000)
        // Child 1 of the filtered rows is dogs.pdf, and its absolute path must reach
        // ViewPdfActivity.
        list.getChildAt(1).performClick()
        val viewer = nextStarted()!!
        assertEquals(ViewPdfActivity::class.java.name, viewer.component!!.className)
        assertEquals(File(storage, "image2pdf/dogs.pdf").absolutePath, viewer.getStringExtra(ViewPdfActivity.ARG_FILE_PATH))

        val noResults = main.supportFragmentManager.fragments.single { it is RecentFilesFragment }.requireView().findViewById<View>(R.id.noResults)
        assertFalse(noResults.isShown)
        // Needle's three background threads wait, so the new search has started and found nothing yet.
        val gate = CountDownLatch(1)
        repeat(3) { Needle.onBackgroundThread().execute { gate.await() } }
        var cleared = false
        // The observer records whether a change emptied the adapter; it has to see zero items
        // while the gate is still shut, before the new search can deliver anything.
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { cleared = list.adapter!!.itemCount == 0 }
        })
        query.setText("zebra")
        idle()
        // Opening the gate lets the blocked work finish; the search must then end with noResults
        // shown and no names.
        gate.countDown()
        assertTrue("the old rows are cleared from the view", cleared)
        waitUntil("no results") { noResults.isShown && names(list).isEmpty() }
    }

    @Test
    fun libraryScansStorageSkippingHiddenAndAppDataThenServesTheCache() {
        // Only a.pdf and Docs/b.pdf are meant to be listed: a hidden folder, a hidden file, a file
        // under Android/data and a .txt file are all expected to be skipped.
        listOf("a.pdf", "Docs/b.pdf", ".hidden/c.pdf", "Docs/.d.pdf", "Android/data/app/e.pdf").forEach { pdf(File(storage, it)) }
        File(storage, "Docs/f.txt").writeText("not a pdf")
        val main = tab(2)
        val list = list<PdfLibraryFragment>(main)
        val progress = main.supportFragmentManager.fragments.single { it is PdfLibraryFragment }.requireView().findViewById<View>(R.id.progressBar)
        // The progress bar hides once the first scan ends, and the queries below run only after
        // that.
        waitUntil("the first search") { !progress.isShown }

        val query = main.findViewById<EditText>(R.id.query)
        query.setText("B")
        waitUntil("the filtered library") { "b.pdf" in names(list) && "a.pdf" !in names(list) }
        // Clearing the query brings the whole library back.
        query.setText("")
        waitUntil("the whole library") { names(list).containsAll(listOf("a.pdf", "b.pdf")) }
        assertTrue(names(list).none { it in listOf("c.pdf", ".d.pdf", "e.pdf", "f.txt") })

        // The scan is stored in Paper under allPdfLibraryFilesKey; waiting for it before z.pdf is
        // written makes sure the second start can read a filled cache.
        waitUntil("the cache") {
            Paper.book().read("allPdfLibraryFilesKey", HashSet<PdfFile>())!!.map { it.file.name }.containsAll(listOf("a.pdf", "b.pdf"))
        }
        pdf(File(storage, "z.pdf"))
        // A new start of the library tab is expected to show the cached a.pdf and b.pdf without
        // z.pdf, which was written after the cache.
        val again = list<PdfLibraryFragment>(tab(2))
        waitUntil("the cached library") { names(again).containsAll(listOf("a.pdf", "b.pdf")) }
        assertFalse("z.pdf" in names(again))
    }
}
