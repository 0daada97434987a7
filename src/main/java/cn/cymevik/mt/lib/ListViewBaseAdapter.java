/*
 * Shows each menu column as a row with its name and a selected or unselected mark. The rows come
 * from a flat list of pairs, with the name at 2i and isSelected at 2i + 1, the layout
 * DatabaseOperation.find returns for the columns name and isSelected. Tapping a row looks up that
 * column's url in menu_items by name and opens SeeSubscriptionActivity with the url, name and
 * isSelected.
 */
package cn.cymevik.mt.lib;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cymevik.mt.DaoImpl.Database1;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.R;
import cn.cymevik.mt.subscription.SeeSubscriptionActivity;

import java.util.List;

/**
 * 添加界面的栏目列表，list中依次为 name, isSelected
 */
public class ListViewBaseAdapter extends BaseAdapter {
	private List<String> nameAndSelected;
	private Context context;
	private LayoutInflater inflater;

	public ListViewBaseAdapter(List<String> nameAndSelected, Context context) {
		this.nameAndSelected = nameAndSelected;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// There are two entries per row, so a list of 7 strings gives 3 rows and the unpaired last
		// entry is never shown.
		return nameAndSelected.size() / 2;
	}

	@Override
	public String getItem(int position) {
		return nameAndSelected.get(position * 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, parent, false);
		}
		final String name = getItem(position);
		// isSelected is the text stored in the database; only the exact string "true" shows the
		// selected mark, and any other value shows unselected.
		final String isSelected = nameAndSelected.get(position * 2 + 1);
		((TextView) convertView.findViewById(R.id.itemName)).setText(name);
		((ImageView) convertView.findViewById(R.id.check_menu))
				.setImageResource(isSelected.equals("true") ? R.drawable.has_selected
						: R.drawable.no_selected);
		// A new listener is set on every bind, so a recycled row opens the column it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 预览该栏目，url从menu_items中查出
				DatabaseOperation dbOperation = new DatabaseOperation(
						new Database1(context), "menu_items");
				Intent intent = new Intent(context, SeeSubscriptionActivity.class);
				// get(0) takes the first matching row in id order; if no row has this name, it
				// throws IndexOutOfBoundsException.
				intent.putExtra("url", dbOperation.find(new String[] { "url" },
						"name=?", new String[] { name }, context).get(0));
				intent.putExtra("name", name);
				intent.putExtra("isSelected", isSelected);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
