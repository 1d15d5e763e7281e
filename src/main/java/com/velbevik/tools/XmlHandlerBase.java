/*
 * SAX handler base whose document start only passes through to DefaultHandler; subclasses supply
 * the parsing callbacks.
 */
package com.velbevik.tools;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlHandlerBase extends DefaultHandler {

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }
}
