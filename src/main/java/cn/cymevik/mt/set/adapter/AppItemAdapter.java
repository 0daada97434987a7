/*
 * Binds a list of AppInfo to rows of the app_item layout. Each row shows the icon through
 * ImageCache, a shortened name, the description, and a label that depends on whether the app is
 * installed. Row views are reused: the first inflation stores a ViewHoler in the view's tag, and
 * later calls read that tag back instead of looking the child views up again.
 */
package cn.cymevik.mt.set.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cymevik.mt.R;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.set.beans.AppInfo;

import java.util.List;

public class AppItemAdapter extends BaseAdapter {
	/**
	 * Held by reference, so getCount and getItem always reflect the list the caller passed in.
	 */
	private List<AppInfo> someApps;
	private LayoutInflater inflater;
	private ImageCache imageLoder;

	private Context context;

	public AppItemAdapter(Context context, List<AppInfo> someApps) {
		this.someApps = someApps;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.imageLoder = new ImageCache();
	}

	@Override
	public int getCount() {
		return someApps.size();
	}

	@Override
	public AppInfo getItem(int position) {
		return someApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position; no stable id comes from AppInfo.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoler holer;
		// A null convertView means no row is available for reuse, so the layout is inflated and
		// its holder built once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_item, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 120);
			convertView.setLayoutParams(params);
			holer = new ViewHoler();
			holer.iconImageView = (ImageView) convertView
					.findViewById(R.id.app_img_icon);
			holer.nameTextView = (TextView) convertView
					.findViewById(R.id.app_tv_name);
			holer.desTextView = (TextView) convertView
					.findViewById(R.id.app_tv_des);
			holer.downloadTextView = (TextView) convertView
					.findViewById(R.id.app_tv_download);
			convertView.setTag(holer);
		} else {
			holer = (ViewHoler) convertView.getTag();
		}
		/*
		 * 显示数据
		 */
		imageLoder
				.loadImage(someApps.get(position).getImgUrlString(), holer.iconImageView);

		String name = someApps.get(position).getNameString();
		// Names longer than five characters are cut, so "ABCDEFG" becomes "ABCDE...", while
		// "ABCDE" is shown whole.
		if (name.length() > 5) {
			holer.nameTextView.setText(name.subSequence(0, 5) + "...");
		} else {
			holer.nameTextView.setText(someApps.get(position).getNameString());
		}
		holer.desTextView.setText(someApps.get(position).getDesString());

		// The label reflects isInstall at bind time and only changes when the row is rebound.
		if (someApps.get(position).isInstall()) {
			holer.downloadTextView.setText("打开");
		} else {
			holer.downloadTextView.setText("免费下载");
		}

		return convertView;
	}

	class ViewHoler {
		ImageView iconImageView;
		TextView nameTextView;
		TextView desTextView;
		TextView downloadTextView;
	}
}
