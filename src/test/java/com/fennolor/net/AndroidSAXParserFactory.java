package com.fennolor.net;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Host stand-in for Android's default SAX parser. On Android, SAXParserFactory.newInstance() gives
 * a reader that processes namespaces (org.apache.harmony.xml.ExpatReader), so startElement gets the
 * localName the AnalyseXML2* parsers read. The JDK's default factory, which Robolectric uses, is not
 * namespace-aware and passes "" as localName. Chosen with the system property
 * javax.xml.parsers.SAXParserFactory=com.fennolor.net.AndroidSAXParserFactory.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance() skips the javax.xml.parsers.SAXParserFactory property. newInstance()
     * would find this class again, and every construction would build another one without end.
     */
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        // Namespace awareness is on before any parser is made, so parsers from a plain
        // newInstance() fill in localName. A caller's setNamespaceAware(false) still turns it off
        // for later parsers.
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Each call builds a fresh parser from the delegate, so features and awareness set before
        // this call apply to it.
        return jdk.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        jdk.setNamespaceAware(awareness);
    }

    @Override
    public boolean isNamespaceAware() {
        return jdk.isNamespaceAware();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
