package cn.cymevik.mt.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析图片xml：rss/channel/item
 */
public class Image_RssHandler extends DefaultHandler {
	private List<Image_RssItem> list = new ArrayList<Image_RssItem>();
	private Image_RssItem item;
	private StringBuilder text = new StringBuilder();

	public List<Image_RssItem> getData() {
		return list;
	}

	@Override
	public void startDocument() {
		list = new ArrayList<Image_RssItem>();
		item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("item")) {
			item = new Image_RssItem();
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
		if (qName.equals("title")) {
			item.setTitle(s);
		} else if (qName.equals("link")) {
			item.setLink(s);
		} else if (qName.equals("img")) {
			item.setImg(s);
		} else if (qName.equals("item")) {
			list.add(item);
			item = null;
		}
	}
}
