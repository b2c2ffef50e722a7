/*
 * Server endpoint URLs and upload size limits, in bytes, for standard and premium conversion.
 */
package com.pelveno.suite.app.image2pdfconverter.util;

public class Constants {
    public static final String CONVERSION_ENDPOINT_URL = "https://conversion-server.example:8080/conversion/convert_to_pdf";
    /**
     * Equals 52,428,800 bytes; the product is computed in int and then widened to long.
     */
    public static final long MAX_FILE_SIZE = 50 * 1024 * 1024; //50mb
    public static final String PREMIUM_CONVERSION_ENDPOINT_URL = "https://conversion-server.example:8080/conversion/convert_to_pdf";
    public static final long PREMIUM_MAX_FILE_SIZE = 200 * 1024 * 1024; //200mb
}
