/*
 * Maps a handler type code to a SAX handler: 0 gives a new AnalyseXML2NIBP and any other value
 * gives null, so callers must check the result before using it.
 */
package com.fennolor.tools;

import org.xml.sax.helpers.DefaultHandler;

public class AnalyseXMLFactory {

    /**根据参数返回对应的Handler*/
    public static DefaultHandler getXMLHandler(int type){
        DefaultHandler handler = null;
        switch (type) {
        case 0:
            handler = new AnalyseXML2NIBP();
            break;
        default:
            break;
        }
        return handler;
    }
}
