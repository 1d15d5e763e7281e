// Stand-in for PdfScale of es.voghdev pdfviewpager.
package es.voghdev.pdfviewpager.library.adapter;

/**
 * Zoom of a shown page: the scale and the focus point it is applied at.
 */
public class PdfScale {
    /** Scale, 1 for the page at its rendered size. */
    public float scale = 1f;
    /** X of the focus point. */
    public float centerX = 0f;
    /** Y of the focus point. */
    public float centerY = 0f;
}
