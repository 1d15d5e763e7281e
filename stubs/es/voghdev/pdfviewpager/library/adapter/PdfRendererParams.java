// Stand-in for PdfRendererParams of es.voghdev pdfviewpager.
package es.voghdev.pdfviewpager.library.adapter;

import android.graphics.Bitmap;

/**
 * How the pages of a PDF are rendered: bitmap size, quality, pages kept off screen and the
 * bitmap config.
 */
public class PdfRendererParams {
    /** Width of a page bitmap in pixels. */
    public int width;
    /** Height of a page bitmap in pixels. */
    public int height;
    /** Render quality, the scale applied to the page size. */
    public float renderQuality = 1f;
    /** Number of pages kept off screen. */
    public int offScreenSize = 1;
    /** Config of the page bitmaps. */
    public Bitmap.Config config = Bitmap.Config.ARGB_8888;
}
