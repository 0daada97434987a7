/*
 * A plain holder for one picture entry's title, link and img text, as filled in by
 * Image_RssHandler. RssItem extends it with more fields.
 */
package cn.cymevik.mt.rss;

/**
 * 图片条目
 */
public class Image_RssItem {
	private String title;
	private String link;
	private String img;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
