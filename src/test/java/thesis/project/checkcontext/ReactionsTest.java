/*
 * Robolectric tests of the Reactions and Profile screens and of how Environment acts on readings
 * that match saved reactions. Before each test, a launchable "Clock" activity is registered, the
 * static reactions map is cleared by reflection and a fresh Environment is set up. add follows the
 * user's path through the screens; a reaction is saved when Profile is left, not through a save
 * button. Readings go straight to Environment.processMsg. Notifications and started activities are
 * read back from Robolectric shadows.
 */
package thesis.project.checkcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ReactionsTest {
	private static final ComponentName CLOCK = new ComponentName("com.example.clock", "com.example.clock.Main");
	private Environment environment;
	private ActivityController<Reactions> reactions;

	/** The phone has another launchable app, and the app's process starts anew with the main screen. */
	@Before
	public void startApp() throws Exception {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(CLOCK);
		// The label is what the app list shows; the tests choose and assert the app by "Clock".
		packages.getInternalMutablePackageInfo(CLOCK.getPackageName()).applicationInfo.nonLocalizedLabel = "Clock";
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN/LAUNCHER filter is what makes this activity count as launchable in
		// Reactions.apps_names.
		packages.addIntentFilterForActivity(CLOCK, launcher);
		// Must come before the Environment is built.
		// savedReactionsAreLoadedWhenTheMainScreenStartsAnew expects Environment startup to fill
		// the map from preferences, so clearing afterwards would drop what was loaded. The map is
		// static, so without this one test's reactions could remain for the next.
		newProcess();
		environment = Robolectric.buildActivity(Environment.class).setup().get();
	}

	private static void newProcess() throws Exception {
		// Depends on a private static Map field named "reactions" in Reactions; renaming it makes
		// this throw NoSuchFieldException. get(null) works because the field is static.
		java.lang.reflect.Field saved = Reactions.class.getDeclaredField("reactions");
		saved.setAccessible(true);
		((Map<?, ?>) saved.get(null)).clear();
	}

	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
		// Takes the next recorded intent and builds the screen from that same intent, so its
		// extras reach the new activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static List<Object> items(Adapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	/**
	 * Saves a reaction as the user does: Reactions opened from the main screen, its add button, Profile filled
	 * and left with the back key, then back to the list.
	 */
	private void add(String type, String location, String reactionType, String app, String value, String min,
			String max) {
		// Reactions is opened from the main screen only on the first add; later adds reuse the
		// same controller.
		if (reactions == null) {
			environment.findViewById(R.id.reactions).performClick();
			reactions = follow(environment, Reactions.class);
		}
		reactions.get().findViewById(R.id.add).performClick();
		// Reactions is paused and stopped as Android does when Profile covers it.
		reactions.pause().stop();
		ActivityController<Profile> profile = follow(reactions.get(), Profile.class);
		Spinner types = profile.get().findViewById(R.id.type_field);
		types.setSelection(items(types.getAdapter()).indexOf(type));
		Spinner reactionTypes = profile.get().findViewById(R.id.rtype_spinner);
		reactionTypes.setSelection(items(reactionTypes.getAdapter()).indexOf(reactionType));
		Spinner apps = profile.get().findViewById(R.id.apps_spinner);
		// An app name of null or one not in the list gives -1, which is raised to 0 so the spinner
		// still gets a valid position.
		apps.setSelection(Math.max(0, items(apps.getAdapter()).indexOf(app)));
		((EditText) profile.get().findViewById(R.id.location_field)).setText(location);
		((EditText) profile.get().findViewById(R.id.value_field)).setText(value);
		((EditText) profile.get().findViewById(R.id.min_field)).setText(min);
		((EditText) profile.get().findViewById(R.id.max_field)).setText(max);
		// Pausing Profile is enough to save (see edit.pause() below); stop and destroy complete
		// what the back key does.
		profile.pause().stop().destroy();
		// Bringing Reactions back through restart, start and resume lets it rebuild its list;
		// idling runs whatever it posted.
		reactions.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) environment.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private void reading(String id, String sn, String value, String location) {
		environment.processMsg("{\"id\":\"" + id + "\",\"sn\":\"" + sn + "\",\"x0\":\"" + value + "\",\"x1\":\""
				+ location + "\"}");
	}

	@Test
	public void reactionsListShowsEditsAndDeletes() {
		add("temperature", "kitchen", "Notification", null, "", "10", "30");
		ListView list = reactions.get().getListView();
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("temperature", text(row, R.id.type_text));
		assertEquals("kitchen", text(row, R.id.location_text));
		assertEquals("Notification", text(row, R.id.reactionType_text));

		// A row click opens Profile with the reaction's key, type and location joined by "_".
		row.performClick();
		assertEquals("temperature_kitchen",
				shadowOf(reactions.get()).getNextStartedActivity().getStringExtra(Profile.TYPE_LOCATION_EXTRA));

		row.findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getChildCount());
		// Deleting must also remove the key from the PREFS_KEYS preferences, not only the row.
		assertFalse(environment.getSharedPreferences(Reactions.PREFS_KEYS, Context.MODE_PRIVATE)
				.contains("temperature_kitchen"));
	}

	@Test
	public void profileOffersChoicesSavesOnLeavingAndShowsSavedValues() {
		add("humidity", "", "Notification", null, "", "", "");
		// A reaction with an empty location is expected not to be saved.
		assertEquals(0, reactions.get().getListAdapter().getCount());

		add("humidity", "back_yard", "Application", "Clock", "", "", "70");
		assertEquals("back_yard", text(reactions.get().getListView().getChildAt(0), R.id.location_text));
		reactions.get().getListView().getChildAt(0).performClick();
		ActivityController<Profile> edit = follow(reactions.get(), Profile.class);
		Profile profile = edit.get();
		assertEquals(Arrays.asList("temperature", "light", "button", "humidity", "led"),
				items(((Spinner) profile.findViewById(R.id.type_field)).getAdapter()));
		assertEquals(Arrays.asList("Notification", "Application"),
				items(((Spinner) profile.findViewById(R.id.rtype_spinner)).getAdapter()));
		assertEquals("humidity", ((Spinner) profile.findViewById(R.id.type_field)).getSelectedItem());
		assertEquals("back_yard", text(profile.getWindow().getDecorView(), R.id.location_field));
		assertEquals("Application", ((Spinner) profile.findViewById(R.id.rtype_spinner)).getSelectedItem());
		assertEquals("Clock", ((Spinner) profile.findViewById(R.id.apps_spinner)).getSelectedItem());
		// Bounds are kept as floats: a blank min comes back as "NaN" and 70 as "70.0".
		assertEquals("NaN", text(profile.getWindow().getDecorView(), R.id.min_field));
		assertEquals("70.0", text(profile.getWindow().getDecorView(), R.id.max_field));

		// a new location moves the reaction, and none stays under the old one
		((EditText) profile.findViewById(R.id.location_field)).setText("bath");
		edit.pause();
		// The list items are the keys, and "humidity_back_yard" is gone from both the list and the
		// preferences.
		assertEquals(Arrays.asList("humidity_bath"), items(reactions.get().getListAdapter()));
		assertEquals(Arrays.asList("humidity_bath"), new ArrayList<String>(environment
				.getSharedPreferences(Reactions.PREFS_KEYS, Context.MODE_PRIVATE).getAll().keySet()));
	}

	@Test
	public void savedReactionsAreLoadedWhenTheMainScreenStartsAnew() throws Exception {
		add("light", "hall", "Notification", null, "5", "", "");
		newProcess();
		// After the simulated restart the map is empty until an Environment is created again.
		assertNull(Reactions.getElement("light_hall"));
		Robolectric.buildActivity(Environment.class).setup();
		Reaction saved = Reactions.getElement("light_hall");
		assertEquals("Notification", saved.type);
		assertEquals("5", saved.value);
		assertTrue(Float.isNaN(saved.min));
	}

	@Test
	public void readingOutsideTheRangeNotifies() {
		add("temperature", "kitchen", "Notification", null, "", "10", "30");
		// 20 is within [10, 30], so there is no notification; 35 is above 30, so one is posted.
		reading("a-0", "1", "20", "kitchen");
		assertEquals(0, notifications().size());
		reading("a-0", "2", "35", "kitchen");
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		// The icon is the drawable named after the type, the title is the location and the text is
		// "type : value".
		assertEquals(R.drawable.temperature, notification.icon);
		assertEquals("kitchen", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("temperature : 35", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void checkEventBranches() {
		add("button", "door", "Notification", null, "1", "", "");
		add("temperature", "hall", "Notification", null, "", "", "30");
		add("light", "hall", "Application", "Clock", "", "100", "");
		reading("a-2", "1", "0", "door"); // not the exact value
		reading("a-0", "1", "-40", "hall"); // no lower bound
		reading("a-0", "2", "warm", "hall"); // not a number
		assertEquals(0, notifications().size());
		assertNull(shadowOf(environment).getNextStartedActivity());

		// "1" equals the button reaction's exact value, so it notifies.
		reading("a-2", "2", "1", "door");
		assertEquals(1, notifications().size());
		// 50 is below the minimum of 100 on the Application reaction at hall, so Clock is launched
		// instead of a notification being posted.
		reading("a-1", "1", "50", "hall");
		Intent launch = shadowOf(environment).getNextStartedActivity();
		assertEquals(CLOCK, launch.getComponent());
		// The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags());
	}

	@Test
	public void launchableAppsLeaveThisAppOut() {
		assertEquals(Arrays.asList("Clock"), Reactions.apps_names);
		// The app under test is launchable too but must not appear; each entry maps a label to
		// "package/class".
		assertEquals(CLOCK.getPackageName() + "/" + CLOCK.getClassName(), Reactions.apps_info.get("Clock"));
	}
}
