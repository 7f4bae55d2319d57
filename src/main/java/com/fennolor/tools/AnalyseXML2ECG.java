/*
 * Turns an XML reply into BaseData.ECG records with a SAX handler. getECGList runs the parse.
 * startElement opens a record at each ITEM; characters creates the result list when TYPE text is
 * ECG and fills the record from FILENAME, FROM and RANK text. endElement then adds the record to
 * the list. Any parse or conversion error makes the result null.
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
 * 从xml中获取ECG数据
 */
public class AnalyseXML2ECG extends DefaultHandler{

	/**
	 * One list per parse; it is created only when TYPE reads ECG, so a reply without that TYPE
	 * gives null.
	 */
	private List<BaseData.ECG> dataList;
    private BaseData.ECG ecg;
	private String tagName = null;
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// tagName names the element whose text characters receives next. endElement clears it, so
		// whitespace between elements is not read as a value.
		tagName = localName.trim();
		if ("ITEM".equals(tagName)) {
			ecg = new BaseData.ECG();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A record is added only once the list exists; otherwise it stays pending until the next
		// ITEM replaces it.
		if ("ITEM".equals(qName.trim()) && ecg!=null) {
			if(dataList!=null){
				dataList.add(ecg);
				ecg = null;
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
		// Trimmed, so whitespace around TYPE and the values is ignored.
		String str = new String(ch, start, length).trim();
        if("TYPE".equals(tagName)){
        	if (!"ECG".equals(str)){
				return;
			}else {
                dataList = new ArrayList<BaseData.ECG>();
			}
		}else if (ecg != null) {
        	if ("FILENAME".equals(tagName)) {
        		ecg.path = str;
        		//文件名中"_"之前的部分为时间，格式化为yyyy-MM-dd HH:mm:ss
        		str = str.substring(str.lastIndexOf("/")+1, str.length()).split("_")[0];
        		str = str.substring(0,4)+"-"+str.substring(4,6)+"-"+str.substring(6,8)+" "+str.substring(8,10)+":"+str.substring(10,12)+":"+str.substring(12,14);
        		ecg.TIME = str;
			}else if ("FROM".equals(tagName)) {
				ecg.from=str;
			}else if ("RANK".equals(tagName)) {
				// Non-numeric RANK text throws NumberFormatException; getECGList catches it and
				// returns null.
				ecg.RANK=Integer.valueOf(str);
			}
		}
	}
	
	/**
	 * 从ECG回复信息中，获取ECG数据
	 * @param str 需要解析的字符
	 * @return 使用List返回所有匹配数据。为null时，表示格式错误。
	 */
	public static List<BaseData.ECG> getECGList(String str) {

		AnalyseXML2ECG reader = new AnalyseXML2ECG();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(reader);
			// Every external entity resolves to empty input, so the parse never reads an outside
			// resource.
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
		// Returns null if no TYPE of ECG was seen.
		return reader.dataList;
	}

}
