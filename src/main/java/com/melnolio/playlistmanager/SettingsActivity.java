/*
 * Shows the settings screen, where each checkbox and the spinner reads its saved value from the
 * default SharedPreferences in onCreate and writes changes straight back. onCheckedChanged maps a
 * checkbox id to its preference key and commits the new boolean; two of the boxes also trigger a
 * side effect first. onItemSelected stores the spinner's selected position as an int. The button
 * opens FixPlayOrderActivity, and the action bar's up button navigates to the parent activity.
 */
package com.melnolio.playlistmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

public class SettingsActivity extends Activity implements View.OnClickListener,
										CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener{

	private Spinner maxRecentlySaved;
	private CheckBox generalNotification, rememberSelection, cancelableNotif, neverAddDuplicates, liveUpdating,
	extendedPlayersCompat;
	private Button fixPlayOrderButton;
	
	private SharedPreferences preferences;
	/**
	 * One editor, created in onCreate, is reused for every write; each put is followed by commit,
	 * so a change is stored as soon as it is made.
	 */
	private SharedPreferences.Editor preferencesEditor;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar(){
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Stays null for an id with no case below, so no preference is written for it.
		String prefKey = null;
		
		switch(buttonView.getId()){
		case R.id.checkbox_cancelable_notif:
			prefKey = "key_cancelable_notif";
			break;
			
		case R.id.checkbox_general_notification:
			prefKey = "key_general_notif";
			
			// Checking the box only shows a toast; unchecking it starts PMNotificationService at
			// once. In both cases the key is saved below.
			if(isChecked){
				Toast.makeText(this, getString(R.string.toast_changes_will_be_applied), 
						Toast.LENGTH_LONG).show();
			}
			else{
				startService(new Intent(this, PMNotificationService.class));
			}
			
			break;

		case R.id.checkbox_remember_selection_from_notif:
			prefKey = "key_remember_select_in_notif";
			break;
		
		case R.id.checkbox_never_add_duplicates:
			prefKey = "key_never_add_dupli";
			break;
			
		case R.id.checkbox_live_updating:
			prefKey  = "key_l_u";
			break;
			
		case R.id.checkbox_extended_players_compatibility:
			prefKey = "key_extended_p_comp";
			
			// The warning appears only while "key_warning_extended_p_comp" is false or absent;
			// nothing in this class sets that key.
			if(isChecked && !preferences.getBoolean("key_warning_extended_p_comp", false))
				DialogHelper.showWarning(this, R.string.warning_extended_players_compatibility);
			
			break;
		}
	
		if(prefKey != null){
			preferencesEditor.putBoolean(prefKey, isChecked).commit();
		}
		
	}

	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.button_fix_play_order){
			startActivity(new Intent(this, FixPlayOrderActivity.class));
		}
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// setupActionBar repeats this check itself, so this outer check only skips the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setupActionBar();
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();
		
		generalNotification = (CheckBox)findViewById(R.id.checkbox_general_notification);
		// Each box is set from its stored value before its listener is attached, so loading does
		// not fire onCheckedChanged and rewrite the preference. General notification and live
		// updating default to true; the other boxes default to false.
		generalNotification.setChecked(preferences.getBoolean("key_general_notif", true));
		generalNotification.setOnCheckedChangeListener(this);
		
		rememberSelection = (CheckBox)findViewById(R.id.checkbox_remember_selection_from_notif);
		rememberSelection.setChecked(preferences.getBoolean("key_remember_select_in_notif", false));
		rememberSelection.setOnCheckedChangeListener(this);

		cancelableNotif = (CheckBox)findViewById(R.id.checkbox_cancelable_notif);
		cancelableNotif.setChecked(preferences.getBoolean("key_cancelable_notif", false));
		cancelableNotif.setOnCheckedChangeListener(this);
		
		fixPlayOrderButton = (Button)findViewById(R.id.button_fix_play_order);
		fixPlayOrderButton.setOnClickListener(this);
		
		neverAddDuplicates = (CheckBox)findViewById(R.id.checkbox_never_add_duplicates);
		neverAddDuplicates.setChecked(preferences.getBoolean("key_never_add_dupli", false));
		neverAddDuplicates.setOnCheckedChangeListener(this);
		
		extendedPlayersCompat = (CheckBox)findViewById(R.id.checkbox_extended_players_compatibility);
		extendedPlayersCompat.setChecked(preferences.getBoolean("key_extended_p_comp", false));
		extendedPlayersCompat.setOnCheckedChangeListener(this);
		
		liveUpdating = (CheckBox)findViewById(R.id.checkbox_live_updating);
		liveUpdating.setChecked(preferences.getBoolean("key_l_u", true));
		liveUpdating.setOnCheckedChangeListener(this);
		
		maxRecentlySaved = (Spinner)findViewById(R.id.maxRecentlySaved);
		maxRecentlySaved.setOnItemSelectedListener(this);
		// The stored value is a spinner position, not the count shown, and 6 is the default
		// position. The listener is attached before this call, so the selection callback may
		// commit that position back.
		maxRecentlySaved.setSelection(preferences.getInt("key_recently_played_songs_count", 6));
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, 
												int position, long id) {
		String prefKey = null;
		
		switch(parentView.getId()){
		case R.id.maxRecentlySaved:
			prefKey = "key_recently_played_songs_count";
			break;
		}

		if(prefKey != null){
			// Only the index is stored, so reordering the spinner's entries changes what existing
			// stored values mean.
			preferencesEditor.putInt(prefKey, position).commit();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
