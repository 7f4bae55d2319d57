/*
 * Turns an XML reply into BaseData.SPO2_S records with a SAX handler. getSPO_SList runs the parse.
 * startElement opens a record at each ITEM; characters creates the list when TYPE text is SPO2_S
 * and fills SPO2, PR, PI and TIME. endElement adds the record to the list. Errors, or another
 * TYPE, give null.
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
 * 从xml中获取SPO2_S数据
 */
public class AnalyseXML2SPO_S extends DefaultHandler{

	/**
	 * One list per parse; only created when TYPE reads SPO2_S.
	 */
	private List<BaseData.SPO2_S> dataList;
	private BaseData.SPO2_S spo;
	private String tagName = null;
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// endElement clears this, so text between elements is not credited to the closed tag.
		tagName = localName.trim();
		if ("ITEM".equals(tagName)) {
			spo = new BaseData.SPO2_S();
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
		// Untrimmed, so TYPE must read exactly SPO2_S, and number fields must hold only digits.
		String str = new String(ch, start, length);
		if ("TYPE".equals(tagName)) {
			if (!"SPO2_S".equals(str)) {
				return;
			}else {
				dataList = new ArrayList<BaseData.SPO2_S>();
			}
		}else if (spo !=null ) {
			if ("SPO2".equals(tagName)) {
				// A non-numeric SPO2 or PR throws NumberFormatException, which getSPO_SList turns
				// into null. PI and TIME stay strings.
				spo.SPO2 =Integer.valueOf(str);
			}else if ("PR".equals(tagName)) {
				spo.PR=Integer.valueOf(str);
			}else if ("PI".equals(tagName)) {
				spo.PI=str;
			}else if ("TIME".equals(tagName)) {
				spo.TIME=str;
			}
		}
	}
	
	/**
	 * 从SPO2回复信息中，获取SPO2数据
	 * @param str 需要解析的字符
	 * @return 使用List返回所有匹配数据。为null时，表示格式错误。
	 */
	public static List<BaseData.SPO2_S> getSPO_SList(String str) {

		AnalyseXML2SPO_S reader = new AnalyseXML2SPO_S();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(reader);
			// External entities resolve to empty input, so the parse reads nothing beyond the
			// string.
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xmlReader.parse(new InputSource(new StringReader(str)));
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return reader.dataList;
	}
}
