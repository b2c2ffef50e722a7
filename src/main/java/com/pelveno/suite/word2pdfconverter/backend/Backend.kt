/*
 * Coordinates PDF searches, lookups of recently converted files and the conversion of selected
 * files into PDFs in a shared work directory. Searches and conversions run inside the background
 * helper, and each caller's task is wrapped in a proxy whose callbacks post back through ui before
 * reaching the caller. A multiple conversion becomes one proxy per file, converted one after
 * another, with finished files gathered into a shared result list that is handed to the caller's
 * completion callback after the loop.
 */
package com.pelveno.suite.word2pdfconverter.backend

import android.os.Environment

import com.pelveno.suite.app.image2pdfconverter.backend.PdfLibraryServiceLocal
import com.pelveno.suite.app.image2pdfconverter.backend.RecentlyConvertedPdfServiceLocal
import com.pelveno.suite.app.image2pdfconverter.backend.conversion.ConversionService
import com.pelveno.suite.app.image2pdfconverter.backend.conversion.ConversionTask
import com.pelveno.suite.app.image2pdfconverter.backend.conversion.MultipleConversionTask
import com.pelveno.suite.app.image2pdfconverter.backend.pdf.PdfFilesSearchTask
import com.pelveno.suite.app.image2pdfconverter.extensions.background
import com.pelveno.suite.app.image2pdfconverter.extensions.percentRelativeTo
import com.pelveno.suite.app.image2pdfconverter.extensions.ui

import org.puremm.image2pdf.gp.R

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class Backend private constructor() {

    companion object {
        /**
         * Built once on first access to the companion; the private constructor leaves this the
         * only instance, so all callers share its work directory and selection list.
         */
        val sharedInstance = Backend()
    }

    private val recentlyConvertedPdfServiceLocal = RecentlyConvertedPdfServiceLocal()


    private val pdfLibraryServiceLocal = PdfLibraryServiceLocal()


    internal val conversionService = ConversionService()

    /**
     * Sits under the external storage root and is created by the init block when missing.
     */
    val workDir = File(Environment.getExternalStorageDirectory(), "image2pdf")

    val imageSelection = ArrayList<File>()


    init {
        if (!workDir.exists()) {
            workDir.mkdirs()
        }
    }


    fun searchPdfFiles(task: PdfFilesSearchTask) {
        background {
            val proxy = createSearchPdfFilesProxyTask(task)
            pdfLibraryServiceLocal.searchPdfFiles(proxy)
        }
    }

    /**
     * Copies only the query and cache flag, and always searches from the external storage root
     * whatever root the caller set; every callback is forwarded through ui.
     */
    private fun createSearchPdfFilesProxyTask(task: PdfFilesSearchTask): PdfFilesSearchTask {
        val proxy = PdfFilesSearchTask()
        proxy.acceptWholeCachedResults = task.acceptWholeCachedResults
        proxy.query = task.query
        proxy.root = Environment.getExternalStorageDirectory()
        proxy.onStart = {
            proxy.ui {
                task.onStart()
            }
        }
        proxy.onResult = {
            proxy.ui {
                task.onResult(it)
            }
        }
        proxy.onComplete = {
            proxy.ui {
                task.onComplete()
            }
        }
        return proxy
    }

    fun searchRecentConvertedPdfFiles(
        query: String,
        onStart: () -> Unit,
        onComplete: () -> Unit,
        onResult: (List<PdfFile>) -> Unit
    ) {
        // Callbacks go to the service unwrapped, so they are not moved through ui here.
        recentlyConvertedPdfServiceLocal.searchRecentConvertedPdfFiles(query, onStart, onComplete, onResult)
    }


    fun convert(task: MultipleConversionTask) {
        background {
            val taskList = ArrayList<ConversionTask>()
            val context = task.context
            val resultList = ArrayList<File>()

            task.fileMap.entries.forEach {
                taskList.add(createProxyForSingleConversionTask(resultList, it, task))
            }
            // Counter is the number of files already handed to the service, so with three files
            // the progress is computed from 0, 1 and 2 and never from the total itself.
            var counter = 0
            val total = taskList.size
            taskList.forEach {
                // Read here, as the counter moves on before the posted progress runs.
                val progress = counter.percentRelativeTo(total).toInt()
                ui {
                    task.onProgress(context.getString(R.string.converting), context.getString(
                        R.string.converting_file, it.file.name), progress)
                }
                // Files are converted in map order, each into workDir.
                conversionService.convertFile(workDir, it)
                counter += 1
            }

            // Posted after the loop; resultList holds only the files whose proxies reached
            // onComplete by then.
            ui {
                task.onComplete(resultList)
            }
        }
    }

    /**
     * Builds the per-file task that routes service callbacks to the controller stored for that
     * file.
     */
    private fun createProxyForSingleConversionTask(resultList:ArrayList<File>,
                                                   entry: Map.Entry<File, MultipleConversionTask.ConversionTaskController>, task: MultipleConversionTask): ConversionTask {
        val proxy = ConversionTask()
        proxy.context = task.context
        proxy.mustWaitAd = task.mustWaitAd
        proxy.file = entry.key
        proxy.onServerError = {
            proxy.ui {
                entry.value.onServerError()
            }
        }
        proxy.onNetworkException = {
            proxy.ui {
                entry.value.onNetworkException()
            }
        }
        proxy.onProgress = { title, description, value ->
            proxy.ui {
                entry.value.onProgress(title, description, value)
            }
        }
        // Registration and the result list update run before the ui post, so the file is recorded
        // even if the UI step never runs.
        proxy.onComplete = { finalFile ->
            // Remember the result among the recently converted files
            registerPdfFile(finalFile)

            resultList.add(finalFile)

            proxy.ui {
                entry.value.onProgress(proxy.context.getString(R.string.converting),
                    proxy.context.getString(R.string.done), 100)
                entry.value.onComplete(finalFile)
            }
        }
        return proxy
    }

    fun registerPdfFile(file:File) {
        recentlyConvertedPdfServiceLocal.registerPdfFile(file)
    }

    /**
     * Names have one-second resolution, so two calls within the same second give the same name and
     * createOutputFile would replace the earlier file.
     */
    fun getDefaultOutputFileName(): String {
        return SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date()) + ".pdf"
    }

    /**
     * Any existing file with this name is deleted and an empty one created in its place.
     */
    fun createOutputFile(fileName:String): File {
        val outFile = File(workDir, fileName)
        if (outFile.exists()) {
            outFile.delete()
        }
        outFile.createNewFile()
        return outFile
    }
}
