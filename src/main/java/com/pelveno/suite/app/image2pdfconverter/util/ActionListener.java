/*
 * Single-method callback that receives one value of type T.
 */
package com.pelveno.suite.app.image2pdfconverter.util;

public interface ActionListener<T> {
    void handle(T param);
}
