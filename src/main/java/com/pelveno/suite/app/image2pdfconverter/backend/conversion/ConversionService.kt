/*
 * Converts one file to a PDF through a remote service. convertFile zips the input in workDir, and
 * uploadConnection opens the connection and hands it to a lambda. That lambda writes the multipart
 * body, reads the status and unzips a 200 reply into a PDF beside the input. Results go only
 * through the callbacks copied from ConversionTask. Connection, host-lookup and socket exceptions
 * call onNetworkException, and every other exception calls onServerError.
 */
package com.pelveno.suite.app.image2pdfconverter.backend.conversion

import com.pelveno.suite.app.image2pdfconverter.R
import com.pelveno.suite.app.image2pdfconverter.extensions.withAppendedExtension
import com.pelveno.suite.app.image2pdfconverter.util.Constants
import com.pelveno.suite.app.image2pdfconverter.util.CopyFile
import com.pelveno.suite.app.image2pdfconverter.util.Listener
import com.pelveno.suite.app.image2pdfconverter.util.Zip
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException

class ConversionService {

    /**
     * Names the zip after the input plus .zip, so scan.png becomes workDir/scan.png.zip, and
     * returns that zip File.
     */
    private fun prepareFileForUpload(workDir: File, file: File) =
        File(workDir, file.name + ".zip").also {
            Zip.zipSingleFile(file, it)
        }

    @Throws(IOException::class)
    private fun uploadConnection(action: (connection: URLConnection, boundary: String) -> Unit, premiumUser:Boolean){
        // The Content-Type header and every delimiter in the body use this one boundary, so they
        // must all come from this same string.
        val boundary = java.lang.Long.toHexString(System.currentTimeMillis())

        // The system property "conversion.endpoint.url" points the upload at another server.
        val endpoint = if (premiumUser) Constants.PREMIUM_CONVERSION_ENDPOINT_URL else Constants.CONVERSION_ENDPOINT_URL
        with(URL(System.getProperty("conversion.endpoint.url", endpoint)).openConnection()) {
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            // Exceptions thrown by the action are not caught here and reach the handlers in
            // convertFile.
            action(this, boundary)
        }
    }

    fun convertFile(
        workDir: File,
        task: ConversionTask
    ) {
        val context = task.context
        val file = task.file
        val onProgress = task.onProgress
        val onComplete = task.onComplete
        val onNetworkException = task.onNetworkException
        val onServerError = task.onServerError
        val premiumUser = task.premiumUser
        try {
            onProgress(
                context.getString(R.string.converting),
                context.getString(R.string.starting),
                0
            )
            val fileForUpload = prepareFileForUpload(workDir, file)
            // The service's reply is saved under this name, for example scan.png.pdf.zip, before
            // it is unzipped.
            val tempZippedPdfFile = File(workDir, file.name + ".pdf.zip")
            uploadConnection({ connection, boundary ->
                onProgress(
                    context.getString(R.string.converting),
                    context.getString(R.string.uploading_file),
                    10
                )
                connection.outputStream.use { outputStream ->
                    PrintWriter(OutputStreamWriter(outputStream, "UTF-8"), true).use { writer ->
                        writer.append("--$boundary").append("\r\n")
                        writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileForUpload.name + "\"")
                            .append(
                                "\r\n"
                            )
                        writer.append(
                            "Content-Type: " + URLConnection.guessContentTypeFromName(
                                fileForUpload.name
                            )
                        )
                            .append(
                                "\r\n"
                            )
                        writer.append("Content-Transfer-Encoding: binary").append("\r\n")
                        writer.append("\r\n").flush()
                        // The upload percentage appears only in the description, and the progress
                        // value stays at 50.
                        CopyFile.withProgress(
                            fileForUpload,
                            outputStream,
                            Listener { progress: Int ->
                                onProgress(
                                    context.getString(R.string.converting),
                                    context.getString(R.string.uploading_file) + " ($progress%) ",
                                    50
                                )
                            }
                        )
                        outputStream.flush()
                        writer.append("\r\n").flush()
                        // The trailing -- marks the final boundary and closes the multipart body.
                        writer.append("--$boundary--").append("\r\n").flush()
                    }
                }
                with(connection as HttpURLConnection) {
                    // Reading responseCode completes the request. Only a 200 status leads to a
                    // download, and any other status calls onServerError without throwing.
                    when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            onProgress(
                                context.getString(R.string.converting),
                                context.getString(R.string.downloading_pdf),
                                70
                            )
                            inputStream.use {
                                FileOutputStream(tempZippedPdfFile).use { output -> CopyFile.sync(it, output) }
                            }
                            // The single extracted entry is renamed to the input path with a pdf
                            // extension appended, and onComplete receives that same path.
                            Zip.unzipSingleFile(tempZippedPdfFile, workDir)
                                .renameTo(file.withAppendedExtension("pdf"))
                            onComplete(file.withAppendedExtension("pdf"))
                        }
                        else -> onServerError()
                    }
                }
                // This runs after either response branch, so the uploaded zip is removed after a
                // server error as well.
                fileForUpload.delete()
            }, premiumUser)
            // After a non-200 reply this zip was never written, so the delete only returns false.
            tempZippedPdfFile.delete()
        } catch(e: ConnectException) {
            onNetworkException()
        } catch(e: UnknownHostException) {
            onNetworkException()
        } catch(e: SocketException) {
            onNetworkException()
        } catch(e: Exception) {
            onServerError()
        }
    }

}
