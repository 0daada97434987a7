/*
 * Builds an Image_RssItem for each item element from its title, link and img child text. Other
 * child tags are ignored, and tag names must match exactly.
 */
package cn.cymevik.mt.rss;

/**
 * 解析图片xml：rss/channel/item
 */
public class Image_RssHandler extends ItemHandler<Image_RssItem> {
	public Image_RssHandler() {
		super("item");
	}

	@Override
	protected Image_RssItem newItem() {
		return new Image_RssItem();
	}

	@Override
	protected void set(Image_RssItem item, String tag, String s) {
		if (tag.equals("title")) {
			item.setTitle(s);
		} else if (tag.equals("link")) {
			item.setLink(s);
		} else if (tag.equals("img")) {
			item.setImg(s);
		}
	}
}
