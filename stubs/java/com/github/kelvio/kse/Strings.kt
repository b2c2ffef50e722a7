// Stand-in for com.github.kelvio.kse, which the registry does not serve: the String extensions that
// FileKt calls.
package com.github.kelvio.kse

import java.security.MessageDigest

/**
 * Cuts the middle out so the result has at most [length] characters, [middle] standing for the
 * cut. A string that fits, or a length too short to keep a character on each side, is returned as
 * it is.
 */
fun String.abbreviateMiddle(middle: String, length: Int): String {
    if (this.length <= length || length < middle.length + 2) return this
    val kept = length - middle.length
    val head = kept / 2 + kept % 2
    return substring(0, head) + middle + substring(this.length - kept / 2)
}

/** The hex MD5 of the string's UTF-8 bytes. */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
