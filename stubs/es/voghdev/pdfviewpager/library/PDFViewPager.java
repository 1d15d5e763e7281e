// Stand-in for PDFViewPager of es.voghdev pdfviewpager: the pager that shows the pages of a PDF.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for PDF pages. The adapter that renders the pages is set by the caller.
 */
public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
