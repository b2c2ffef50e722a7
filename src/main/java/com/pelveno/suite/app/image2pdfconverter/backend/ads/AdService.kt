/*
 * Declares AdService as an empty class with no fields or methods.
 */
package com.pelveno.suite.app.image2pdfconverter.backend.ads

class AdService
