/*
 * Builds the PDF by hand: each page becomes a page object, a content stream drawing one image, and
 * a Flate-compressed RGB image object, followed by a cross-reference table.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PDF writer, which Robolectric lacks: a shadow of PdfDocument (and so of
 * PrintedPdfDocument) whose pages are bitmap canvases, one pixel a point, and whose writeTo writes
 * them as a plain PDF of page images. The pages of the last document written stay readable in
 * {@link #lastWritten}.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    public static List<Bitmap> lastWritten = new ArrayList<>();

    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();

    /**
     * Unlike Android, which throws IllegalStateException when a page is still open or the document
     * is closed, this stub starts any number of pages without checks.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        pages.add(bitmap);
        infos.add(info);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(infos);
    }

    /**
     * Android's close frees the document and makes later calls throw; here it does nothing, so
     * pages can still be added and written.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            kids.append(3 + i * 3).append(" 0 R ");
        }
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + n + " >> endobj\n");
        for (int i = 0; i < n; i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight(), obj = 3 + i * 3;
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q";
            offsets.add(pdf.size());
            write(pdf, obj + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im "
                    + (obj + 2) + " 0 R >> >> /Contents " + (obj + 1) + " 0 R >> endobj\n");
            offsets.add(pdf.size());
            write(pdf, (obj + 1) + " 0 obj << /Length " + draw.length() + " >> stream\n" + draw + "\nendstream endobj\n");
            byte[] image = rgbDeflated(page);
            offsets.add(pdf.size());
            write(pdf, (obj + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.length + " >> stream\n");
            pdf.write(image);
            write(pdf, "\nendstream endobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
        lastWritten = new ArrayList<>(pages);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] rgbDeflated(Bitmap page) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    int c = page.getPixel(x, y);
                    out.write(c >> 16);
                    out.write(c >> 8);
                    out.write(c);
                }
            }
        }
        return bytes.toByteArray();
    }
}
