/*
 * Binds AppInfo items to rows of the more_app_item layout for MoreAppActivity's list. Each row
 * shows the icon, a shortened name, the download count, a 1-based rank and an operate button. Rows
 * are reused through a ViewHoler kept in the view's tag. The button repeats the activity's
 * item-click logic: it launches the app if it is installed, and otherwise sends the item to
 * YzzService with the download action.
 */
package cn.cymevik.mt.set.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cymevik.mt.R;
import cn.cymevik.mt.nativecache.ImageCache;
import cn.cymevik.mt.set.beans.AppInfo;
import cn.cymevik.mt.util.YzzService;

import java.util.List;

/**
 * 自定义数据适配器
 */
public class MoreAppAdapter extends BaseAdapter {
	/**
	 * Held by reference; the activity's annotated list is read directly for counts, items and
	 * clicks.
	 */
	private List<AppInfo> someApps;
	private LayoutInflater inflater;
	private ImageCache imageLoder;

	private Context context;

	public MoreAppAdapter(Context context, List<AppInfo> someApps) {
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
		// Positions double as ids, and getItem is what MoreAppActivity.onItemClick uses.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoler holer;
		// The layout is inflated only when no recycled row exists, and the holder is cached in the
		// tag for later binds.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.more_app_item, null);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 140);
			convertView.setLayoutParams(params);
			holer = new ViewHoler();
			holer.iconImageView = (ImageView) convertView
					.findViewById(R.id.moreApp_iv_logo);
			holer.nameTextView = (TextView) convertView
					.findViewById(R.id.moreApp_txt_name);
			holer.downloadNumTextView = (TextView) convertView
					.findViewById(R.id.moreApp_txt_downloadNum);
			holer.positionTextView = (TextView) convertView
					.findViewById(R.id.moreApp_txt_position);
			holer.operateButton = (Button) convertView
					.findViewById(R.id.moreApp_btn_operate);
			convertView.setTag(holer);
		} else {
			holer = (ViewHoler) convertView.getTag();
		}
		/*
		 * 显示数据
		 */
		imageLoder.loadImage(someApps.get(position)
				.getImgUrlString(), holer.iconImageView);
		String name = someApps.get(position).getNameString();
		// A name longer than five characters keeps five and gains "...", so "ABCDEFG" shows as
		// "ABCDE...".
		if (name.length() > 5) {
			holer.nameTextView.setText(name.subSequence(0, 5) + "...");
		} else {
			holer.nameTextView
					.setText(someApps.get(position).getNameString());
		}
		holer.downloadNumTextView.setText(someApps.get(position)
				.getDownloaNum()
				+ "次下载");
		// Evaluated left to right, so the integer sum comes first and then becomes text, giving
		// position 0 the text "1".
		holer.positionTextView.setText(1 + position + "");

		if (someApps.get(position).isInstall()) {
			holer.operateButton.setText("打开");
		} else {
			holer.operateButton.setText("下载");
		}
		// A fresh listener replaces the old one on each bind, so a recycled button always acts on
		// the position captured for its current row.
		holer.operateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppInfo appInfo = someApps.get(position);
				// The install check is read again at click time rather than taken from the
				// button's text.
				if (appInfo.isInstall()) {
					PackageManager pm = context.getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(appInfo
							.getPackageNameString());
					context.startActivity(intent);
				} else {
					/*
					 * 调用下载任务
					 */
					Intent i = new Intent(context, YzzService.class)
							.setAction("download");
					// These extras match those sent from MoreAppActivity.onItemClick, so both
					// paths start the same download request.
					i.putExtra("kind", 1);
					i.putExtra("appInfo", appInfo);
					context.startService(i);
				}
			}
		});
		return convertView;
	}

	class ViewHoler {
		ImageView iconImageView;
		TextView nameTextView;
		TextView downloadNumTextView;
		TextView positionTextView;
		Button operateButton;
	}
}
