package thesis.project.checkcontext;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Edits one reaction profile, which is saved each time the screen is paused.
 */
public class Profile extends Activity {
	public final static String TYPE_LOCATION_EXTRA = "type_location";

	private Reaction reaction;
	private String key;

	private Spinner type;
	private EditText location;
	private Spinner app;
	private Spinner reactionType;
	private EditText value;
	private EditText min;
	private EditText max;

	/**
	 * When key is set, the existing reaction fetched in onCreate is edited; otherwise a new
	 * Reaction is created.
	 */
	private void saveProfile() {
		// create a new reaction if there is not present
		if (key == null)
			reaction = new Reaction();

		// get the contents of mandatory editable fields
		String locationText = location.getText().toString();
		// With no location nothing is stored, and for a new profile the created Reaction is
		// discarded.
		if (locationText == null || locationText.length() < 1) {
			// do not save the profile if mandatory fields are empty
			return;
		}
		// if profile does not exist or it's edited, this will be saved to map
		String oldKey = key;
		key = type.getSelectedItem() + "_" + locationText;
		// a changed type or location moves the reaction to its new key
		if (oldKey != null && !oldKey.equals(key))
			Reactions.removeElement(oldKey);

		reaction.application = (String) app.getSelectedItem();
		reaction.type = (String) reactionType.getSelectedItem();
		reaction.value = value.getText().toString();

		try {
			// An empty or unparseable field leaves the previous value, which is NaN for a new
			// reaction.
			reaction.min = Float.parseFloat(min.getText().toString());
		} catch (NumberFormatException e) {
			// not defined number = NaN
		}

		try {
			reaction.max = Float.parseFloat(max.getText().toString());
		} catch (NumberFormatException e) {
			// not defined number = NaN
		}
		// profile needs to be saved
		Reactions.putElement(key, reaction);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		// get the key in order to retrieve the saved profile (if exists)
		key = getIntent().getStringExtra(TYPE_LOCATION_EXTRA);

		type = (Spinner) findViewById(R.id.type_field);
		location = (EditText) findViewById(R.id.location_field);
		app = (Spinner) findViewById(R.id.apps_spinner);
		reactionType = (Spinner) findViewById(R.id.rtype_spinner);
		value = (EditText) findViewById(R.id.value_field);
		min = (EditText) findViewById(R.id.min_field);
		max = (EditText) findViewById(R.id.max_field);

		String[] types = new String[Reactions.types.size()];
		String[] apps = new String[Reactions.apps_names.size()];

		// map types to array
		types = Reactions.types.toArray(types);

		/* array adapters in order to show the types and application names
		 * to each spinner as a user choice */
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, types);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<String> rtypeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				new String[] { Reactions.NOTIFICATION, Reactions.APPLICATION });
		rtypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		apps = Reactions.apps_names.toArray(apps);
		ArrayAdapter<String> appsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, apps);
		appsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		type.setAdapter(typeAdapter);
		reactionType.setAdapter(rtypeAdapter);
		app.setAdapter(appsAdapter);

		if (key != null) { // profile passed already exists
			reaction = Reactions.getElement(key);
			// get the already existing arrayadapter items and select
			// the location may hold "_" itself, so only the first one ends the type
			String[] arr = key.split("_", 2);
			type.setSelection(typeAdapter.getPosition(arr[0]));
			location.setText(arr[1]);

			// if there is any saved value, present it
			if (reaction.application != null)
				app.setSelection(appsAdapter.getPosition(reaction.application));
			if (reaction.type != null)
				reactionType.setSelection(rtypeAdapter.getPosition(reaction.type));
			if (reaction.value != null)
				value.setText(reaction.value);

			// NaN is written as "NaN", and Float.parseFloat reads that back as NaN, so unset
			// bounds survive an edit.
			min.setText("" + reaction.min);
			max.setText("" + reaction.max);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveProfile();
	}
}
