// Stand-in for PdfRendererParams of es.voghdev pdfviewpager (short name a.d_2).
package es.voghdev.pdfviewpager.library.a;

import android.graphics.Bitmap;

/**
 * How the pages of a PDF are rendered: bitmap size, quality, pages kept off screen and the
 * bitmap config.
 */
public class d_2 {
    /** Width of a page bitmap in pixels. */
    public int a;
    /** Height of a page bitmap in pixels. */
    public int b;
    /** Render quality, the scale applied to the page size. */
    public float c = 1f;
    /** Number of pages kept off screen. */
    public int d = 1;
    /** Config of the page bitmaps. */
    public Bitmap.Config e = Bitmap.Config.ARGB_8888;
}
