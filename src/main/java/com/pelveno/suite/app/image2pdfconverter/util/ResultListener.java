/*
 * Callback through which an operation delivers its result of type T.
 */
package com.pelveno.suite.app.image2pdfconverter.util;

public interface ResultListener<T> {
    void onResult(T data);
}
