/*
 * Builds an RssItem for each item element, mapping title, link, description, pubDate, img and
 * comments child text to their setters. Unknown tags are dropped, and the matching is
 * case-sensitive.
 */
package cn.cymevik.mt.rss;

/**
 * 解析资讯xml：rss/channel/item
 */
public class RssHandler extends ItemHandler<RssItem> {
	public RssHandler() {
		super("item");
	}

	@Override
	protected RssItem newItem() {
		return new RssItem();
	}

	@Override
	protected void set(RssItem item, String tag, String s) {
		if (tag.equals("title")) {
			item.setTitle(s);
		} else if (tag.equals("link")) {
			item.setLink(s);
		} else if (tag.equals("description")) {
			item.setDescription(s);
		} else if (tag.equals("pubDate")) {
			item.setPubDate(s);
		} else if (tag.equals("img")) {
			item.setImg(s);
		} else if (tag.equals("comments")) {
			item.setComments(s);
		}
	}
}
