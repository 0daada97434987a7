/*
 * A news-entry holder that inherits title, link and img from Image_RssItem and adds description,
 * pubDate and comments. All of them are kept as the plain strings the parser set.
 */
package cn.cymevik.mt.rss;

/**
 * 资讯条目：图片条目的标题、链接、图片，加上描述、日期、跟帖数
 */
public class RssItem extends Image_RssItem {
	private String description;
	private String pubDate;
	private String comments;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
