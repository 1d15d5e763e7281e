// Stand-in for PdfScale of es.voghdev pdfviewpager (short name a.e).
package es.voghdev.pdfviewpager.library.a;

/**
 * Zoom of a shown page: the scale and the focus point it is applied at.
 */
public class e {
    /** Scale, 1 for the page at its rendered size. */
    public float a = 1f;
    /** X of the focus point. */
    public float b = 0f;
    /** Y of the focus point. */
    public float c = 0f;
}
