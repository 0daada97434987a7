/*
 * A SAX handler base that collects one object per itemTag element. Subclasses create the object in
 * newItem and store each child element's trimmed text through set. Text is buffered per element,
 * and the finished object is added to the list when its closing tag is reached.
 */
package cn.cymevik.mt.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析xml的公共部分：每个itemTag元素成为一项，其子元素的文本交给set
 */
public abstract class ItemHandler<T> extends DefaultHandler {
	private final String itemTag;
	private List<T> list = new ArrayList<T>();
	private T item;
	private StringBuilder text = new StringBuilder();

	protected ItemHandler(String itemTag) {
		this.itemTag = itemTag;
	}

	protected abstract T newItem();

	protected abstract void set(T item, String tag, String text);

	public List<T> getData() {
		return list;
	}

	@Override
	public void startDocument() {
		// 实例可能被重复使用，每次解析重新开始
		list = new ArrayList<T>();
		// A parse that failed partway leaves no half-built item behind for the next document.
		item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals(itemTag)) {
			item = newItem();
		}
		// The buffer is cleared at every start tag, so for nested children only the text after the
		// last start tag reaches set.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// 文本可能分多次到达
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Elements outside an item, such as a channel-level title, are skipped.
		if (item == null) {
			return;
		}
		if (qName.equals(itemTag)) {
			list.add(item);
			item = null;
		} else {
			set(item, qName, text.toString().trim());
		}
	}
}
