// Stand-in for pdfium-android (a renderer whose native code no JVM loads): reads the page count and
// page sizes of the real file with pdfbox-android and draws every page blank. A file that is no PDF
// fails with an IOException, as the callers expect.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opens a PDF with pdfbox-android only to record each page's media-box size, rounded to whole
 * points, then closes it; later calls answer from that list.
 */
public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return newDocument(fd, null);
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return open(PDDocument.load(input, password == null ? "" : password));
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return open(PDDocument.load(data, password == null ? "" : password));
    }

    private PdfDocument open(PDDocument document) throws IOException {
        try {
            List<Size> sizes = new ArrayList<>();
            for (PDPage page : document.getPages()) {
                sizes.add(new Size(Math.round(page.getMediaBox().getWidth()), Math.round(page.getMediaBox().getHeight())));
            }
            return new PdfDocument(sizes);
        } finally {
            document.close();
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.size();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public Size getPageSize(PdfDocument doc, int index) {
        return doc.pageSizes.get(index);
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return getPageSize(doc, index).getWidth();
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return getPageSize(doc, index).getHeight();
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        // Only fills the bitmap white, unlike pdfium, which draws the page's content.
        bitmap.eraseColor(Color.WHITE);
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return Collections.emptyList();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        // Always empty here, unlike pdfium, which reads the page's links.
        return Collections.emptyList();
    }

    /** Maps a rectangle in page points (origin bottom left) onto the drawn area of the page. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        Size page = getPageSize(doc, pageIndex);
        float scaleX = (float) sizeX / page.getWidth();
        float scaleY = (float) sizeY / page.getHeight();
        return new RectF(startX + coords.left * scaleX, startY + (page.getHeight() - coords.top) * scaleY,
                startX + coords.right * scaleX, startY + (page.getHeight() - coords.bottom) * scaleY);
    }

    public void closeDocument(PdfDocument doc) {
    }
}
