/*
 * Parses an update-description XML string with a SAX reader into one SoftInfo, whose PackageInfo
 * gets the package name, version name and version code, and which also gets a size, a download
 * path and two update messages. getRemoteSoftInfo sets up the reader and feeds it the string. The
 * reader then calls startElement, characters and endElement in document order, and these share the
 * current tag name and the SoftInfo being filled. Any parse or number error makes the result null.
 */
package com.fennolor.tools;

import android.content.pm.PackageInfo;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AnalyseXML2SoftInfo extends DefaultHandler{

    //用来标志解析的元素
    private String tagName = null;
    //所需的数据模型实例
    private SoftInfo softInfo = null;

    public void startDocument() throws SAXException{}
    public void endDocument() throws SAXException{}

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        tagName = localName.trim();
        // Each softInfo element starts a fresh SoftInfo, so when there are several such elements
        // only the last one is returned.
        if("softInfo".equals(localName)){
            softInfo = new SoftInfo();
            softInfo.mPackageInfo = new PackageInfo();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The tag name is cleared on every end tag, so whitespace between elements is not stored
        // in the field that just closed.
        tagName = "";
    }

    /**
     * Text for a known tag that comes before any softInfo element hits a null softInfo and throws,
     * and getRemoteSoftInfo turns that into null. Non-numeric versionCode or size text throws
     * NumberFormatException, with the same result.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        String value = new String(ch, start, length);
        //通过判断元素的名字，来给后面数据应该放至于哪个javabean中的哪个属性的判断
        if("name".equals(tagName))     {softInfo.mPackageInfo.packageName = value;}
        else if("versionname".equals(tagName)){softInfo.mPackageInfo.versionName = value;}
        else if("versionCode".equals(tagName)){softInfo.mPackageInfo.versionCode = Integer.valueOf(value);}
        else if("size".equals(tagName)){
            softInfo.size = Integer.valueOf(value);
        }
        else if("downaddress".equals(tagName)){softInfo.downLoadPath = value;}
        else if("updatamsg_zh".equals(tagName)){softInfo.msg_zh = value;}
        else if("updatamsg_en".equals(tagName)){softInfo.msg_EN = value;}
    }

    public SoftInfo getSoftInfo(){
        return softInfo;
    }

    public static SoftInfo getRemoteSoftInfo(String xml) {
        AnalyseXML2SoftInfo handler = new AnalyseXML2SoftInfo();
        try {
            //1.获取解析工厂
            SAXParserFactory factory = SAXParserFactory.newInstance();
            //2.从解析工厂获取解析器
            SAXParser parse = factory.newSAXParser();
            //3.得到解读器
            XMLReader reader = parse.getXMLReader();
            //不解析外部实体，解析器不支持时忽略
            try {
                // External entities are switched off. A parser that rejects these features throws
                // a SAXException subclass, which is ignored so parsing still goes ahead.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            //4.设置内容处理器
            reader.setContentHandler(handler);
            //5.读取xml数据
            reader.parse(new InputSource(new StringReader(xml)));
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Null if the document held no softInfo element.
        return handler.softInfo;
    }

}
