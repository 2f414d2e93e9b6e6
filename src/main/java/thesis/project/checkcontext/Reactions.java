/*
 * Keeps context-triggered reactions in a static map mirrored to SharedPreferences, checks incoming
 * readings against them, and lists them for editing. putElement and removeElement update the map
 * together with two preference stores: an index file named "keys" that records each reaction key,
 * and one file per key holding that reaction's fields. getPrefs rebuilds the map from that index,
 * so environment must be set before any of these static methods run. checkEvent looks up a
 * reaction by type and zone and, when the reading misses the stored value or range, posts a
 * notification or launches the chosen app.
 */
package thesis.project.checkcontext;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Handles all the functions needed to check if any of the reactions have been satisfied.
 * Reactions are kept in the {@code Preferences}, keyed by type_location.
 * @see Reaction
 */
public class Reactions extends ListActivity {
	/**
	 * Shared by the static methods and the list adapter; keys have the form type + "_" + location,
	 * the same form checkEvent builds.
	 */
	private static final HashMap<String, Reaction> reactions = new HashMap<String, Reaction>();
	public static Environment environment;
	public static String NOTIFICATION, APPLICATION;
	public static final String PREFS_KEYS = "keys";
	public static final ArrayList<String> types = new ArrayList<String>();
	public static final ArrayList<String> rTypes = new ArrayList<String>();
	public static final ArrayList<String> rTo = new ArrayList<String>();
	/**
	 * Maps an application name to a "package/activity" string, which checkEvent splits on "/" to
	 * build the launch component.
	 */
	public static final HashMap<String, String> apps_info = new HashMap<String, String>();
	public static final ArrayList<String> apps_names = new ArrayList<String>();

	public static Reaction getElement(String key){
		return reactions.get(key);
	}

	public static void putElement(String key, Reaction reaction){
        reactions.put(key, reaction);
        SharedPreferences keyPrefs = environment.getSharedPreferences(PREFS_KEYS, Context.MODE_PRIVATE);
        // The " " value is never read; the entry exists only so getPrefs can find the key through
        // getAll().keySet().
        keyPrefs.edit().putString(key, " ").commit(); //helper to get all
        //saving reaction
        SharedPreferences preferences = environment.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Each reaction gets its own preferences file, named by its key, so fields with the same
        // name never collide between reactions.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("REACTION_TYPE", reaction.type);
        editor.putString("VALUE", reaction.value);
        editor.putFloat("MAX", reaction.max);
        editor.putFloat("MIN", reaction.min);
        editor.putString("APPLICATION", reaction.application);
        editor.commit();
	}
	
	public static void removeElement(String key){
        reactions.remove(key);
        SharedPreferences preferences = environment.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Clearing the per-key file and then dropping the key from the index means getPrefs will
        // not reload this reaction.
        preferences.edit().clear().commit();
        //remove it from datakeys
        SharedPreferences prefs = environment.getSharedPreferences(PREFS_KEYS, Context.MODE_PRIVATE);
        prefs.edit().remove(key).commit();
	}
	
	public static void getPrefs(){
        //getting from SharedPreferences saved data
        SharedPreferences preferences = environment.getSharedPreferences(PREFS_KEYS, Context.MODE_PRIVATE);
        // Every key in the index names one per-reaction preferences file read below.
        Set<String> dataKeys = preferences.getAll().keySet(); //getting saved data keys
        for(String key : dataKeys){
            //reference prefs to retrieve data
            preferences = environment.getSharedPreferences(key, Context.MODE_PRIVATE);
            Reaction temp = new Reaction();
            temp.type = preferences.getString("REACTION_TYPE", NOTIFICATION); //notification as default
            temp.application = preferences.getString("APPLICATION", null); //no app as default
            // NaN bounds mean "no limit" to checkEvent, so a reaction saved without a min or max
            // treats that side as open.
            temp.max = preferences.getFloat("MAX", Float.NaN); //not a number as default
            temp.min = preferences.getFloat("MIN", Float.NaN); //not a number as default
            temp.value = preferences.getString("VALUE", null); //no value as default
            // A key already in the map is overwritten by the stored copy.
            reactions.put(key, temp);
        }
    }
    
	public static void checkEvent(Activity activity, String type, String zone, String value){
        Reaction result = reactions.get(type+"_"+zone);
        try{
	        if(result!=null){
		        // A non-empty stored value requires an exact string match; otherwise the reading
		        // is compared against min and max.
		        if(result.value!=null&&result.value.length()>0){ //check for specific value
		            if(!result.value.equals(value)) return;
		        }else{ //check for value range
		            // A non-numeric reading throws NumberFormatException, caught at the end, so no
		            // reaction fires.
		            float reading = Float.parseFloat(value);
		            // Example: with min 10 and max 30, a reading of 25 returns here, while 35 goes
		            // on to react; with min NaN and max 30, a reading of -5 still counts as within
		            // range.
		            if((Float.isNaN(result.min) || reading >=result.min) &&
		                    (Float.isNaN(result.max) || reading <=result.max)){ //within range, nothing to react to
		                return;
		            }
		        }
	            // Any type other than NOTIFICATION is handled as an application launch.
	            if(result.type.equals(NOTIFICATION)){ //yes notify
	                NotificationManager notifyMan = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	                // Types without an icon in DataGroupAdapter.ICONS fall back to the launcher
	                // icon.
	                Integer icon = DataGroupAdapter.ICONS.get(type);
	                if(icon==null) icon = R.drawable.ic_launcher;
	                Notification notification = new Notification(icon, activity.getResources().getString(R.string.app_name), System.currentTimeMillis());
	                notification.flags |= Notification.FLAG_AUTO_CANCEL;
	                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS; //lights, sound, vibrate
	                PendingIntent pend = PendingIntent.getService(activity, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
	                notification.setLatestEventInfo(activity, zone, type+" : "+value, pend);
	                // Posting under the reaction's id means a later event for the same reaction
	                // replaces the earlier notification instead of adding another.
	                notifyMan.notify(result.id, notification);
	            }else{ //no launch application
	                // An application name that is missing from apps_info yields null, and nothing
	                // is launched.
	                String app = apps_info.get(result.application);
	                if(app!=null){ //if there's actually an app
	                    String[] appInfo = app.split("/"); //first is package name, second is main activity class
	                    Intent intent = new Intent(Intent.ACTION_MAIN);
	                    intent.setComponent(new ComponentName(appInfo[0], appInfo[1]));
	                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	                    // The app is started in its own task rather than on top of this activity's
	                    // task.
	                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    try{
	                        // If the target app cannot be found, for example after it is
	                        // uninstalled, the exception is swallowed and nothing is shown.
	                        activity.startActivity(intent);
	                    }catch(ActivityNotFoundException e){
	                        //ignored
	                    }
	                }
	            }
	        }
        }catch(NumberFormatException e){
        	//ignored
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reactions_layout);
        View add = findViewById(R.id.add); //add button
        add.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Reactions.this, Profile.class);
                Reactions.this.startActivity(intent);
            }
        });
        
        // The adapter reads the static reactions map directly, so changes made through putElement
        // or removeElement show up after notifyDataSetChanged.
        ReactionsAdapter adapter = new ReactionsAdapter(this);
        this.setListAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Profile may have put a reaction while this list was hidden.
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }
	
	class ReactionsAdapter extends BaseAdapter{
	    private final LayoutInflater inflater;

        public ReactionsAdapter(Activity act){
            inflater = act.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return reactions.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions follow the map's key iteration order, so getItem and getView agree only
            // while the map is unchanged between calls.
            return reactions.keySet().toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            final View reactionsView = inflater.inflate(R.layout.reaction_item, null);
            final String key = (String)reactions.keySet().toArray()[position];
            Reaction reaction = reactions.get(key);
            // Keys have the form type_location; the location may hold "_" itself.
            String[] arr = key.split("_", 2);
            TextView type = (TextView)reactionsView.findViewById(R.id.type_text);
            TextView location = (TextView)reactionsView.findViewById(R.id.location_text);
            TextView reactionType = (TextView)reactionsView.findViewById(R.id.reactionType_text);
            type.setText(arr[0]);
            location.setText(arr[1]);
            reactionType.setText(reaction.type);
            Button delete = (Button)reactionsView.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes the reaction from memory and from both preference stores before the
                    // list refreshes.
                    removeElement(key);
                    //refresh
                    notifyDataSetChanged();
                }
            });
            reactionsView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Reactions.this, Profile.class);
                    // Passing the key tells Profile which existing reaction to edit, while the add
                    // button opens Profile without it.
                    intent.putExtra(Profile.TYPE_LOCATION_EXTRA, key);
                    Reactions.this.startActivity(intent);
                }
            });
            return reactionsView;
        }
        
	}
	
}
