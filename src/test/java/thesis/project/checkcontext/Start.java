/*
 * run keeps Robolectric's main looper going for a given number of real seconds so the app can take
 * in real datagrams. It prints a text rendering of the screen whenever that changes, and each
 * notification once. joinWifi is shared with the other tests to put the app online. screen walks
 * the view tree depth-first and turns it into one line per row of views.
 */
package thesis.project.checkcontext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as the phone does, Robolectric standing in for Android:
 * {@code mvn -q test -Dtest=Start -Dseconds=120 -Dssid=HomeNet}. The launcher opens Environment, the phone joins
 * Wi-Fi, and the main looper runs for those seconds; the main screen is printed each time it changes, and
 * each notification when it is posted. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
	@Test
	public void run() throws InterruptedException {
		// Sets the shadowed clock to wall-clock time so the times the app shows are real.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Environment environment = Robolectric.buildActivity(Environment.class).setup().get();
		joinWifi(environment, System.getProperty("ssid", "HomeNet"));
		NotificationManager notifications = (NotificationManager) environment
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ExpandableListView list = environment.findViewById(R.id.list);
		String shown = "";
		int posted = 0;
		// Long.getLong falls back to 60 when the property is missing; -Dseconds=120 ends the loop
		// 120000 ms from now.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end) {
			// The real sleep gives the network thread time to work, and idleFor moves the looper's
			// clock by the same 100 ms so delayed posts also run.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// the user taps each group open
			for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
				list.expandGroup(i);
			shadowOf(Looper.getMainLooper()).idle();
			String screen = screen(environment.getWindow().getDecorView());
			if (!screen.equals(shown))
				System.out.println("----- screen -----\n" + (shown = screen));
			List<Notification> all = shadowOf(notifications).getAllNotifications();
			// posted counts the notifications already printed, so only newer ones are printed.
			for (; posted < all.size(); posted++)
				System.out.println("----- notification: " + all.get(posted).extras.get(Notification.EXTRA_TITLE)
						+ " / " + all.get(posted).extras.get(Notification.EXTRA_TEXT));
		}
	}

	/** What the phone does when it joins a Wi-Fi network: the WifiManager reports it, then the system broadcasts it. */
	static void joinWifi(Context context, String ssid) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Both WifiManager and the broadcast must agree: the SSID is read from the connection
		// info, and the CONNECTED Wi-Fi NetworkInfo travels in the intent.
		shadowOf(wifi).setConnectionInfo(info);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(intent);
		// Runs the receivers before returning, so callers can assert on the screen at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One line for each row of views: its texts, and its icons by name. */
	static String screen(View view) {
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder row = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// A group whose children are all non-groups counts as a row: their fragments are
			// joined, trimmed and ended with a newline. A group with nested groups passes its
			// children's lines through unchanged. An empty row gives "".
			boolean leaves = true;
			for (int i = 0; i < group.getChildCount(); i++)
				leaves &= !(group.getChildAt(i) instanceof ViewGroup);
			for (int i = 0; i < group.getChildCount(); i++)
				row.append(screen(group.getChildAt(i)));
			return leaves && row.length() > 0 ? row.toString().trim() + "\n" : row.toString();
		}
		if (view instanceof TextView && ((TextView) view).length() > 0)
			return ((TextView) view).getText().toString().trim().replace("\n", "; ") + "   ";
		// Icons are shown by their background's resource name, e.g. "[temperature]"; an image set
		// only as src is not shown.
		if (view instanceof ImageView && view.getBackground() != null)
			return "[" + view.getResources().getResourceEntryName(
					shadowOf(view.getBackground()).getCreatedFromResId()) + "]   ";
		return "";
	}
}
