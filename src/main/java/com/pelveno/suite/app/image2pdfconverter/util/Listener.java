/*
 * Callback receiving one value; CopyFile uses it for progress percentages.
 */
package com.pelveno.suite.app.image2pdfconverter.util;

public interface Listener<T> {
    void handle(T value);
}
