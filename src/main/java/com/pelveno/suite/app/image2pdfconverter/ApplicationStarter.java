/*
 * Runnable that, when run by whatever thread executes it, hands the stored application to
 * NativeLoader.load.
 */
package com.pelveno.suite.app.image2pdfconverter;

import app.nativeloader.NativeLoader;

class ApplicationStarter implements Runnable {

    final Image2PdfApplication application;

    ApplicationStarter(Image2PdfApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        NativeLoader.load(this.application);
    }
}
