/*
 * Turns an XML reply into BaseData.SPO2_C records with a SAX handler. getSPO_CList runs the parse.
 * startElement opens a record at each ITEM; characters creates the list when TYPE text is SPO2_C
 * and fills path, TIME and from. endElement adds the record to the list. Errors, or a TYPE other
 * than SPO2_C, give null.
 */
package com.fennolor.tools;

import com.fennolor.constant.BaseData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 从xml中获取SPO2_C数据
 */
public class AnalyseXML2SPO_C extends DefaultHandler{

	/**
	 * One list per parse, created only when TYPE reads SPO2_C; otherwise the result is null.
	 */
	private List<BaseData.SPO2_C> dataList;
	private BaseData.SPO2_C spo;
	private String tagName = null;
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Cleared in endElement, so whitespace between elements is not read as a value.
		tagName = localName.trim();
		if ("ITEM".equals(tagName)) {
			spo = new BaseData.SPO2_C();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A record is added only after the list exists; otherwise the next ITEM replaces it.
		if("ITEM".equals(qName.trim()) && spo != null){
			if(dataList != null){
				dataList.add(spo);
				spo = null;
			}
		}
		tagName = "";
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Not trimmed, so TYPE must match SPO2_C exactly, and FILENAME must not carry surrounding
		// whitespace for the time slicing below.
		String str = new String(ch, start, length);
		if ("TYPE".equals(tagName)) {
			if (!"SPO2_C".equals(str)) {
				return;
			}else {
				dataList = new ArrayList<BaseData.SPO2_C>();
			}
		}else if (spo != null) {
		    	if ("FILENAME".equals(tagName)) {
		    		spo.path = str;
		    		//文件名中"_"之前的部分为时间，格式化为yyyy-MM-dd HH:mm:ss
		    		str = str.substring(str.lastIndexOf("/")+1, str.length()).split("_")[0];
		    		// The part after the last slash and before the first underscore, for example
		    		// yyyyMMddHHmmss, becomes yyyy-MM-dd HH:mm:ss. Fewer than 14 characters
		    		// throws, and getSPO_CList returns null.
		    		str = str.substring(0,4)+"-"+str.substring(4,6)+"-"+str.substring(6,8)+" "+str.substring(8,10)+":"+str.substring(10,12)+":"+str.substring(12,14);
					spo.TIME = str;
		    	}else if ("FROM".equals(tagName)) {
		    		spo.from = str;
				}
		}
	}
	
	/**
	 * 从SPO2_C回复信息中，获取SPO2_C数据
	 * @param str 需要解析的字符
	 * @return 使用List返回所有匹配数据。为null时，表示格式错误。
	 */
	public static List<BaseData.SPO2_C> getSPO_CList(String str) {

		AnalyseXML2SPO_C reader = new AnalyseXML2SPO_C();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			javax.xml.parsers.SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(reader);
			// External entities resolve to empty input, so no outside resource is read.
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
