package com.adventnet.zoho.client.report.advancedtool;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Answers every external entity with empty input, so reading the queries XML never loads a DTD.
 */
public class DummyEntityResolver implements EntityResolver {

    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
