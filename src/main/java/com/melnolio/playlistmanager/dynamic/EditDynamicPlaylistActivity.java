/*
 * Shared screen for editing a dynamic playlist's rules, leaving subclasses to implement loadRules,
 * saveRules and viewPlaylist. onCreate inflates the layout, binds the widgets to the protected
 * fields and attaches an adapter that starts with no rules. Both the on-screen buttons and the
 * matching menu items lead to addRule or viewPlaylist. Leaving through finish or the back key
 * first drops rules whose text is empty and then saves. onPause also saves, without dropping empty
 * rules.
 */
package com.melnolio.playlistmanager.dynamic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.melnolio.playlistmanager.R;
import com.melnolio.playlistmanager.PlaylistUtils;

import java.util.ArrayList;

/**
 * Both views register this activity as their listener, so onClick tells the two buttons apart by
 * view id.
 */
public abstract class EditDynamicPlaylistActivity extends Activity implements OnClickListener {
	
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor preferencesEditor;
	protected PlaylistUtils playlistHelper;
	
	protected Intent intent;
	
	protected CheckBox matchAllCheckBox;
	protected CheckBox liveUpdatingCheckBox;
	protected EditText playlistNameEdit;
	
	protected RuleAdapter rulesAdapter;
	protected ListView rulesListView;
	
	protected Button addRuleButton;
	protected Button viewPlaylistButton;
	
	public EditDynamicPlaylistActivity() {
		super();
	}
	
	/**
	 * When the action bar is showing, the add and view buttons are hidden because the menu items
	 * handled in onOptionsItemSelected offer the same two actions. This needs the layout to be set
	 * first, so onCreate calls it right after setContentView.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			
			getActionBar().setDisplayHomeAsUpEnabled(true);
			
			if(getActionBar().isShowing()){
				
				findViewById(R.id.button_view_playlist).setVisibility(View.GONE);
				findViewById(R.id.button_add_rule).setVisibility(View.GONE);
				
			}
			
		}
		
	}
	
	/**
	 * Appends a blank rule and scrolls to it. The smooth scroll is posted so that it runs after
	 * the list has laid out the new row. Older releases jump straight to the last row instead.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void addRule(){
		
		rulesAdapter.add(new DynamicValue());
		
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
	        rulesAdapter.notifyDataSetChanged();
	        rulesListView.post(new Runnable(){
	            @Override
	            public void run(){
	            	rulesListView.smoothScrollToPosition(rulesListView.getCount()-1);
	            }
	       });
	    }else{
	    	rulesListView.setSelection(rulesListView.getCount()-1);
	    }
	    
	}
	
	protected abstract void loadRules();
	protected abstract void saveRules();
	protected abstract void viewPlaylist();
	
	/**
	 * Get rid of all the rules which haven't been assigned any
	 * meaningful values
	 */
	protected void removeEmptyRules(){
		
		for(int i=0; i < rulesAdapter.getCount(); i++){
			
			while("".equals(rulesAdapter.getItem(i).text)){
				
				rulesAdapter.remove(rulesAdapter.getItem(i));
				
				if(rulesAdapter.getCount() <= i){
					
					break;
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Closes the screen without running removeEmptyRules or saveRules in this method, using the
	 * same slide animation as finish.
	 */
	public void finishWithoutSaving(){
		
		super.finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		
	}

	/**
	 * Empty rules are dropped before saving so that they are not stored. Going up through the home
	 * menu item also comes here.
	 */
	@Override
	public void finish() {
		
		removeEmptyRules();
		saveRules();
		super.finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		
	}

	@Override
	public void onBackPressed() {
		
		removeEmptyRules();
		saveRules();
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		
	}
	
	@Override
	public void onClick(View v) {

		switch(v.getId()){

		case R.id.button_add_rule:
			addRule();
			break;
			
		case R.id.button_view_playlist:
			viewPlaylist();
			break;

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_dynamic_playlist);
		setupActionBar();
		
		// The editor is kept in a field for subclasses to use, and playlistHelper is also left for
		// subclasses.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();
		playlistHelper = new PlaylistUtils(this);
		
		intent = getIntent();
		
		addRuleButton = (Button)findViewById(R.id.button_add_rule);
		addRuleButton.setOnClickListener(this);
		viewPlaylistButton = (Button)findViewById(R.id.button_view_playlist);
		viewPlaylistButton.setOnClickListener(this);
		
		playlistNameEdit = (EditText)findViewById(R.id.edittext_playlistname);
		
		matchAllCheckBox = (CheckBox)findViewById(R.id.checkbox_match_all);
		liveUpdatingCheckBox = (CheckBox)findViewById(R.id.checkbox_live_updating);
		
		rulesListView = (ListView)findViewById(R.id.rulesList);
		// The adapter starts with an empty list, so the rules shown come only from what subclasses
		// add later.
		rulesAdapter = new RuleAdapter(this, new ArrayList<DynamicValue>());
		rulesListView.setAdapter(rulesAdapter);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.edit_dynamic_playlist, menu);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		
		case R.id.action_add_rule:
			addRule();
			return true;
			
		case R.id.action_view_playlist:
			viewPlaylist();
			return true;
			
		// The home (up) arrow is enabled in setupActionBar, and it goes through finish so that
		// rules are saved.
		case android.R.id.home:
			finish();
			return true;
		
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	@Override
	public void onPause(){
		
		// Saves on every pause. Unlike finish, this does not remove empty rules.
		saveRules();
		super.onPause();
		
	}
	
}
