/*
 * Keeps a stored set of converted PDF files and answers name queries against it. A search loads
 * the set from Paper once on a background thread, filters it by a case-insensitive name match, and
 * hands the results and completion back on the main thread. Registering a file rereads the stored
 * set, adds the file and saves it, all on the caller's thread.
 */
package com.pelveno.suite.app.image2pdfconverter.backend

import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import needle.Needle
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class RecentlyConvertedPdfServiceLocal {

    private val allPdfFilesKey = "allPdfFilesKey"
    private var allPdfFiles = HashSet<PdfFile>()

    fun searchRecentConvertedPdfFiles(
        query: String,
        onStart: () -> Unit,
        onComplete: () -> Unit,
        onResult: (List<PdfFile>) -> Unit,
    ) {
        Needle.onMainThread().execute {
            onStart()
        }

        Needle.onBackgroundThread().execute {
            //Load
            if (allPdfFiles.isEmpty()) {
                try {
                    allPdfFiles = (Paper.book().read(
                        allPdfFilesKey,
                        HashSet<PdfFile>()
                    ))!!.filter { it.file.exists() && it.file.length() > 0 }.toHashSet()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            val result = arrayListOf<File>()
            // Iterating over a snapshot copy keeps the loop unaffected if the set is changed while
            // it runs.
            for (i in CopyOnWriteArrayList(allPdfFiles)) {
                val name = i.file.name
                if (name.contains(query, true)) {
                    result.add(i.file)
                }
            }

            Needle.onMainThread().execute {
                onResult(result.map { PdfFile(it) })
                onComplete()
            }
        }
    }

    fun registerPdfFile(file: File) {
        try {
            // Rereads storage instead of using the in-memory set, and drops files that are gone or
            // empty before adding the new one.
            allPdfFiles = (Paper.book().read(allPdfFilesKey, HashSet<PdfFile>()))!!.filter {
                it.file.exists() && it.file.length() > 0
            }.toHashSet()
            allPdfFiles.add(PdfFile(file))
            Paper.book().write(allPdfFilesKey, allPdfFiles.toHashSet())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
