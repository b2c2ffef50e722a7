/*
 * Extension functions on java.io.File for the converter's file screens: they create a file in a
 * directory, classify files by name suffix, pick a list icon, and format size, date and parent
 * path for display. None of them reads the file's contents; they use only its name, type flags,
 * length or timestamp. The icon lookup relies on isZip, so a directory whose name ends in .zip
 * gets the zip icon, not the folder icon.
 */
package com.pelveno.suite.app.image2pdfconverter.extensions

import android.net.Uri
import com.github.kelvio.kse.abbreviateMiddle
import com.github.kelvio.kse.md5
import com.pelveno.suite.app.image2pdfconverter.R
import java.io.File
import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Date
import kotlin.math.log10
import kotlin.math.pow

/**
 * Returns a file next to this one whose name has the given extension appended
 * @param  extension extension to the file
 */
fun File.withAppendedExtension(extension: String) = File(parentFile, "${this.name}.$extension")

/**
 * The receiver must be an existing directory, otherwise IllegalStateException is thrown. An
 * existing file with that name is returned untouched, and the boolean from createNewFile is not
 * checked.
 */
fun File.createFileIfNotExists(name: String): File {
    if (!this.isDirectory) {
        throw IllegalStateException("Cannot create a file from a file reference. The reference must be to valid existing directory.")
    }

    val file = File(this, name)
    if (!file.exists()) {
        file.createNewFile()
    }

    return file
}

/**
 * Hashes the absolute path string, not the contents, so the value changes when the file moves and
 * stays the same when its contents change.
 */
fun File.md5(): String = this.absolutePath.md5()

/**
 * These suffix tests count only regular files, so a directory always yields false.
 */
fun File.isDoc(): Boolean = this.isFile && this.name.lowercase().endsWith("doc")
fun File.isPdf(): Boolean = this.isFile && this.name.lowercase().endsWith("pdf")
fun File.isDocx(): Boolean = this.isFile && this.name.lowercase().endsWith("docx")

fun File.abbreviateName(maxLength: Int): String = this.name.abbreviateMiddle("...", maxLength)

fun File.parentPathHumanFriendlyRepresentation(): String {
    // For '/user/music' we will display 'user >> music'
    var res = parentFile.absolutePath
    // Dropping the leading separator keeps the result from starting with " >> ".
    if (res.startsWith(File.separator)) {
        res = res.substring(File.separator.length)
    }
    res = res.replace(File.separator, " >> ")
    return res
}

fun File.readableFileFize(): String {
    val size = length().toDouble()

    // Empty or missing files give a bare "0" with no unit, which also keeps log10 from being
    // called on zero.
    if (size <= 0) return "0"

    val units = arrayOf("B", "kB", "MB", "GB", "TB")
    // Counts whole steps of 1024: for 1536 bytes, log10(1536)/log10(1024) ≈ 1.06 truncates to 1,
    // and 1536/1024 formats as "1.5 kB".
    val digitGroups = (log10(size) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
}

/**
 * Uses the default locale's FULL date style. For a missing file lastModified is 0, so the epoch
 * date is shown.
 */
fun File.readableLastModified(): String = DateFormat.getDateInstance(DateFormat.FULL).format(Date(this.lastModified()))

fun File.iconResourceForExtension(): Int {
    if (this.isDirectory && !this.isZip()) return R.drawable.ic_folder

    val filename = name
    if (!filename.contains(".")) return R.drawable.ic_file

    // Takes only the text after the last dot: "a.tar.zip" gives "zip", and a name ending in a dot
    // gives an empty extension that falls through to ic_file.
    val ext = filename.substring(filename.lastIndexOf(".") + 1)

    // Comparisons ignore case, and some extensions share one drawable, such as jpg and jpeg, js
    // and javascript, and xls and xlsx.
    return when {
        ext.equals("3ds"     , ignoreCase = true) -> R.drawable.ic_3ds
        ext.equals("aac"     , ignoreCase = true) -> R.drawable.ic_aac
        ext.equals("ai"      , ignoreCase = true) -> R.drawable.ic_ai
        ext.equals("avi"     , ignoreCase = true) -> R.drawable.ic_avi
        ext.equals("bmp"     , ignoreCase = true) -> R.drawable.ic_bmp
        ext.equals("cad"     , ignoreCase = true) -> R.drawable.ic_cad
        ext.equals("cdr"     , ignoreCase = true) -> R.drawable.ic_cdr
        ext.equals("css"     , ignoreCase = true) -> R.drawable.ic_css
        ext.equals("dat"     , ignoreCase = true) -> R.drawable.ic_dat
        ext.equals("dll"     , ignoreCase = true) -> R.drawable.ic_dll
        ext.equals("dmg"     , ignoreCase = true) -> R.drawable.ic_dmg
        ext.equals("doc"     , ignoreCase = true) -> R.drawable.ic_doc
        ext.equals("docx"    , ignoreCase = true) -> R.drawable.ic_docx
        ext.equals("eps"     , ignoreCase = true) -> R.drawable.ic_eps
        ext.equals("fla"     , ignoreCase = true) -> R.drawable.ic_flv
        ext.equals("gif"     , ignoreCase = true) -> R.drawable.ic_gif
        ext.equals("html"    , ignoreCase = true) -> R.drawable.ic_html
        ext.equals("indd"    , ignoreCase = true) -> R.drawable.ic_indd
        ext.equals("iso"     , ignoreCase = true) -> R.drawable.ic_iso
        ext.equals("jpg"     , ignoreCase = true) -> R.drawable.ic_jpg
        ext.equals("jpeg"    , ignoreCase = true) -> R.drawable.ic_jpg
        ext.equals("js"      , ignoreCase = true) -> R.drawable.ic_js
        ext.equals("javascript", ignoreCase = true) -> R.drawable.ic_js
        ext.equals("midi"    , ignoreCase = true) -> R.drawable.ic_midi
        ext.equals("mov"     , ignoreCase = true) -> R.drawable.ic_mov
        ext.equals("mp3"     , ignoreCase = true) -> R.drawable.ic_mp3
        ext.equals("mpg"     , ignoreCase = true) -> R.drawable.ic_mpg
        ext.equals("pdf"     , ignoreCase = true) -> R.drawable.ic_pdf
        ext.equals("php"     , ignoreCase = true) -> R.drawable.ic_php
        ext.equals("png"     , ignoreCase = true) -> R.drawable.ic_png
        ext.equals("ppt"     , ignoreCase = true) -> R.drawable.ic_ppt
        ext.equals("pptx"    , ignoreCase = true) -> R.drawable.ic_pptx
        ext.equals("ps"      , ignoreCase = true) -> R.drawable.ic_ps
        ext.equals("psd"     , ignoreCase = true) -> R.drawable.ic_psd
        ext.equals("raw"     , ignoreCase = true) -> R.drawable.ic_raw
        ext.equals("sql"     , ignoreCase = true) -> R.drawable.ic_sql
        ext.equals("svg"     , ignoreCase = true) -> R.drawable.ic_svg
        ext.equals("tif"     , ignoreCase = true) -> R.drawable.ic_tif
        ext.equals("txt"     , ignoreCase = true) -> R.drawable.ic_txt
        ext.equals("wmv"     , ignoreCase = true) -> R.drawable.ic_wmv
        ext.equals("xls"     , ignoreCase = true) -> R.drawable.ic_xls
        ext.equals("xlsx"    , ignoreCase = true) -> R.drawable.ic_xls
        ext.equals("xml"     , ignoreCase = true) -> R.drawable.ic_xml
        ext.equals("zip"     , ignoreCase = true) -> R.drawable.ic_zip
        else -> R.drawable.ic_file
    }
}

/**
 * Only regular files count, and the dotted suffix test ignores case, so "PHOTO.JPEG" matches.
 */
fun File.isImage(): Boolean {
    return if (this.isFile) {
        name.let {
            it.endsWith(".jpg" , true) ||
            it.endsWith(".png" , true) ||
            it.endsWith(".jpeg", true)
        }
    } else {
        false
    }
}

/**
 * Unlike isImage, these look only at the name, so they also return true for directories or paths
 * that do not exist.
 */
fun File.isJpeg(): Boolean = name.let { it.endsWith(".jpg", true) || it.endsWith(".jpeg", true) }
fun File.isPng (): Boolean = name.endsWith(".png", true)
fun File.isTxt (): Boolean = name.endsWith(".txt", true)

fun File.toUri(): Uri = Uri.fromFile(this)

fun File.isZip(): Boolean = name.endsWith(".zip", true)
