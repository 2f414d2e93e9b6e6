package thesis.project.checkcontext;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen. It groups incoming messages by type and location, shows the network state and
 * passes each message on to Reactions.
 */
public class Environment extends Activity {
	public static final String DATA_TIME = "time";

	// used to stamp incoming messages with the receive time
	private static final Time TIME = new Time(Time.getCurrentTimezone());
	/**
	 * The adapter holds this same list, so every change must be followed by notifyDataSetChanged.
	 */
	private final ArrayList<GroupArrayList> DATA = new ArrayList<GroupArrayList>();
	private static Taxonomy taxonomy; // xml taxonomy

	private static NetworkEventsReceiver receiver; // UDP broadcasts receiver
	public static String AVG_NAME; // label for the average of same context type
	// sources

	private ExpandableListView list; // lists the elements
	private DataGroupAdapter adapter; // adapter for list

	private TextView connectionInfo; // displays network state
	private ImageView connectionIcon; // icon showing network state

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// instantiate views
		list = (ExpandableListView) findViewById(R.id.list);
		// pass the taxonomy.xml and the custom_taxonomy.xml; parsing fills Reactions.types anew
		Reactions.types.clear();
		taxonomy = new Taxonomy(getResources().getXml(R.xml.taxonomy),
				getResources().getXml(R.xml.custom_taxonomy));
		adapter = new DataGroupAdapter(this, DATA);
		list.setAdapter(adapter);
		connectionInfo = (TextView) findViewById(R.id.connection);
		connectionIcon = (ImageView) findViewById(R.id.connection_icon);
		// initialize the broadcast receiver
		receiver = new NetworkEventsReceiver(this);
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);

		// DataGroupAdapter reads this when it writes the average label.
		AVG_NAME = getResources().getString(R.string.avg);
		// set an empty (textview) view for this list
		list.setEmptyView(findViewById(R.id.empty));
		// button in order to open Reactions activity
		View reactionButton = findViewById(R.id.reactions);
		reactionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(Environment.this, Reactions.class));
			}
		});
		// Fills the static Reactions lists that Profile's spinners read.
		getApps(); // adds all launchable applications' names to Reactions class
		// These statics are reassigned on each onCreate so they point to the current activity.
		Reactions.environment = this; // object to be passed to Reactions class
		/* translated strings */
		Reactions.NOTIFICATION = getString(R.string.notification);
		Reactions.APPLICATION = getString(R.string.apps_spinner);
		Reactions.getPrefs();
	}

	/* return the specific element that holds both type and location equal to given
	strings */
	private int[] getElement(String type, String location) {
		// first check the types list (mandatory in incoming UDP messages)
		for (int i = 0; i < DATA.size(); i++) {
			// Each type has one group in DATA, because a group is added only when no group of that
			// type exists. The first match is therefore the only one.
			GroupArrayList arrayType = DATA.get(i);
			if (arrayType.type.equals(type)) { // find the given type name
				// then check the location and return the correct location, within the
				// specific type list
				for (int j = 0; j < arrayType.size(); j++)
					if (arrayType.get(j).get(Taxonomy.LOCATION_NAME).equals(location))
						return new int[] { i, j };
				// if not found, return the specific type only
				return new int[] { i };
			}
		}
		// null means the type is unknown. A one-element array means the type is known but the
		// location is new. Two elements are the group index and the entry index.
		return null;
	}

	/* returns true if a new message from an unknown source or an old message with a new
	serial number came in, or an unregistered type arose */
	private boolean parseMsg(String msg) {
		if (msg != null) {
			// get the message as a map, unpack the taxonomy
			HashMap<String, String> map = taxonomy.acceptData(msg);
			boolean refresh = false;
			if (map != null) {
				// TIME is one shared instance. It is set here and formatted below as
				// hour:minute:second, e.g. "14:05:07", with hours under 10 padded by a space.
				TIME.setToNow();
				// Messages without a location are dropped and never cause a refresh.
				if (map.containsKey(Taxonomy.LOCATION_NAME)) { // serious message
					// check for already registered same element
					int[] index = getElement(map.get(Taxonomy.NODE_ID), map.get(Taxonomy.LOCATION_NAME));
					if (index != null) { // registered type exists
						if (index.length > 1) { // and it has type & location
							// check for a new serial number
							String oldSN = DATA.get(index[0]).get(index[1]).get(Taxonomy.SN_ID);
							String SN = map.get(Taxonomy.SN_ID);
							// A serial number equal to the stored one marks a repeat: the entry is
							// not restamped and reactions do not run. A message with no serial
							// number always replaces the stored entry.
							if (SN != null && SN.equals(oldSN))
								return false;
							// The map is stored by reference, so the time stamp and the removal of
							// "id" below also change the entry in DATA. Reactions must read "id"
							// before that removal.
							DATA.get(index[0]).set(index[1], map);
							refresh = true;
						} else {
							DATA.get(index[0]).add(map);
							refresh = true;
						}
					} else { // type not registered yet
						GroupArrayList group = new GroupArrayList(map.get(Taxonomy.NODE_ID));
						group.add(map);
						DATA.add(group);
						refresh = true;
					}
					/* stamp the message with the receive time */
					map.put(DATA_TIME, TIME.format("%k:%M:%S"));
					// execute reactions if any
					Reactions.checkEvent(Environment.this, map.get(Taxonomy.NODE_ID),
							map.get(Taxonomy.LOCATION_NAME),
							map.get(Taxonomy.VALUE_NAME));
					// type is already known, so it's unnecessary to hold it in the map
					map.remove(Taxonomy.NODE_ID);
				}
			}
			return refresh;
		} else
			return false;
	}

	// process a broadcast message
	protected void processMsg(String body) {
		// gather all elements in the broadcasted message
		boolean changed = false;
		// "{a}{b}}" splits into "{a" and "{b". Runs of '}' collapse and trailing empty parts are
		// dropped, so each piece gets exactly one '}' back. A message with nested braces is cut at
		// its first closing brace.
		String[] data = body.split("[}]+");
		for (String msg : data) {
			msg += "}"; // as the delimiter is removed, add last bracket
			// |= rather than || so that every piece is parsed even after one has changed the data.
			changed |= parseMsg(msg);
		}
		// adjust list adapter if anything changed
		if (changed) // notify the changes in the DATA
			adapter.notifyDataSetChanged();
	}

	/* set the network info text and icon accordingly, occurs at network state change */
	public void setConnectionInfo(boolean enabled, String SSID) {
		// The SSID is shown only when enabled; otherwise the connectionState string replaces it.
		if (enabled) {
			connectionInfo.setText(SSID);
			connectionIcon.setBackgroundResource(R.drawable.online);
		} else {
			connectionInfo.setText(getResources().getString(R.string.connectionState));
			connectionIcon.setBackgroundResource(R.drawable.offline);
		}
	}

	// collect names and activities of all launchable applications (to be available in
	// Reactions)
	private void getApps() {
		PackageManager pm = getPackageManager();
		String appName = getResources().getString(R.string.app_name);
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		// apps_names holds the application names, apps_info maps each name to its activity
		Reactions.apps_names.clear();
		Reactions.apps_info.clear();
		// keep a pair of application name and activity from each launchable app
		for (ResolveInfo app : apps) {
			CharSequence name = pm.getApplicationLabel(app.activityInfo.applicationInfo);
			// exclude this app
			if (!name.equals(appName)) {
				Reactions.apps_names.add(name.toString());
				// The stored value has the form "package/activity class".
				Reactions.apps_info.put(name.toString(),
						app.activityInfo.packageName + "/" + app.activityInfo.name);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the UDP loop and clears the static task, so the next activity starts its own
		// listener.
		receiver.cancelTask(true);
		// unregister receiver
		unregisterReceiver(receiver);
	}
}
