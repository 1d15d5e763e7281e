/*
 * Collects key/value pairs from an XML document, pairing each key element's text with the text of
 * the next value element. Parsing runs entirely in the constructor, which registers this object as
 * the SAX content handler, so values is filled once the object exists. startElement decides
 * whether a key, a value or neither is being read, and characters gathers that element's text.
 * endElement then either remembers the text as the current key or stores it under that key.
 */
package com.velbevik.tools;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class XmlKeyValueParser extends XmlHandlerBase {
    /**
     * Keeps document order. A repeated key keeps its first position but takes the later value.
     */
    public final LinkedHashMap<String, String> values;
    final String keyTag;
    final String valueTag;

    /**
     * Text of the last key element. It starts as null, so a value seen before any key is stored
     * under a null key.
     */
    private String currentKey;
    private boolean readingKey;
    private boolean readingValue;
    /**
     * null until text arrives for the current element; reset at each start and end tag.
     */
    private StringBuilder currentText;

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // An element with no text leaves currentText null, so nothing is stored and the current
        // key carries over to the next value.
        if (currentText != null) {
            if (readingKey) {
                currentKey = currentText.toString();
            } else if (readingValue) {
                // For example, <key>a</key><integer>3</integer> stores "a" with "3". The key is
                // then reset to "" for the next pair.
                values.put(currentKey, currentText.toString());
                currentKey = "";
            }
        }
        readingKey = false;
        readingValue = false;
        currentText = null;
    }

    @Override
    public void startDocument() throws SAXException { super.startDocument(); }

    public XmlKeyValueParser(final InputSource inputSource, final String keyTag, final String valueTag) {
        values = new LinkedHashMap<>();

        this.keyTag = keyTag;
        this.valueTag = valueTag;

        final SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            final SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            try {
                // External general and parameter entities are turned off before parsing, so the
                // document does not load outside content.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // the parser may not support these features
            }
            reader.setContentHandler(this);
            // The callbacks below all run during this call, before the constructor returns.
            reader.parse(inputSource);
        } catch (ParserConfigurationException e) {
            // Errors are reported and swallowed, and values keeps the pairs completed before the
            // failure.
            ExceptionReporter.logException(e, false);
        } catch (SAXException e) {
            ExceptionReporter.logException(e, false);
        } catch (IOException e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Text gathered for an earlier element is dropped at each new start tag.
        currentText = null;
        if (localName.equals(keyTag)) {
            readingKey = true;
            readingValue = false;
        } else if (localName.equals(valueTag) ||
                ("integer".equalsIgnoreCase(valueTag) && "real".equalsIgnoreCase(localName))) {
            // When valueTag is "integer" in any case, "real" elements count as values too, so
            // <real>2.5</real> stores "2.5".
            readingKey = false;
            readingValue = true;
        }else {
            // Any other element stops both modes, so its text is ignored.
            readingKey = false;
            readingValue = false;
        }
    }

    @Override
    public void characters(char[] chars, int start, int length) {
        // SAX may split one text node across several calls, so the pieces are appended until the
        // end tag.
        if (readingKey || readingValue) {
            if (currentText == null) {
                currentText = new StringBuilder();
            }
            currentText.append(chars, start, length);
        }
    }
}
