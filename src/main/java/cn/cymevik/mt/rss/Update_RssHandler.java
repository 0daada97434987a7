/*
 * Builds one UpdataInfoItem per update element from its version, url and description children. The
 * results are read through getData, as with the other handlers.
 */
package cn.cymevik.mt.rss;

/**
 * 解析版本更新xml：update/version,url,description
 */
public class Update_RssHandler extends ItemHandler<UpdataInfoItem> {
	public Update_RssHandler() {
		super("update");
	}

	@Override
	protected UpdataInfoItem newItem() {
		return new UpdataInfoItem();
	}

	@Override
	protected void set(UpdataInfoItem item, String tag, String s) {
		if (tag.equals("version")) {
			item.setVersion(s);
		} else if (tag.equals("url")) {
			item.setUrl(s);
		} else if (tag.equals("description")) {
			item.setDescription(s);
		}
	}
}
