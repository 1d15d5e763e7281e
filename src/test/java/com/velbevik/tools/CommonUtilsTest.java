/*
 * Pins three CommonUtils helpers: parsing the query of deep-link menu items, mapping a document
 * URL to a MIME type, and formatting a transfer rate. The expected values are exact strings, so
 * any change to the parsing rules, the extension table or the rounding shows up here.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the trip menu's link items, the document viewer and the download progress. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    /** A mtrip://deeplink menu item carries its target in the "ap" parameter. */
    @Test
    public void queryParamsKeepWellFormedPairsAfterTheLastQuestionMark() {
        // Only the text after the last '?' counts. "x=1" comes before it, "broken" has no '=',
        // "empty=" has no value and "a=b=c" has two '=', so ap is the single entry left.
        HashMap<String, String> params = CommonUtils.parseQueryParams("mtrip://deeplink?x=1?ap=mtrip://vcc&broken&empty=&a=b=c");
        assertEquals("mtrip://vcc", params.get("ap"));
        assertEquals(1, params.size());
    }

    @Test
    public void noUrlGivesNoParams() {
        // Both a null URL and a URL that ends in '?' give an empty map, not null.
        assertTrue(CommonUtils.parseQueryParams(null).isEmpty());
        assertTrue(CommonUtils.parseQueryParams("mtrip://deeplink?").isEmpty());
    }

    @Test
    public void aDocumentsTypeComesFromTheFirstKnownExtensionInItsUrl() {
        assertEquals("application/pdf", CommonUtils.mimeType("https://cdn.example/voucher.pdf"));
        // A .docx URL still gets the msword type.
        assertEquals("application/msword", CommonUtils.mimeType("https://cdn.example/letter.docx"));
        // The first known extension wins: .pdf comes before .txt in the query.
        assertEquals("application/pdf", CommonUtils.mimeType("a.pdf?x=.txt"));
        // PNG is reported as image/jpeg.
        assertEquals("image/jpeg", CommonUtils.mimeType("ticket.png"));
        assertEquals("*/*", CommonUtils.mimeType("archive.zip"));
        assertEquals("*/*", CommonUtils.mimeType(null));
    }

    @Test
    public void aTransferRateUsesPowersOf1024() {
        // 1536 / 1024 = 1.5, shown with one decimal, while 3 × 1024² shows as a whole 3.
        assertEquals("1.5 Kb/s", CommonUtils.formatRate(1536, RuntimeEnvironment.getApplication()));
        assertEquals("3 Mb/s", CommonUtils.formatRate(3L * 1024 * 1024, RuntimeEnvironment.getApplication()));
    }
}
