/*
 * Feeds an expandable list with grouped readings: each group is a list of string maps sharing a
 * type, and each map holds one source's fields. A group holding one map is drawn as a single row
 * showing all of its fields. A larger group is drawn as a header with a count, the average of its
 * value fields and an icon chosen by type, and its maps become the children. The font is loaded
 * from the assets once and kept in a static table shared by every instance, and the static icon
 * map is refilled by each constructor. The adapter keeps the list it is given rather than a copy,
 * so the caller changes that list and then calls notifyDataSetChanged.
 */
package thesis.project.checkcontext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class DataGroupAdapter extends BaseExpandableListAdapter {
	/**
	 * Keys are type names; getGroupView sets an icon only when the group's type is one of these
	 * keys.
	 */
	public static final HashMap<String, Integer> ICONS = new HashMap<String, Integer>();
	private static final String ASSET_PATH = "fonts/Roboto-Regular.ttf";
	private final ArrayList<GroupArrayList> DATA;

	private final Typeface customFont;
	private LayoutInflater inflater;
	// caches the fonts, so they can be reused each instance
	private static final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	public DataGroupAdapter(Activity activity, ArrayList<GroupArrayList> data) {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stored by reference, so additions made later by the owner of the list show up after a
		// data-set change notification.
		DATA = data;
		// graphic icons for display
		ICONS.put(Taxonomy.TEMPERATURE_NAME, R.drawable.temperature);
		ICONS.put(Taxonomy.HUMIDITY_NAME, R.drawable.humidity);
		ICONS.put(Taxonomy.LIGHT_NAME, R.drawable.light);
		ICONS.put(Taxonomy.BUTTON_NAME, R.drawable.button);
		ICONS.put(Taxonomy.LED_NAME, R.drawable.led);
		if (!fontCache.containsKey(ASSET_PATH)) { // if key does not exist
			// create the Typeface and keep it in the cache for later instances
			customFont = Typeface.createFromAsset(activity.getAssets(),
					ASSET_PATH);
			fontCache.put(ASSET_PATH, customFont);
		} else {
			// Typeface is already cached, reuse it
			customFont = fontCache.get(ASSET_PATH);
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return DATA.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		HashMap<String, String> item = DATA.get(groupPosition).get(
				childPosition);
		// A new view is inflated on every call and convertView is ignored, so every child row is
		// built fresh.
		View child = inflater.inflate(R.layout.children, null);
		TextView data = (TextView) child.findViewById(R.id.data);
		TextView time = (TextView) child.findViewById(R.id.time);
		// Fields are appended in HashMap iteration order, so their order on screen is not fixed;
		// the time key goes to its own view and the serial-number key is never shown.
		for (String key : item.keySet()) {
			if (key.equals(Environment.DATA_TIME)) {
				// set time data to the appropriate view
				time.setText(item.get(Environment.DATA_TIME));
				time.setTypeface(customFont);
			} else if (!key.equals(Taxonomy.SN_ID))
				// ignore serial number
				data.append(key + " : " + item.get(key) + "\n");
		}
		// apply font
		data.setTypeface(customFont);
		return child;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group of one is already shown whole by the single-item branch of getGroupView, so it
		// reports no children; a group of 3 reports 3.
		int size = DATA.get(groupPosition).size();
		if (size == 1)
			return 0; // avoid having children for the single element
		return size;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return DATA.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return DATA.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View group;
		GroupArrayList item = DATA.get(groupPosition);
		// Both layouts must contain the type and icon views, since the code after this branch
		// looks them up in either one.
		if (item.size() == 1) { // if there is only one element
			group = inflater.inflate(R.layout.single_item, null);
			TextView data = (TextView) group.findViewById(R.id.data);
			TextView time = (TextView) group.findViewById(R.id.time);
			HashMap<String, String> element = item.get(0);
			// fill the views with the corresponding data
			for (String key : element.keySet()) {
				if (key.equals(Environment.DATA_TIME)) {
					time.setText(element.get(Environment.DATA_TIME));
					time.setTypeface(customFont);
				} else if (!key.equals(Taxonomy.SN_ID))
					data.append(key + " : " + element.get(key) + "\n");
			}
			// apply font
			data.setTypeface(customFont);
		} else {
			group = inflater.inflate(R.layout.group, null);
			TextView count = (TextView) group.findViewById(R.id.count);
			count.setText(String.valueOf(item.size()));
			TextView avg = (TextView) group.findViewById(R.id.avg);
			// One value that fails to parse aborts the whole average and leaves the avg text
			// unset.
			try {
				float value = 0.0f;
				// calculate avg
				for (int i = 0; i < item.size(); i++) {
					HashMap<String, String> data = item.get(i);
					float new_value = Float.parseFloat(data
							.get(Taxonomy.VALUE_NAME));
					value = value + new_value;
				}
				// For example, values "20" and "22" sum to 42.0, and dividing by the size of 2
				// gives 21.0.
				value = value / item.size();
				avg.setText(Environment.AVG_NAME + " : " + value);
			} catch (NumberFormatException e) {
				// do nothing if value is not numerical
			}
		}
		TextView type = (TextView) group.findViewById(R.id.type);
		type.setText(item.type);
		// apply font
		type.setTypeface(customFont);
		// icon display
		if (ICONS.containsKey(item.type)) {
			ImageView icon = (ImageView) group.findViewById(R.id.icon);
			// get the icon from the map, based on type field
			icon.setBackgroundResource(ICONS.get(item.type));
		}
		return group;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are display-only, so a tap on a child row selects nothing.
		return false;
	}

	public boolean isEmpty() {
		return DATA.isEmpty();
	}

}
