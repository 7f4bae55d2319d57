/*
 * Turns an XML reply into BaseData.NIBP records with a SAX handler. getNIBPList prints the reply
 * and runs the parse. startElement opens a record at each ITEM; characters creates the list when
 * TYPE text is NIBP and fills SYS, DIA, PR, RANK and TIME. endElement adds the record to the list.
 * A parse or number error gives null, and so does a reply of another type.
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
 * 从xml中获取NIBP数据
 */
public class AnalyseXML2NIBP extends DefaultHandler{
	
	/**暂存列表*/
	private List<BaseData.NIBP> dataList;
	
	private BaseData.NIBP nibp;
	private String tagName = null;
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Cleared in endElement, so text between elements is not assigned to the previous tag.
		tagName = localName.trim();
		if ("ITEM".equals(tagName)) {
			nibp = new BaseData.NIBP();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("ITEM".equals(qName.trim())) {
			// A record is added only once the list exists; otherwise it waits and is replaced at
			// the next ITEM.
			if (nibp != null && dataList != null) {
				dataList.add(nibp);
				nibp = null;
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
		String str = new String(ch, start, length);
		if ("TYPE".equals(tagName)) {
			//如果解析到的是type标签，并且type内容为NIBP，才记录
			if ("NIBP".equals(str)) {
				dataList = new ArrayList<BaseData.NIBP>();
			}
		}else if (nibp != null) {			
			if ("SYS".equals(tagName)) {
				// Integer.valueOf gets untrimmed text, so any non-digit character, whitespace
				// included, throws. The parse then ends and getNIBPList returns null.
				nibp.SYS = Integer.valueOf(str);
			}else if ("DIA".equals(tagName)) {
				nibp.DIA = Integer.valueOf(str);
			}else if ("PR".equals(tagName)) {
				nibp.PR = Integer.valueOf(str);
			}else if ("RANK".equals(tagName)) {
				nibp.RANK = Integer.valueOf(str);
			}else if ("TIME".equals(tagName)) {
				nibp.TIME = str;
			}
		}
	};
	
	/**
	 * 从NIBP回复信息中，获取NIBP数据
	 * @param str 需要解析的字符
	 * @return 使用List返回所有匹配数据。为null时，表示格式错误。
	 */
	public static List<BaseData.NIBP> getNIBPList(String str) {
		AnalyseXML2NIBP reader = new AnalyseXML2NIBP();
		try {
			System.out.println("需要解析的数据:"+str);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(reader);
			// External entities resolve to empty input, so nothing beyond the given string is
			// read.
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
