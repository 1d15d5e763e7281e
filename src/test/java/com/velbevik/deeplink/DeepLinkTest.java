/*
 * Checks how a DeepLink, built either from a server JSON item with a boolean in front or from an
 * int and a url, derives its url, document key, title and kind. Each test builds its links afresh
 * and asserts on public fields or predicates, so no state is shared between tests.
 */
package com.velbevik.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A trip menu item as the agency's server sends it and the menu shows and routes it. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void anItemWithOnlyADocumentOpensThatDocumentInTheApp() throws JSONException {
        // With a document and no url, the link takes the fixed in-app document url, a key of doc_
        // plus the document id (42 gives doc_42), and the presigned url rather than the plain one.
        DeepLink link = new DeepLink(false, new JSONObject(
                "{\"name\":\"Voucher\",\"document\":{\"id\":42,\"url\":\"https://x/v.pdf\",\"presigned_url\":\"https://x/v.pdf?sig=1\"}}"));
        assertEquals("mtrip://and_doc", link.url);
        assertEquals("doc_42", link.documentKey);
        assertEquals("https://x/v.pdf?sig=1", link.presignedUrl);
    }

    @Test
    public void aTitleFallsBackToTheNameWhenItsLanguageIsMissingOrBlank() throws JSONException {
        // fr has a title; de holds only a space, so like the absent es it falls back to the name.
        DeepLink link = new DeepLink(false, new JSONObject(
                "{\"name\":\"Expenses\",\"url\":\"mtrip://expense\",\"translations\":{\"fr\":\"Dépenses\",\"de\":\" \"}}"));
        assertEquals("Dépenses", link.getTranslation("fr"));
        assertEquals("Expenses", link.getTranslation("de"));
        assertEquals("Expenses", link.getTranslation("es"));
    }

    @Test
    public void chatIsBrowsableUnlessHiddenAndWebOrArticleItemsNeverAre() throws JSONException {
        // A true first argument makes the chat link not browsable; the https and article links are
        // not browsable even with false.
        assertTrue(new DeepLink(false, new JSONObject("{\"url\":\"mtrip://chatsdk\"}")).isBrowsable());
        assertFalse(new DeepLink(true, new JSONObject("{\"url\":\"mtrip://chatsdk\"}")).isBrowsable());
        assertFalse(new DeepLink(false, new JSONObject("{\"url\":\"https://agency.example\"}")).isBrowsable());
        assertFalse(new DeepLink(false, new JSONObject("{\"url\":\"mtrip://article/12\"}")).isBrowsable());
        assertTrue(new DeepLink(false, new JSONObject("{\"url\":\"mtrip://expense\"}")).isBrowsable());
    }

    @Test
    public void menuKindsMatchWhateverTheCaseButPrefixKindsDoNot() {
        // VCC matches in upper case, but the deep link check fails on the upper-case form, and
        // only the https form passes isWhatsAppLink.
        assertTrue(new DeepLink(0, "MTRIP://VCC").isVcc());
        assertTrue(new DeepLink(0, "mtrip://deeplink?ap=x").isDeeplink());
        assertFalse(new DeepLink(0, "MTRIP://DEEPLINK?ap=x").isDeeplink());
        assertTrue(DeepLink.isWhatsAppLink("https://wa.me/68912345"));
        assertFalse(DeepLink.isWhatsAppLink("http://wa.me/68912345"));
    }
}
