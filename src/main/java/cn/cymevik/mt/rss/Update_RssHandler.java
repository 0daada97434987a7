package cn.cymevik.mt.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析版本更新xml：update/version,url,description
 */
public class Update_RssHandler extends DefaultHandler {
	private List<UpdataInfoItem> list = new ArrayList<UpdataInfoItem>();
	private UpdataInfoItem item;
	private StringBuilder text = new StringBuilder();

	public List<UpdataInfoItem> getData() {
		return list;
	}

	@Override
	public void startDocument() {
		// 实例被重复使用，每次解析重新开始
		list = new ArrayList<UpdataInfoItem>();
		item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("update")) {
			item = new UpdataInfoItem();
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (item == null) {
			return;
		}
		String s = text.toString().trim();
		if (qName.equals("version")) {
			item.setVersion(s);
		} else if (qName.equals("url")) {
			item.setUrl(s);
		} else if (qName.equals("description")) {
			item.setDescription(s);
		} else if (qName.equals("update")) {
			list.add(item);
			item = null;
		}
	}
}
