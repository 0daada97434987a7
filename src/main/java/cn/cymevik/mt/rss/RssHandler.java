package cn.cymevik.mt.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析资讯xml：rss/channel/item
 */
public class RssHandler extends DefaultHandler {
	private List<RssItem> list = new ArrayList<RssItem>();
	private RssItem item;
	private StringBuilder text = new StringBuilder();

	public List<RssItem> getData() {
		return list;
	}

	@Override
	public void startDocument() {
		list = new ArrayList<RssItem>();
		item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("item")) {
			item = new RssItem();
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// 文本可能分多次到达
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (item == null) {
			return;
		}
		String s = text.toString().trim();
		if (qName.equals("title")) {
			item.setTitle(s);
		} else if (qName.equals("link")) {
			item.setLink(s);
		} else if (qName.equals("description")) {
			item.setDescription(s);
		} else if (qName.equals("pubDate")) {
			item.setPubDate(s);
		} else if (qName.equals("img")) {
			item.setImg(s);
		} else if (qName.equals("comments")) {
			item.setComments(s);
		} else if (qName.equals("item")) {
			list.add(item);
			item = null;
		}
	}
}
