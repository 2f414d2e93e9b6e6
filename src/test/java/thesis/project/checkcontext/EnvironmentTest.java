/*
 * Robolectric tests of the main screen, Environment, checking what its expandable list would show
 * by asking the list's adapter for group and child views directly. Readings reach the screen in
 * two ways: a real UDP datagram sent to loopback port 55556, or JSON text built by msg and passed
 * to processMsg. Wi-Fi changes go through Start.joinWifi or a state broadcast. The main looper is
 * idled after each such change so the queued handlers run before the assertions.
 */
package thesis.project.checkcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
	/**
	 * JUnit makes a new instance for every test method, so these initializers run once per test
	 * and each test gets its own created, started and resumed activity. The list is looked up only
	 * after setup, once the layout exists.
	 */
	private final ActivityController<Environment> controller = Robolectric.buildActivity(Environment.class).setup();
	private final Environment environment = controller.get();
	private final ExpandableListView list = environment.findViewById(R.id.list);

	private ExpandableListAdapter adapter() {
		return list.getExpandableListAdapter();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource entry name of the drawable the view's background was created from, read
	 * through the Robolectric shadow, so icons can be compared by name, such as "online". A view
	 * without a background fails here.
	 */
	private static String icon(View view, int id) {
		return view.getResources().getResourceEntryName(
				shadowOf(view.findViewById(id).getBackground()).getCreatedFromResId());
	}

	private View group(int position) {
		// Passes no convertView, so each call inflates a fresh group view, drawn as expanded; the
		// tests only read its texts.
		return adapter().getGroupView(position, true, null, list);
	}

	/**
	 * Values are pasted in without escaping, so test values must not contain quotes or
	 * backslashes. For example, msg("a-0","7","21.5","kitchen") gives
	 * {"id":"a-0","sn":"7","x0":"21.5","x1":"kitchen"}. Joining two results puts two objects back
	 * to back in one text.
	 */
	private static String msg(String id, String sn, String value, String location) {
		return "{\"id\":\"" + id + "\",\"sn\":\"" + sn + "\",\"x0\":\"" + value + "\",\"x1\":\"" + location + "\"}";
	}

	@Test
	public void mainScreenOpensWithTaxonomyAndLinksToReactions() {
		assertEquals(View.VISIBLE, environment.findViewById(R.id.empty).getVisibility());
		assertEquals("No readings yet", text(environment.getWindow().getDecorView(), R.id.empty));
		// Reactions.types is static, and the test fixes both its contents and its order.
		assertEquals(Arrays.asList("temperature", "light", "button", "humidity", "led"), Reactions.types);
		environment.findViewById(R.id.reactions).performClick();
		assertEquals(Reactions.class.getName(),
				shadowOf(environment).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void networkLineFollowsWifi() {
		Start.joinWifi(environment, "HomeNet");
		assertTrue(text(environment.getWindow().getDecorView(), R.id.connection).contains("HomeNet"));
		assertEquals("online", icon(environment.getWindow().getDecorView(), R.id.connection_icon));

		WifiManager wifi = (WifiManager) environment.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		environment.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		// Runs the Wi-Fi receiver queued on the main looper; without this, the old network text
		// would still be shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Not connected to Wi-Fi", text(environment.getWindow().getDecorView(), R.id.connection));
		assertEquals("offline", icon(environment.getWindow().getDecorView(), R.id.connection_icon));
		controller.destroy();
	}

	@Test
	public void datagramOnPort55556IsShownWithReadableNames() throws Exception {
		Start.joinWifi(environment, "HomeNet");
		byte[] data = msg("a-0", "7", "21.5", "kitchen").getBytes("UTF-8");
		try (DatagramSocket node = new DatagramSocket()) {
			// sent again each second: the listener may still be binding its socket
			for (int tries = 0; adapter().getGroupCount() == 0 && tries < 150; tries++) {
				if (tries % 10 == 0)
					node.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 55556));
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		controller.destroy();
		// Several copies of the same datagram may have been sent, and they must still make only
		// one group.
		assertEquals(1, adapter().getGroupCount());
		assertEquals("temperature", text(group(0), R.id.type));
		assertTrue(text(group(0), R.id.data).contains("location : kitchen\n"));
		assertTrue(text(group(0), R.id.data).contains("value : 21.5\n"));
	}

	@Test
	public void readingsGroupByTypeAndLocation() {
		environment.processMsg(msg("a-0", "1", "20", "kitchen"));
		View inline = group(0);
		assertEquals("temperature", text(inline, R.id.type));
		assertEquals("location : kitchen\nvalue : 20\n", text(inline, R.id.data));
		// The hour takes two characters and may start with a space, then minutes and seconds, e.g.
		// " 9:05:03" or "21:05:03".
		assertTrue(text(inline, R.id.time).matches("[ \\d]\\d:\\d\\d:\\d\\d"));
		assertEquals("temperature", icon(inline, R.id.icon));
		// A group holding a single reading has no children.
		assertEquals(0, adapter().getChildrenCount(0));

		// a repeat is ignored, a new serial number replaces; two objects in one datagram
		environment.processMsg(msg("a-0", "1", "99", "kitchen"));
		environment.processMsg(msg("a-0", "2", "22.5", "kitchen") + msg("a-0", "1", "21", "hall"));
		View group = group(0);
		// The 99 with the same sn at kitchen is ignored, and sn 2 replaces the kitchen 20, leaving
		// kitchen 22.5 and hall 21. That gives a count of 2 and an average of (22.5 + 21) / 2 =
		// 21.75, with children kept in arrival order.
		assertEquals("2", text(group, R.id.count));
		assertEquals("Average : 21.75", text(group, R.id.avg));
		assertEquals(2, adapter().getChildrenCount(0));
		assertEquals("location : kitchen\nvalue : 22.5\n",
				text(adapter().getChildView(0, 0, false, null, list), R.id.data));
		assertEquals("location : hall\nvalue : 21\n", text(adapter().getChildView(0, 1, true, null, list), R.id.data));

		// Both readings have sn 1 but different locations, so both are kept. "on" and "off" are
		// not numbers, so no average text is expected.
		environment.processMsg(msg("b-0", "1", "on", "kitchen") + msg("b-0", "1", "off", "hall"));
		assertEquals("led", text(group(1), R.id.type));
		assertEquals("2", text(group(1), R.id.count));
		assertEquals("", text(group(1), R.id.avg));
	}

	@Test
	public void taxonomyNamesFieldsAndDropsWhatItCannot() {
		Taxonomy taxonomy = new Taxonomy(RuntimeEnvironment.getApplication().getResources().getXml(R.xml.taxonomy),
				RuntimeEnvironment.getApplication().getResources().getXml(R.xml.custom_taxonomy));
		// x0 and x1 are named only on the root, x2 only on the sensors' tag; an attribute that no tag names is dropped
		taxonomy.get(Taxonomy.SENSOR_ID).put("x2", "unit");
		// Map equality ignores order; the missing x9 shows that an unnamed attribute is dropped.
		assertEquals(Map.of("id", "humidity", "sn", "3", "value", "40", "location", "hall", "unit", "%"),
				taxonomy.acceptData("{\"id\":\"a-3\",\"sn\":\"3\",\"x0\":\"40\",\"x1\":\"hall\",\"x2\":\"%\",\"x9\":\"?\"}"));
		assertNull(taxonomy.acceptData(msg("z-9", "1", "1", "hall")));
		assertNull(taxonomy.acceptData("not json}"));

		// An unknown id, a fragment that is not JSON and an object without x1 are all expected to
		// show nothing.
		environment.processMsg(msg("z-9", "1", "1", "hall") + "not json" + "{\"id\":\"a-0\",\"sn\":\"1\",\"x0\":\"20\"}");
		assertEquals(0, adapter().getGroupCount());
	}
}
