/*
 * Robolectric tests of the channel editor CursorDSLV and the SeeSubscriptionActivity preview,
 * checked against the menu_items table (Database1), the present_items table (Database2) and the
 * news tab's channel bar. setUp launches the app, opens TabNewsActivity, waits for its pager to
 * hold four pages, taps subText, and builds the editor from the intent that the tap started. Drag
 * and remove gestures are sent as raw touch events at the center of a row's child view, in the
 * list's coordinates, so they go through the list's own touch handling. Each action is followed by
 * Device.run(300) so the app settles before the tables or views are read.
 */
package cn.cymevik.mt;

import static cn.cymevik.mt.Screens.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cymevik.mt.DaoImpl.Database1;
import cn.cymevik.mt.DaoImpl.Database2;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.news.TabNewsActivity;
import cn.cymevik.mt.run.Device;
import cn.cymevik.mt.subscription.CursorDSLV;
import cn.cymevik.mt.subscription.SeeSubscriptionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Picking, ordering and removing channels, and the news tab following. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SandboxPackageManager.class)
public class SubscriptionTest {
	private TabNewsActivity tab;
	private CursorDSLV editor;

	@Before
	public void setUp() {
		Device.setUp();
		// isHasChange is static; it is cleared so the final assertFalse reflects only the current
		// test.
		CursorDSLV.isHasChange = false;
		Screens.launch();
		tab = Robolectric.buildActivity(TabNewsActivity.class).setup().get();
		ViewPager pager = (ViewPager) tab.findViewById(R.id.layout_news_main);
		Screens.await(() -> pager.getAdapter().getCount() == 4);
		tab.findViewById(R.id.subText).performClick();
		editor = Robolectric.buildActivity(CursorDSLV.class, Screens.started(CursorDSLV.class)).setup().get();
		Device.run(300);
	}

	private static List<String> find(String table, String... columns) {
		// find with no selection returns the given columns of every row, flattened in row order,
		// e.g. name, isSelected, name, isSelected and so on.
		return new DatabaseOperation(table.equals("menu_items") ? new Database1(app()) : new Database2(app()), table)
				.find(columns, null, null, app());
	}

	private void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Device.run(300);
	}

	/** The channel bar of the news tab, once the editor is left. */
	private String bar() {
		// Leaving the editor makes the tab rebuild its bar, so bar() is the last step of a test.
		tap(editor, R.id.back_to_news);
		return Screens.bar(tab);
	}

	private ListView edit() {
		tap(editor, R.id.edit_subscription);
		return (ListView) editor.findViewById(android.R.id.list);
	}

	private static List<String> shown(ListView l) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++) {
			names.add(((TextView) l.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return names;
	}

	/** Where the view of that id is in a row of the list, in the list's coordinates. */
	private static float[] at(ListView l, int position, int id) {
		View v = l.getChildAt(position).findViewById(id);
		Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
		// The rectangle starts in the child's own coordinates and is moved into the list's
		// coordinates, because the touch events are dispatched to the list.
		l.offsetDescendantRectToMyCoords(v, r);
		return new float[] { r.exactCenterX(), r.exactCenterY() };
	}

	/** A finger put on the view of that id in row from, moved to row to's text, and lifted there. */
	private static void drag(ListView l, int from, int id, int to) {
		float[] a = at(l, from, id), b = at(l, to, R.id.text);
		Screens.touch(l, MotionEvent.ACTION_DOWN, a[0], a[1]);
		Screens.touch(l, MotionEvent.ACTION_MOVE, b[0], b[1]);
		Screens.touch(l, MotionEvent.ACTION_UP, b[0], b[1]);
		Device.run(300);
	}

	private static void pressRemove(ListView l, int position) {
		float[] a = at(l, position, R.id.click_remove);
		Screens.touch(l, MotionEvent.ACTION_DOWN, a[0], a[1]);
		Screens.touch(l, MotionEvent.ACTION_UP, a[0], a[1]);
		Device.run(300);
	}

	@Test
	public void editModeReordersAndRemovesAndTheBarFollows() {
		ListView list = edit();
		assertEquals(asList("经验", "副本", "日常"), shown(list));
		// Dragging row 0's handle onto row 2 moves 经验 to the end: 经验, 副本, 日常 becomes 副本, 日常, 经验.
		drag(list, 0, R.id.drag_handle, 2);
		assertEquals(asList("副本", "日常", "经验"), find("present_items", "name"));
		// Removing row 0 (副本) drops it from present_items and marks it false in menu_items, whose
		// order stays unchanged.
		pressRemove(list, 0);
		assertEquals(asList("日常", "经验"), find("present_items", "name"));
		assertEquals(asList("经验", "true", "副本", "false", "日常", "true"), find("menu_items", "name", "isSelected"));
		// a reorder after a removal is kept too
		drag(list, 1, R.id.drag_handle, 0);
		assertEquals(asList("经验", "日常"), find("present_items", "name"));
		// back in edit mode after add mode, the list starts from the new order
		tap(editor, R.id.Add_subscription);
		assertEquals(asList("经验", "日常"), shown(edit()));
		// The bar always begins with 焦点, followed by the present channels in their stored order.
		assertEquals("焦点\n经验\n日常\n", bar());
	}

	@Test
	public void addModeDeletesAndAddsBackAtTheEnd() {
		ListView menu = (ListView) editor.findViewById(R.id.list_menu);
		// In add mode, row 0 is 经验, which is selected at first, so addOrDelete removes it; adding
		// it back appends it after 日常.
		SeeSubscriptionActivity see = preview(menu, 0, "true");
		tap(see, R.id.addOrDelete);
		assertEquals(asList("副本", "日常"), find("present_items", "name"));
		tap(see, R.id.sub_add_back);
		see = preview(menu, 0, "false");
		assertEquals(app().getString(R.string.sub_add), ((TextView) see.findViewById(R.id.addOrDelete)).getText().toString());
		tap(see, R.id.addOrDelete);
		assertEquals(asList("副本", "日常", "经验"), find("present_items", "name"));
		assertEquals(asList("经验", "true", "副本", "true", "日常", "true"), find("menu_items", "name", "isSelected"));
		tap(see, R.id.sub_add_back);
		assertEquals("焦点\n副本\n日常\n经验\n", bar());
	}

	/** The add-mode row's mark, then its tap, which opens the preview of that channel. */
	private SeeSubscriptionActivity preview(ListView menu, int position, String selected) {
		View row = menu.getChildAt(position);
		// The check mark is identified by the resource it was created from.
		assertEquals(selected.equals("true") ? R.drawable.has_selected : R.drawable.no_selected,
				shadowOf(((ImageView) row.findViewById(R.id.check_menu)).getDrawable()).getCreatedFromResId());
		row.performClick();
		Intent i = Screens.started(SeeSubscriptionActivity.class);
		assertEquals("http://common.gameportal.example/app/mt/jy.xml", i.getStringExtra("url"));
		assertEquals(selected, i.getStringExtra("isSelected"));
		SeeSubscriptionActivity see = Robolectric.buildActivity(SeeSubscriptionActivity.class, i).setup().get();
		Device.run(300);
		return see;
	}

	@Test
	public void onlyAHandleDragToAnotherRowOrAFullRemoveTapChangesTheList() {
		ListView list = edit();
		// A drag that starts on the text, a handle dropped on its own row, and a remove press
		// lifted over another view must each leave both the list and the table unchanged.
		drag(list, 0, R.id.text, 2);
		drag(list, 0, R.id.drag_handle, 0);
		float[] a = at(list, 1, R.id.click_remove), b = at(list, 1, R.id.text);
		Screens.touch(list, MotionEvent.ACTION_DOWN, a[0], a[1]);
		Screens.touch(list, MotionEvent.ACTION_UP, b[0], b[1]);
		Device.run(300);
		assertEquals(asList("经验", "副本", "日常"), shown(list));
		assertEquals(asList("经验", "副本", "日常"), find("present_items", "name"));
		assertFalse(CursorDSLV.isHasChange);
	}
}
