/*
 * Uses a SparseBooleanArray as a set of selected int keys: a key counts as present only when
 * stored as true.
 */
@file:JvmName("SparseBooleanArrayKt")

package com.pelveno.suite.app.image2pdfconverter

import android.util.SparseBooleanArray

fun SparseBooleanArray.has(key: Int): Boolean {
    return get(key, false)
}

fun SparseBooleanArray.toogle(key: Int) {
    if (has(key)) {
        delete(key)
        return
    }
    put(key, true)
}

fun SparseBooleanArray.getSelectedItems(): List<Int> {
    val list = ArrayList<Int>(size())
    // Keys come back in ascending order.
    for (i in 0 until size()) {
        list.add(keyAt(i))
    }
    return list
}
