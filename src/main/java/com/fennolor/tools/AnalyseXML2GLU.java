/*
 * Turns an XML reply into BaseData.GLU records with a SAX handler. getGLUPList runs the parse.
 * startElement opens a record at each ITEM; characters creates the list when TYPE text is GLU and
 * stores GLU and TIME text. endElement adds the record to the list. A parse error gives null, and
 * so does a reply whose TYPE is not GLU.
 */
package com.fennolor.tools;

import com.fennolor.constant.BaseData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 从xml中获取GLU数据
 */
public class AnalyseXML2GLU extends DefaultHandler{

	/**
	 * One list per parse, created only when TYPE reads GLU, so a reply of another type gives null.
	 */
	private List<BaseData.GLU> dataList;
	private BaseData.GLU glu;
	private String tagName = null;
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// endElement clears tagName, so text between elements is not taken for the last tag.
		tagName = localName.trim();
		if ("ITEM".equals(tagName)) {
			glu = new BaseData.GLU();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
        // A record is added only after the list exists; otherwise the next ITEM replaces it.
        if("ITEM".equals(qName.trim()) && glu != null) {
            if (dataList != null) {
                dataList.add(glu);
                glu = null;
            }
		}
		tagName ="";
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Not trimmed, so TYPE must read exactly GLU, and values keep any whitespace they arrive
		// with.
		String str = new String(ch, start, length);
		if ("TYPE".equals(tagName)) {
			if (!"GLU".equals(str)) {
				return;
			}else {
				dataList = new ArrayList<BaseData.GLU>();
			}
		}else if (glu!=null) {
			if ("GLU".equals(tagName)) {
				// Both values stay strings, so no number conversion can fail in this handler.
				glu.GLU=str;
			}else if ("TIME".equals(tagName)) {
				glu.TIME=str;
			}
		}
	}
	
	/**
	 * 从GLU回复信息中，获取GLU数据
	 * @param str 需要解析的字符
	 * @return 使用List返回所有匹配数据。为null时，表示格式错误。
	 */
	public static  List<BaseData.GLU> getGLUPList(String str) {

		AnalyseXML2GLU reader = new AnalyseXML2GLU();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(reader);
			// External entities resolve to empty input, so nothing outside the string is read.
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xmlReader.parse(new InputSource(new StringReader(str)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return reader.dataList;
	}
		
}
