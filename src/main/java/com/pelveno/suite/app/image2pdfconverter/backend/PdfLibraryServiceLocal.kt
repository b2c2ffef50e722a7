/*
 * Finds PDF files under a root folder by a case-insensitive name match, and keeps an in-memory set
 * of the files it finds, stored with Paper. A search first loads the stored set. It then either
 * returns the whole set or walks the folder tree depth-first, reporting each folder's matches
 * through the task's callbacks. A boolean flag marks a running scan, and a new scan asks the
 * running one to stop through stopSearchingRequested, which the walk checks on entering each
 * folder. When the walk ends, the flag is cleared and the set, minus missing or empty files, is
 * written back on a background thread.
 */
package com.pelveno.suite.app.image2pdfconverter.backend

import android.util.Log
import com.pelveno.suite.app.image2pdfconverter.backend.pdf.PdfFilesSearchTask
import com.pelveno.suite.app.image2pdfconverter.extensions.isPdf
import com.pelveno.suite.app.image2pdfconverter.extensions.quiet
import com.pelveno.suite.app.image2pdfconverter.extensions.waitFor
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import needle.Needle
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class PdfLibraryServiceLocal {

    private var searching = false
    /**
     * While true, searchFile returns at once on entering any folder, so a running walk unwinds
     * without listing further folders.
     */
    var stopSearchingRequested = false
    private val allPdfFilesKey = "allPdfLibraryFilesKey"
    /**
     * In-memory cache that is filled from storage on first use and extended by each scan.
     */
    private var allPdfFiles = HashSet<PdfFile>()

    /**
     * Runs on the calling thread: onStart, the whole recursive scan and onComplete all happen
     * inside this call.
     */
    fun searchPdfFiles(task: PdfFilesSearchTask) {
        val query = task.query
        val onStart = task.onStart
        val onComplete = task.onComplete
        val onResult = task.onResult
        val acceptWholeCachedResults = task.acceptWholeCachedResults
        val root = task.root
        onStart()
        loadDatabaseCache()
        // When cached results are acceptable and the cache is non-empty, the whole cache is
        // returned without scanning the disk; the lock of a running scan is left to that scan.
        if (acceptWholeCachedResults && allPdfFiles.isNotEmpty()) {
            onResult(allPdfFiles.toList())
            onComplete()
            return
        }

        // A scan marked as running is asked to stop and is polled for up to 50 rounds of
        // waitFor(100) before this scan takes the flag.
        if (anotherSearchIsRunning()) {
            waitForAnotherSearchToBeCompleted()
        }
        acquireSearchLock()
        searchFile(PdfFilesSearchTask().apply {
            this.query = query
            this.onStart = onStart
            this.root = root
            // Only files with a non-zero length join the cache, while the caller still receives
            // every match.
            this.onResult = {
                allPdfFiles.addAll(it.filter { i -> i.file.length() > 0 })
                onResult(it)
            }
            // The flag is cleared before the caller's completion runs, and the cache is saved
            // last.
            this.onComplete = {
                releaseSearchLock()
                onComplete()
                updateDatabaseCache()
            }
        }, 0)
    }

    private fun updateDatabaseCache() {
        // The save works on a copy, as the next search may add to the cache meanwhile.
        val files = HashSet(allPdfFiles)
        Needle.onBackgroundThread().execute {
            quiet {
                Paper.book().write(allPdfFilesKey, files.filter { it.file.exists() && it.file.length() > 0 }
                    .toHashSet())
            }
        }
    }

    private fun releaseSearchLock() {
        searching = false
    }

    private fun acquireSearchLock() {
        searching = true
    }

    private fun requireSearchLockRelease() {
        stopSearchingRequested = true
        Log.i(Backend::class.java.simpleName, "Stop search requested")
    }

    private fun searchLockReleaseRequested(): Boolean {
        return stopSearchingRequested
    }

    private fun cancelRequireSearchLockRelease() {
        stopSearchingRequested = false
    }

    /**
     * Sets the stop request and polls until the running scan clears the flag or 50 rounds pass. It
     * then clears the request and forces the flag off, so the new scan starts either way.
     */
    private fun waitForAnotherSearchToBeCompleted() {
        requireSearchLockRelease()
        var c = 0
        while (anotherSearchIsRunning() && c < 50) {
            waitFor(100)
            c++
        }
        cancelRequireSearchLockRelease()
        releaseSearchLock()
    }

    private fun anotherSearchIsRunning(): Boolean {
        return searching
    }

    /**
     * Reads storage only when the in-memory set is empty. Files deleted or emptied since the save
     * are dropped, and any read error leaves an empty set.
     */
    private fun loadDatabaseCache() {
        if (allPdfFiles.isNotEmpty()) {
            return
        }
        allPdfFiles = try {
            Paper.book().read(allPdfFilesKey, HashSet<PdfFile>())!!
                .filter { it.file.exists() && it.file.length() > 0 }
                .toHashSet()
        } catch (ex: Exception) {
            HashSet()
        }
    }

    /**
     * Lists one folder, reports its matches, then recurses into each subfolder in listing order.
     * Only the level-0 call emits cached matches first and calls onComplete, after every nested
     * level has returned.
     */
    private fun searchFile(task: PdfFilesSearchTask, recursionLevel: Int) {
        val query = task.query
        val root = task.root
        val onResult = task.onResult
        val onComplete = task.onComplete
        if (searchLockReleaseRequested()) {
            return
        }

        val topLevel = recursionLevel == 0
        if (topLevel) {
            // Cached hits are sent before the disk walk, so a file can reach onResult once from
            // here and again from the scan.
            val cachedResults = readPdfFilesFromDatabaseCache(query)
            if (cachedResults.isNotEmpty()) {
                onResult(cachedResults)
            }
        }

        Log.i(Backend::class.java.simpleName, root.toString())
        // listFiles returns null for a folder it cannot read, which is treated here as an empty
        // folder.
        val list = root.listFiles() ?: emptyArray()
        val subFolders = ArrayList<File>()
        val pdfFiles = ArrayList<PdfFile>()
        for (i in list) {
            // Skip hidden entries, app data and WhatsApp media folders
            if (i.isHidden) continue
            if (i.absolutePath.contains("/Android/data/", true)) continue
            if (i.absolutePath.contains("/WhatsApp/Media/WhatsApp Voice Notes/", true)) continue
            if (i.absolutePath.contains("/WhatsApp/Media/WhatsApp Audio/", true)) continue
            if (i.absolutePath.contains("/WhatsApp/Media/WhatsApp Animated Gifs/", true)) continue
            if (i.absolutePath.contains("/WhatsApp/Media/WhatsApp Video/", true)) continue
            if (i.absolutePath.contains("/WhatsApp/Media/WhatsApp Images/", true)) continue
            if (i.isDirectory) {
                subFolders.add(i)
                continue
            }
            if (!i.isPdf()) continue
            val fileName = i.name
            // The match is a case-insensitive substring test, so query "inv" keeps Invoice.pdf,
            // and an empty query keeps every PDF.
            if (fileName.contains(query, true)) {
                pdfFiles.add(PdfFile(i))
            }
        }

        // This call is made even when nothing matched, so onResult can receive an empty list for a
        // folder.
        onResult(pdfFiles)

        for (folder in subFolders) {
            searchFile(PdfFilesSearchTask().apply {
                this.query = task.query
                this.root = folder
                this.onComplete = task.onComplete
                this.onResult = task.onResult
            }, recursionLevel + 1)
        }

        if (topLevel) {
            onComplete()
        }
    }

    private fun readPdfFilesFromDatabaseCache(query: String): List<PdfFile> {
        Log.i(Backend::class.java.simpleName, "Reading cache...")
        val result = arrayListOf<PdfFile>()
        // Iterates over a copy of the set, so additions made while a scan is running do not
        // disturb the loop.
        for (i in CopyOnWriteArrayList(allPdfFiles)) {
            val name = i.file.name
            if (name.contains(query, true)) {
                result.add(i)
            }
        }
        return result
    }

}
